/*
 * Shows one image full-screen over the host, taken either from a file path or from a Bitmap handed
 * in, with an optional button that turns the whole content view in quarter steps. A file image is
 * decoded and turned upright by the angle AppUtils reports for it before display. Tapping the
 * content or pressing back records a collection event chosen by from. Dismissal recycles a
 * file-loaded bitmap and, when the host is a BaseARActivity, runs its save, reset and resume
 * calls.
 */
package com.syviria.dreambook.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.syviria.collection.CollectionManager;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.BaseARActivity;
import com.syviria.dreambook.util.AppUtils;

import net.tsz.afinal.FinalBitmap;

public class ImageShowDialog2 extends Dialog implements View.OnClickListener {

    private ImageView imageView = null;

    private Bitmap bitmap = null;
    private View rootView = null;

    private String imagePath = null;
    private Context context = null;
    private int from = 0;

    private int screenWidth = 0;
    private int screenHeight = 0;

    //是否可以旋转
    private boolean rotatable = true;

    //当前状态
    private Rotation rotation = Rotation.DEGREE_0;

    private FinalBitmap bitmapLoader = null;
    private String imageUrl = null;

    public ImageShowDialog2(Context context, Bitmap bitmap, boolean rotatable) {
        // An empty path makes initViews show the given bitmap instead of decoding a file, and from
        // stays 0.
        this(context, "", rotatable);
        this.bitmap = bitmap;
    }

    public ImageShowDialog2(Context context, String imagePath, int from) {
        // Rotation is always offered on this path, and from selects which collection event a back
        // press or root tap records.
        this(context, imagePath, true);
        this.from = from;
    }

    public ImageShowDialog2(Context context, String imagePath, boolean rotatable) {
        super(context, R.style.Dialog_Transparent);
        this.context = context;
        this.imagePath = imagePath;
        this.rotatable = rotatable;

        Window window = getWindow();

        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        if (context instanceof BaseARActivity)
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Screen size is read once here. rotateImage swaps these two values for the 90 and 270
        // states, so the content keeps the size the window had at construction.
        this.screenWidth = window.getWindowManager().getDefaultDisplay().getWidth();
        this.screenHeight = window.getWindowManager().getDefaultDisplay().getHeight();

        this.setCancelable(true);
        this.setCanceledOnTouchOutside(false);
    }

