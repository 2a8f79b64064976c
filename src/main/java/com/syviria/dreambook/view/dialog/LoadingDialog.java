/*
 * Shows a full-screen loading view that is either an image-sequence animation or a
 * MaterialProgressBar. When semicolon-separated image paths are given, the single ImageView is
 * stretched over its container and an ImageSequenceAnimator plays them; otherwise the image is
 * hidden and the progress bar shown. The animator is stopped on dismiss and restarted by onStart
 * when the same dialog is shown again.
 */
package com.syviria.dreambook.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.syviria.dreambook.R;
import com.syviria.dreambook.util.ImageSequenceAnimator;

import java.util.ArrayList;
import java.util.List;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

/**
 * 模型加载中的弹层
 */
public class LoadingDialog extends Dialog {

    // 加载图标
    private ImageView loadingImage = null;
    private MaterialProgressBar progressBar = null;

    // 上下文句柄
    private Context context = null;

    // 屏幕宽度
    private int screenWidth = 0;
    // 屏幕高度
    private int screenHeight = 0;

    // 序列帧动画
    private ImageSequenceAnimator frameAnimator = null;
    // 图片序列
    private String imagePaths = null;

    private int placeholder = 0;

    // 动画是否已在关闭时停止
    private boolean animatorStopped = false;

    /**
     * 构造函数
     * @param context
     */
    public LoadingDialog(Context context) {
        super(context, R.style.Model_Dialog_Transparent);
        //将此Dialog设置为全屏
        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams
                .FLAG_FULLSCREEN);
        this.screenWidth = window.getWindowManager().getDefaultDisplay().getWidth();
        this.screenHeight = window.getWindowManager().getDefaultDisplay().getHeight();
        window.setWindowAnimations(R.style.Model_Dialog_Transparent);
        // Back cancels this dialog, but taps outside it do not.
        this.setCancelable(true);
        this.setCanceledOnTouchOutside(false);

        this.context = context;
    }

    /**
     * 构造函数，外部动态设定参数值
     * @param context
     * @param imagePaths
     */
    public LoadingDialog(Context context, String imagePaths) {
        // The paths are only stored here; the animator is built in initViews during onCreate.
        this(context);
        this.imagePaths = imagePaths;
    }

    /**
     * 初始化展示布局
     */
    private void initViews() {
        loadingImage = (ImageView) findViewById(R.id.iv_loading);
        progressBar = (MaterialProgressBar) findViewById(R.id.mpb_load);

        // A null or empty path string selects the progress bar instead of the animation.
        if (!TextUtils.isEmpty(this.imagePaths)) {
            loadingImage.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);

            // The image's layout params are set to match parent and reapplied through its parent
            // rl_wait, so the frames fill the container and CENTER_CROP trims whatever does not
            // fit the aspect ratio.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) loadingImage
                    .getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            ViewGroup relativeLayout = (ViewGroup) findViewById(R.id.rl_wait);
            relativeLayout.updateViewLayout(loadingImage, layoutParams);

            loadingImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Paths are split on ';' with no trimming, so "a.png;b.png" gives two frames. A
            // trailing ';' adds no frame, while ';;' in the middle yields an empty entry.
            String[] imagePathArr = this.imagePaths.split(";");
            List<ImageView> imageViews = new ArrayList<ImageView>();
            imageViews.add(loadingImage);
            frameAnimator = new ImageSequenceAnimator(imageViews, imagePathArr);
            frameAnimator.start();
        } else {
            loadingImage.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dialog_model_loading_layout);
        initViews();
        this.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface arg0) {
                //结束加载图标的动画
                if (frameAnimator != null) {
                    frameAnimator.stop();
                    // animatorStopped records that dismissal stopped the animation, which tells
                    // onStart to restart it.
                    animatorStopped = true;

                }
            }

        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        //再次展示时重新开始动画
        if (frameAnimator != null && animatorStopped) {
            animatorStopped = false;
            frameAnimator.start();
        }
    }

}
