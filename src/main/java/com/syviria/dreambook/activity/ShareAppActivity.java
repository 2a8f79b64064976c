/*
 * Shows an invitation QR code and three buttons that share the app through ShareHelper. The QR
 * content is an address carrying a device GUID and the login user id. The GUID comes from
 * UserDeviceStore when one is cached; otherwise it is requested from
 * DataServiceFacade.generateGuid, and the result returns through onSuccess or onError. The paused
 * flag is set in onStop and onDestroy and cleared in onResume; it keeps late GUID callbacks from
 * drawing, and onResume retries the load if no bitmap was made. A push message listener,
 * registered in onCreate and removed in onDestroy, reacts to "qrcodeScanned" by showing a coin
 * dialog and setting RESULT_OK.
 */
package com.syviria.dreambook.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.syviria.dreambook.R;
import com.syviria.dreambook.model.IMessageListener;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.account.UserDeviceStore;
import com.syviria.dreambook.util.network.DataServiceFacade;
import com.syviria.dreambook.util.network.GuidGenerator;
import com.syviria.dreambook.util.share.ShareHelper;
import com.syviria.dreambook.view.dialog.GatherGoldDialog;
import com.syviria.jpush.MyReceiver;
import com.swetake.util.Qrcode;
import com.umeng.analytics.MobclickAgent;

public class ShareAppActivity extends ToolbarActivity implements View.OnClickListener, IMessageListener, GuidGenerator.GuidCallback {

    private LinearLayout momentsButton;
    private LinearLayout wechatButton;
    private LinearLayout qzoneButton;
    private ImageView shareImage;

    /**
     * Last drawn code, replaced on each drawQrCode call; onResume checks it for null to decide
     * whether to load again.
     */
    private Bitmap qrBitmap;
    /**
     * Time of the last accepted tap, used for the 800 ms debounce in onClick.
     */
    private long lastClickTime;
    private String userId = "0";

    private boolean paused = false;

    private void registerReceiver() {

        // Registered under this class's name, so onDestroy removes only this screen's entry.
        MyReceiver.addMessageListener(ShareAppActivity.class.getName(), this);

    }


    private void initViews(){
        momentsButton = (LinearLayout)findViewById(R.id.ll_Moments);
        wechatButton = (LinearLayout)findViewById(R.id.ll_wechat);
        qzoneButton = (LinearLayout)findViewById(R.id.ll_qzone);
        shareImage = (ImageView)findViewById(R.id.iv_share);

        momentsButton.setOnClickListener(this);
        wechatButton.setOnClickListener(this);
        qzoneButton.setOnClickListener(this);
    }

    private void initData() {

        // The user id must be set before loadQrCode, because the cached device id is looked up by
        // it.
        userId = String.valueOf(DatabaseHelper.getInstance(this).getLoginUserId());
        loadQrCode();
    }

    private void loadQrCode() {

        // A cached device GUID is used directly. Otherwise the server is asked for one, and the
        // result arrives in onSuccess or onError.
        String guid = UserDeviceStore.getInstance().getDeviceId(this, userId);
        if(!TextUtils.isEmpty(guid)){
            drawQrCode(guid);
            shareImage.setImageBitmap(qrBitmap);
            return;
        }

        // Asynchronous request; nothing is drawn until a GuidCallback method arrives.
        DataServiceFacade.getInstance().generateGuid(this, "2", AppUtils2.getInstance().getDeviceInfo());
    }

