/*
 * Shows a non-cancelable coin celebration. On creation the coin icon is animated, a one-shot gold
 * sound plays, a non-empty message appears as a short toast, and a task posted on the icon
 * dismisses the dialog after 1500 ms. The MediaPlayer is released at whichever comes first: the
 * clip completing, start failing, or the dialog being dismissed.
 */
package com.syviria.dreambook.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.syviria.dreambook.R;
import com.syviria.dreambook.util.AppUtils;

/**
 * 收集金币成功展示弹层
 */
public class GatherGoldDialog extends Dialog {

    private Context context = null;

    // 音频播放实例
    private MediaPlayer player = null;

    // 成功提示文本
    private String message = null;

    // 金币图标
    protected ImageView icon = null;

    /**
     * 构造函数，初始化主要参数
     * @param context
     * @param message
     */
    public GatherGoldDialog(Context context, String message) {
        super(context, R.style.Model_Dialog_Transparent);
        this.context = context;
        this.message = message;
        this.setCancelable(false);
        this.setCanceledOnTouchOutside(false);

    }

    /**
     * 初始化展示布局
     */
    private void initViews() {
        icon = (ImageView) findViewById(R.id.iv_gather);
        AppUtils.getInstance().startAnimation(icon);
        playSound(R.raw.gold);

        if (!TextUtils.isEmpty(message))
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();

        //1.5秒后自动消失
        icon.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissDialog();
            }
        }, 1500);
    }

    /**
     * 播放音效
     * @param resId
     */
    private void playSound(int resId) {
        // create returns null when the resource cannot be prepared, and the dialog then runs
        // without sound.
        player = MediaPlayer.create(context, resId);
        if (player != null) {
            //为音频播放实例设置回调接口
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopSound();
                }
            });
            try {
                player.setLooping(false);
                player.setVolume(0.8f, 0.8f);
                player.start();
            } catch (Exception e) {
                stopSound();
            }
        }
    }

    /**
     * 停止音频播放
     */
    private void stopSound() {
        // player is nulled after release, so whichever of the completion and dismiss paths runs
        // second finds nothing to stop.
        if (player != null) {
            player.pause();
            player.stop();
            player.release();
            player = null;
        }
    }

    /**
     * 停止播放及退出对话框
     */
    private void dismissDialog() {
        stopSound();
        if (this.isShowing())
            this.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dialog_gather_gold_layout);
        initViews();

    }

}
