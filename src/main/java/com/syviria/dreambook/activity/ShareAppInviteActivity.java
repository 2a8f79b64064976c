/*
 * Shows an invitation card and shares an image of it. The card holds the login user's avatar and
 * name, a message, coin reward text and a QR code of the share URL, taken from the launching
 * intent and account data. Every share first saves the card container's drawing cache as a JPEG at
 * screenshotPath. Wechat and WechatMoments share that saved image directly with no link. QZone
 * first uploads the image under a random key; when the uploader's complete callback reports
 * success, the card is shared with a link to the uploaded copy. The uploader is created on the
 * first QZone tap, reused after that, and paused in onDestroy.
 */
package com.syviria.dreambook.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.syviria.dreambook.R;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.model.StoreBook;
import com.syviria.dreambook.util.AnalyticsTracker;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.network.DataServiceFacade;
import com.syviria.dreambook.util.share.ShareHelper;
import com.syviria.dreambook.util.upload.ImageUploader;
import com.syviria.dreambook.view.widget.CircleImageView;
import com.squareup.picasso.Picasso;
import com.swetake.util.Qrcode;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class ShareAppInviteActivity extends AppCompatActivity implements View.OnClickListener, ImageUploader.UploadCallback {

    /**
     * One fixed file, overwritten by every save, so the upload and each share read what the latest
     * saveShareImage wrote.
     */
    private static final String screenshotPath = MXRConstant.APP_ROOT_PATH + "ShareAppInvite.jpg";
    private LinearLayout shareContainer;
    private CircleImageView avatar;
    private ImageView qrcodeView;
    private TextView wordsView;
    private TextView nameView;
    private ImageView wechatButton;
    private ImageView momentsButton;
    private ImageView qzoneButton;
    private TextView cancelButton;
    private Toolbar toolbar;
    private View dividerLine;

    private RelativeLayout loadingLayout;
    private ImageUploader screenshotUploader;

    private long lastClickTime;

    /**
     * Result of the latest saveShareImage. It is reset to false at the start of every save, so
     * callers read it right after calling.
     */
    private boolean shareImageSaved;

    private int statusBarHeight;
    private int toolbarHeight;

    private String shareUrl;
    private String words;

    private Bitmap qrBitmap;
    private String coinType;
    private String coinNum;
    private String explain;

    private TextView coinNumView;
    private TextView coinTypeView;
    private TextView getCoinView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_app_invite_layout);

        // parseIntent must run before fillData, which reads the extras. initViews must run before
        // fillData and bindListeners, which use the looked-up views.
        parseIntent();
        initViews();
        fillData();
        bindListeners();
    }

    private void parseIntent() {
        Intent intent = getIntent();
        words = intent.getStringExtra("words");
        shareUrl = intent.getStringExtra("shareUrl");
        coinType = intent.getStringExtra("coinType");
        coinNum = intent.getStringExtra("coinNum");
        explain = intent.getStringExtra("explain");
    }

    /**
     * Saves a fresh card image and stops if that fails. The StoreBook uses fixed values with SDK
     * share type 3. Only QZone receives the url; other platforms get an empty link and share the
     * image alone.
     */
    private void shareApp(Context context, String platform, String url) {
        saveShareImage();
        if (!shareImageSaved) {
            return;
        }
        AnalyticsTracker.getInstance(context).trackShareApp();
        StoreBook bookInfo = new StoreBook();
        bookInfo.setCoverImagePath("about");
        bookInfo.setGUID("011C3EEAB8C342559C0A141DC9056B58");
        bookInfo.setBookName("downloadapp");
        bookInfo.setBookType("102");
        bookInfo.setBookPress("1");
        bookInfo.setSdkShareType(3);

        if (QZone.NAME.equals(platform)) {
            ShareHelper.getInstance().share(context, bookInfo, screenshotPath, url, MXRConstant.SHARE_TITLE, platform);
        } else {
            ShareHelper.getInstance().share(context, bookInfo, screenshotPath, "", MXRConstant.SHARE_TITLE, platform);
        }
    }

    private void initViews(){
        shareContainer = (LinearLayout)findViewById(R.id.ll_share);
        avatar = (CircleImageView)findViewById(R.id.civ_avatar);
        nameView = (TextView)findViewById(R.id.tv_name);
        wordsView = (TextView)findViewById(R.id.tv_words);
        qrcodeView = (ImageView)findViewById(R.id.iv_qrcode);
        wechatButton = (ImageView)findViewById(R.id.iv_share_wechat);
        momentsButton = (ImageView)findViewById(R.id.iv_share_moments);
        qzoneButton = (ImageView)findViewById(R.id.iv_share_qzone);
        cancelButton = (TextView)findViewById(R.id.tv_cancel);

        statusBarHeight = AppUtils.getInstance().getStatusBarHeight(this);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        dividerLine = findViewById(R.id.view_line);

        FrameLayout.LayoutParams lParams = (FrameLayout.LayoutParams) toolbar.getLayoutParams();
        // Before the first layout pass getHeight returns 0, so the login_register_56 dimension is
        // used instead.
        toolbarHeight = toolbar.getHeight() != 0 ?
                toolbar.getHeight() :
                (int) getResources().getDimension(R.dimen.login_register_56);
        // On Lollipop and later, the toolbar grows by the status bar height and is padded down so
        // its content sits below the status bar. A 24 px status bar and 56 px toolbar give an 80
        // px height with 24 px top padding.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            lParams.height = statusBarHeight + toolbarHeight;
            toolbar.setPadding(0, statusBarHeight, 0, 0);
        } else {
            lParams.height = toolbarHeight;
        }
        setSupportActionBar(toolbar);

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) dividerLine.getLayoutParams();
        // Places the divider directly under the toolbar, using the same height rule.
        int marginTop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                statusBarHeight + toolbarHeight :
                toolbarHeight;
        params.setMargins(0, marginTop, 0, 0);
        dividerLine.setLayoutParams(params);

        loadingLayout = (RelativeLayout)findViewById(R.id.rl_loading);

        coinNumView = (TextView)findViewById(R.id.tv_coin_num);
        coinTypeView = (TextView)findViewById(R.id.tv_coin_type);
        getCoinView = (TextView)findViewById(R.id.tv_get_coin);
    }

    /**
     * Progress is not shown; the loading overlay stays until complete hides it.
     */
    @Override
    public void progress(String guid, double progress) {

    }

    @Override
    public void complete(String key, boolean success) {
        // The overlay is hidden for either outcome. On success, shareApp saves the card again and
        // shares it via QZone with SCREENSHOT_IMAGE_URL + key.
        loadingLayout.setVisibility(View.GONE);
        if (success) {
            String url = MXRConstant.SCREENSHOT_IMAGE_URL + key;
            shareApp(ShareAppInviteActivity.this, QZone.NAME, url);
        }
    }

    /**
     * onClick calls this only with QZone. Without a connected network only a toast appears. The
     * uploader is created, started and subscribed once, then reused on later taps.
     */
    private void shareScreenshot(String platform) {

        if(null == DataServiceFacade.getInstance().findConnectedNetwork(this)){
            Toast.makeText(this, R.string.network_error, Toast.LENGTH_LONG).show();
            return;
        }

        if (screenshotUploader == null) {
            screenshotUploader = new ImageUploader("screenshot");
            screenshotUploader.start();
            screenshotUploader.addCallback(this);
        }
        if (QZone.NAME.equals(platform)) {
            saveShareImage();
            if (!shareImageSaved) {
                return;
            }
            // The key is a random UUID with its dashes removed, upper-cased, plus ".jpg": 32 hex
            // characters then the extension.
            final String fileKey = UUID.randomUUID().toString().replace("-", "").toUpperCase() + ".jpg";
            screenshotUploader.enqueue(screenshotPath, fileKey);
        }
        // Reached only after a successful save. The overlay stays visible until complete runs.
        loadingLayout.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        // Pauses the uploader only if a QZone share created it.
        if (screenshotUploader != null)
            screenshotUploader.pause();
        super.onDestroy();
    }

    private void fillData(){
        String name = DatabaseHelper.getInstance(this).getLoginUserName();
        String avatarUrl = DatabaseHelper.getInstance(this).getLoginUserImgPath();

        // shareUrl is encoded as given. If the extra is missing, getBytes throws inside
        // drawQrCode's try, and the view shows a blank code.
        drawQrCode(shareUrl);
        qrcodeView.setImageBitmap(qrBitmap);
        wordsView.setText(words);
        nameView.setText(name);
        coinTypeView.setText(coinType);
        coinNumView.setText(coinNum);
        getCoinView.setText(explain);

        // A user with no avatar keeps the layout's default one, as on the invite screen.
        if (!TextUtils.isEmpty(avatarUrl)) {
            Picasso.with(this).load(avatarUrl)
                    .placeholder(R.drawable.message_dreamer_default)
                    .error(R.drawable.message_dreamer_default)
                    .into(avatar);
        }
    }

    private void bindListeners() {
        wechatButton.setOnClickListener(this);
        momentsButton.setOnClickListener(this);
        qzoneButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only taps more than 800 ms after the last accepted one are handled; the time is updated
        // before dispatch.
        if (System.currentTimeMillis() - lastClickTime > 800) {
            lastClickTime = System.currentTimeMillis();
            String platform = "";
            // Wechat and WechatMoments fall through to shareApp with an empty URL. QZone goes
            // through the upload path, cancel closes the screen, and other ids are ignored.
            switch (v.getId()) {
                case R.id.iv_share_wechat:
                    platform = Wechat.NAME;
                    break;
                case R.id.iv_share_moments:
                    platform = WechatMoments.NAME;
                    break;
                case R.id.iv_share_qzone:
                    shareScreenshot(QZone.NAME);
                    return;
                case R.id.tv_cancel:
                    finish();
                    return;
                default:
                    return;
            }
            shareApp(this, platform, "");
        }
    }


    /**
     * Writes the container's drawing cache as a JPEG at quality 100. shareImageSaved becomes true
     * only when compress returns true and the stream closes without error. A null cache or any I/O
     * failure, including one thrown by close, leaves it false.
     */
    private void saveShareImage() {
        shareImageSaved = false;
        shareContainer.setDrawingCacheEnabled(true);
        shareContainer.buildDrawingCache();
        try {
            final File file = new File(screenshotPath);
            BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file));
            boolean written = false;
            try {
                Bitmap bitmap = shareContainer.getDrawingCache();
                if (bitmap != null) {
                    written = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.flush();
                }
            } finally {
                // Closing in finally releases the file even when compress or flush throws.
                out.close();
            }
            shareImageSaved = written;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike ShareAppActivity.drawQrCode, this encodes content directly, without building an
     * address around it. The layout is the same: a 140x140 bitmap with 3 px modules offset by 2
     * px.
     */
    public void drawQrCode(String content) {
        qrBitmap = Bitmap.createBitmap(140,
                140, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(qrBitmap);

        try {
            Qrcode qrcode = new Qrcode();
            qrcode.setQrcodeErrorCorrect('M');
            qrcode.setQrcodeEncodeMode('B');
            qrcode.setQrcodeVersion(7);
            byte[] d = content.getBytes("gb2312");
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.BLACK);
            paint.setStrokeWidth(1);
            // Content outside 1 to 119 bytes only logs its length, leaving the bitmap without
            // modules.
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
}
