/*
 * Activity shown as a dialog that draws the share_url intent extra as a QR code, with a close
 * button. onCreate sets the layout, reads the URL, binds the views and listener, then draws the
 * code; closing finishes the activity without a transition animation.
 */
package com.syviria.dreambook.view.dialog;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.util.AppUtils2;

public class FaceShareDialog extends AppCompatActivity implements View.OnClickListener {

    /**
     * Time of the last accepted tap, for the 800 ms repeat guard.
     */
    private long lastClickTime;

    private String shareUrl;

    private ImageView qrCodeView;
    private ImageView closeView;

    private void readShareUrl() {
        // Null if the launching intent has no share_url extra.
        shareUrl = getIntent().getStringExtra("share_url");
    }

    private void bindViews() {
        qrCodeView = (ImageView) findViewById(R.id.iv_qrcode);
        closeView = (ImageView) findViewById(R.id.iv_close);
    }

    private void setListeners() {
        closeView.setOnClickListener(this);
    }


    private void showQrCode() {
        // The bitmap is built from shareUrl, so readShareUrl must run first, as it does in
        // onCreate.
        qrCodeView.setImageBitmap(AppUtils2.getInstance().createQrBitmap(shareUrl));
    }

    @Override
    public void finish() {
        super.finish();
        // Zero for both animations skips the exit transition, and this must be called right after
        // finish.
        this.overridePendingTransition(0, 0);
    }

    @Override
    public void onClick(View v) {
        // A tap less than 800 ms after the last accepted one is ignored.
        if(System.currentTimeMillis() - lastClickTime < 800) {
            return;
        }
        lastClickTime = System.currentTimeMillis();
        switch (v.getId()) {
            case R.id.iv_close:
                finish();
                break;
            default: break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before bindViews looks up the image views.
        setContentView(R.layout.dialog_face_share_layout);
        readShareUrl();
        bindViews();
        setListeners();
        showQrCode();
    }
}