    private void initViews() {
        imageView = (ImageView) findViewById(R.id.iv_content);
        rootView = findViewById(R.id.ll_rootview);
        rootView.setOnClickListener(this);

        //旋转
        View rotationView = findViewById(R.id.iv_rotation);
        // Without rotation the button is hidden entirely rather than just left without a listener.
        if (rotatable) {
            rotationView.setOnClickListener(this);
        } else {
            rotationView.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(imagePath)) {
            bitmap = AppUtils.getInstance().loadBitmapFromFile(imagePath);
            if (bitmap != null) {
                // Only 90, 180 and 270 cause a turn, and any other value shows the decoded bitmap
                // as is. A file that fails to decode leaves the view empty.
                int rotaion = AppUtils.getInstance().getImageRotation(imagePath);
                switch (rotaion) {
                    case 90: {
                        bitmap = AppUtils.getInstance().rotateBitmap(bitmap, 90);
                        break;
                    }
                    case 180: {
                        bitmap = AppUtils.getInstance().rotateBitmap(bitmap, 180);
                        break;
                    }
                    case 270: {
                        bitmap = AppUtils.getInstance().rotateBitmap(bitmap, 270);
                        break;
                    }
                }
                imageView.setImageBitmap(bitmap);
            }
        } else {
            if (bitmap == null) {
                if (!TextUtils.isEmpty(imageUrl)) {
                    bitmapLoader.display(imageView, imageUrl);
                }
            } else {
                imageView.setImageBitmap(bitmap);
            }
        }

        this.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface arg0) {
                releaseImage();
            }
        });
    }

    /**
     * 旋转图片
     */
    private void rotateImage() {
        // rotation holds the state the next tap applies, not the one on screen. Starting from
        // DEGREE_0, the first tap sets 0 degrees and queues 90, the second turns to 90, and after
        // 270 the cycle returns to 0.
        switch (rotation) {
            case DEGREE_0: {
                rootView.setLayoutParams(new FrameLayout.LayoutParams(screenWidth, screenHeight));
                rootView.setTranslationX(0);
                rootView.setTranslationY(0);
                rootView.setRotation(0);
                rotation = Rotation.DEGREE_90;
                break;
            }
            case DEGREE_90: {
                // For quarter turns the view is laid out with its sides swapped and shifted so the
                // centre it rotates about stays at the screen centre. On a 1080x1920 screen it
                // becomes 1920x1080 and moves by -420 in x and 420 in y.
                rootView.setLayoutParams(new FrameLayout.LayoutParams(screenHeight, screenWidth));
                rootView.setTranslationX(-(screenHeight - screenWidth) / 2);
                rootView.setTranslationY((screenHeight - screenWidth) / 2);
                rootView.setRotation(90);
                rotation = Rotation.DEGREE_180;
                break;
            }
            case DEGREE_180: {
                rootView.setLayoutParams(new FrameLayout.LayoutParams(screenWidth, screenHeight));
                rootView.setTranslationX(0);
                rootView.setTranslationY(0);
                rootView.setRotation(180);
                rotation = Rotation.DEGREE_270;
                break;
            }
            case DEGREE_270: {
                rootView.setLayoutParams(new FrameLayout.LayoutParams(screenHeight, screenWidth));
                rootView.setTranslationX(-(screenHeight - screenWidth) / 2);
                rootView.setTranslationY((screenHeight - screenWidth) / 2);
                rootView.setRotation(270);
                rotation = Rotation.DEGREE_0;
                break;
            }
        }
    }

    /**
     * A bitmap decoded from imagePath is recycled here. One handed in through the constructor is
     * only dropped, leaving it usable by whoever supplied it.
     */
    private void releaseImage() {
        if (!TextUtils.isEmpty(imagePath)) {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
                bitmap = null;
            }
        } else {
            bitmap = null;
        }

        // These host calls run on every dismissal, whether it comes from back, a root tap or a
        // dismiss called elsewhere.
        if (context instanceof BaseARActivity) {
            ((BaseARActivity) context).saveHotPointAndReadPercent(); //保存热区点击信息和阅读百分比
            ((BaseARActivity) context).addReadTime();
            ((BaseARActivity) context).resetState();
            ((BaseARActivity) context).resumeUnity();
            if (((BaseARActivity) context).isOnlineRead()) {
                ((BaseARActivity) context).MsgEnableWordRecognitionEvent();
            }
        }

        // Inside onDismiss the dialog is no longer showing, so this does not dismiss a second
        // time.
        if (this.isShowing()) {
            this.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // from 0, 1 and 2 each map to one CollectionManager record, and any other value records
        // nothing. onClick repeats the same mapping for a root tap.
        if (from == 0) {
            CollectionManager.getInstance().recordContentType(4);
        } else if (from == 1) {
            CollectionManager.getInstance().recordEnjoyType(1);
        } else if (from == 2) {
            CollectionManager.getInstance().recordEnjoyType(0);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        switch (id) {
            case R.id.ll_rootview: {
                if (from == 0) {
                    CollectionManager.getInstance().recordContentType(4);
                } else if (from == 1) {
                    CollectionManager.getInstance().recordEnjoyType(1);
                } else if (from == 2) {
                    CollectionManager.getInstance().recordEnjoyType(0);
                }

                this.dismiss();
                break;
            }
            case R.id.iv_rotation: {
                rotateImage();
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dialog_image_show_layout);
        initViews();
        // Each creation starts the rotation cycle again from DEGREE_0.
        rotation = Rotation.DEGREE_0;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    private enum Rotation {
        DEGREE_0,
        DEGREE_90,
        DEGREE_180,
        DEGREE_270,
        ;
    }
}