    /**
     * Both outcomes draw a code from the guid passed in. Drawing is skipped while paused; qrBitmap
     * then stays null if nothing was drawn before, so the next onResume loads again.
     */
    @Override
    public void onError(final String guid) {
        if(!paused) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    drawQrCode(guid);
                    shareImage.setImageBitmap(qrBitmap);
                }
            });
        }
    }

    @Override
    public void onSuccess(final String guid) {
        if(!paused) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    drawQrCode(guid);
                    shareImage.setImageBitmap(qrBitmap);
                }
            });
        }
    }

    /**
     * The code is drawn into a 140x140 bitmap as a version 7 symbol (45 modules a side) with M
     * error correction in byte mode. Each module is a 3x3 px square offset by 2 px, so module j
     * spans x from 3j+2 to 3j+5, and the whole symbol ends at 2 + 45*3 = 137 px.
     */
    public void drawQrCode(String content) {
        String url = "http://p1.qrcode.example/myqrcode/index.html?para=" + content + "/" + DatabaseHelper.getInstance(this).getLoginUserId();
        qrBitmap = Bitmap.createBitmap(140,
                140, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(qrBitmap);

        try {
            Qrcode qrcode = new Qrcode();
            qrcode.setQrcodeErrorCorrect('M');
            qrcode.setQrcodeEncodeMode('B');
            qrcode.setQrcodeVersion(7);
            byte[] d = url.getBytes("gb2312");
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.BLACK);
            paint.setStrokeWidth(1);
            // Only content of 1 to 119 bytes is encoded. Any other length only logs it and leaves
            // the bitmap without modules, which callers still display.
            if ( d.length > 0 && d.length < 120 ) {
                boolean[][] s = qrcode.calQrcode(d);
                for (int i=0;i<s.length;i++) {
                    for (int j=0;j<s.length;j++) {
                        if(s[j][i]){
                            canvas.drawRect(j*3+2, i*3+2, (j+1)*3+2, (i+1)*3+2, paint);
                        }
                    }

                }
            } else {
                System.err.println("QRCode content bytes length = "
                        + d.length + " not in [ 0,120 ]. ");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        canvas.save(Canvas.MATRIX_SAVE_FLAG |
                Canvas.CLIP_SAVE_FLAG |
                Canvas.HAS_ALPHA_LAYER_SAVE_FLAG |
                Canvas.FULL_COLOR_LAYER_SAVE_FLAG |
                Canvas.CLIP_TO_LAYER_SAVE_FLAG );
        canvas.restore();
    }

    @Override
    public void onClick(View v) {

        // Taps within 800 ms of the last accepted one are ignored. The time is updated before the
        // null check.
        if(System.currentTimeMillis() - lastClickTime < 800){
            return;
        }

        lastClickTime = System.currentTimeMillis();

        if (v == null) {
            return;
        }

        // Each button passes its platform name to ShareHelper.shareApp; other ids do nothing.
        switch (v.getId()) {
            case R.id.ll_Moments:
                ShareHelper.getInstance().shareApp(this, WechatMoments.NAME);
                break;

            case R.id.ll_wechat:
                ShareHelper.getInstance().shareApp(this, Wechat.NAME);
                break;

            case R.id.ll_qzone:
                ShareHelper.getInstance().shareApp(this, QZone.NAME);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_app_layout);
        initViews();
        initData();
        registerReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Setting paused here also stops a GUID callback arriving after destruction from drawing.
        MyReceiver.removeMessageListener(ShareAppActivity.class.getName());
        paused = true;
    }

    @Override
    protected void onResume() {
        MobclickAgent.onResume(this);
        super.onResume();
        // Loads again only after a stop left no code drawn, for example when the GUID arrived
        // while the screen was stopped.
        if (paused && qrBitmap == null) {
            loadQrCode();
        }
        paused = false;
    }

    @Override
    protected void onStop() {
        MobclickAgent.onPause(this);
        super.onStop();
        paused = true;
    }

    /**
     * This screen does not use the remaining listener callbacks.
     */
    @Override
    public void onReceiveMsg(String appId, String content, String type) {

    }

    @Override
    public void onReceiveMsg(String appId, String content, String type, String name,
                             String time) {

    }

    @Override
    public void onReceiveInfo(String info) {

        if ("qrcodeScanned".equals(info)) {
            // The amount comes from getCoinValue for the "qrcode" key, with 30 passed along, and
            // fills the acquire_coins string.
            int coin = AppUtils.getInstance().getCoinValue(
                    this, "qrcode", 30);
            new GatherGoldDialog(this, getString(R.string.acquire_coins, coin)).show();

            setResult(Activity.RESULT_OK);
        }
    }

    @Override
    public void onReceiveInfo() {

    }
}
