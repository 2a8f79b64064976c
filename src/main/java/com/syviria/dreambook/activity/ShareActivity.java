/*
 * Runs one share action for a book, picked by the "shareType" intent extra: 0 shares the book's
 * bookstore page, 1 shares an image at the given path, and 2 uploads a local video and shares a
 * link to it once the upload ends. onCreate builds a StoreBook from intent extras and closes the
 * screen early when no network is connected. For a video, the uploader reports back through
 * progress and complete: progress moves the overlay bar, and complete rebuilds the StoreBook from
 * the same extras and shares it. The alive flag is set in onCreate and cleared in onDestroy, and
 * it keeps those callbacks from touching a destroyed screen.
 */
package com.syviria.dreambook.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;

import com.syviria.dreambook.R;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.ResBookInfo;
import com.syviria.dreambook.model.StoreBook;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.BookCollectionManager;
import com.syviria.dreambook.util.BookInfoStore;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.network.DataServiceFacade;
import com.syviria.dreambook.util.share.ShareHelper;
import com.syviria.dreambook.util.upload.ImageUploader;
import com.syviria.dreambook.view.widget.ShelfProgress;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

public class ShareActivity extends Activity implements ImageUploader.UploadCallback {

    private ImageUploader uploader;
    /**
     * Remote name of the queued video. progress compares each reported path with it, so only this
     * upload moves the bar. Only the video case sets it.
     */
    private String remotePath;
    /**
     * The upload overlay views are looked up only in the video case and stay null otherwise.
     * onTouchEvent relies on uploadView being null for the other share types.
     */
    private View uploadView;
    private TextView uploadPercent;
    private ShelfProgress uploadProgress;
    private boolean alive = false;
    /**
     * Defaults to 1. onCreate overwrites it from the intent, where 0 means landscape and any other
     * value keeps the default orientation.
     */
    private int orientation = 1;

    public int getOrientation() {
        return orientation;
    }

    /**
     * Upload end callback for the video case. It hides the overlay, closes the screen on failure,
     * and on success shares URLS.SHARE_VIDEO plus the file name. The name is built the same way as
     * remotePath but without the "shareVideo/" prefix: user 42 and path "/x/a.mp4" give
     * "42_a.mp4".
     */
    @Override
    public void complete(String guid, boolean success) {
        if (!alive) {
            //Activity has destroyed
            return;
        }

        // The visibility change goes through runOnUiThread, so it runs on the main thread
        // whichever thread delivered this callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                uploadView.setVisibility(View.GONE);
            }
        });

        if (!success) {
            finish();
            return;
        }

        Intent intent = getIntent();

        String bgPath = intent.getStringExtra("path");
        final String bookGuid = intent.getStringExtra("guid");
        String bookName = intent.getStringExtra("bookName");
        String bookType = intent.getStringExtra("bookType");
        String bookPressId = intent.getStringExtra("pressID");
        String bookListId = intent.getStringExtra("book_list_id");
        final StoreBook bookInfo = new StoreBook();
        bookInfo.setCoverImagePath(bgPath);
        bookInfo.setGUID(bookGuid);
        bookInfo.setBookName(bookName);
        bookInfo.setBookType(bookType);
        bookInfo.setBookPress(bookPressId);
        // Only this video path fills the tag list, resolved from the "book_list_id" extra.
        bookInfo.setBookTagList(AppUtils2.getInstance().findTagId(this, bookListId));
        String fileName = DatabaseHelper.getInstance(this).getLoginUserId()+ "_" + new File(bgPath).getName();
        ShareHelper.getInstance().shareWithCallback(ShareActivity.this, bookInfo, "", URLS.SHARE_VIDEO+fileName, MXRConstant.SHARE_TITLE, "", new ShareContentCustomizeCallback() {

            @Override
            public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
                // Runs each time a platform is chosen and records a "video" share with the
                // platform id and book GUID.
                BookCollectionManager.getInstance().sendShareStatistic(ShareActivity.this, "video", "bookShare", platform.getId(), bookGuid);
            }
        });
        // Records code 5 for the book, the same code the image case records in onCreate.
        AppUtils.getInstance().recordAndRefresh(this, 5, bookGuid);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // The orientation is requested before super.onCreate and setContentView, so with extra 0
        // the screen is laid out in landscape from the start.
        orientation = intent.getIntExtra("oriention", 1);
        if(orientation == 0){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_layout);
        // Set once the layout exists; the upload callbacks return early while it is false.
        alive = true;
        if (intent != null) {
            int shareType = intent.getIntExtra("shareType", 0);
            String bgPath = intent.getStringExtra("path");
            final String bookGuid = intent.getStringExtra("guid");
            // An empty path or one starting with "http" is replaced by a local file: APP_ROOT_PATH
            // + guid + separator + the icon URL's last segment. substring keeps the leading "/",
            // so guid "G1" and icon ".../img/c.png" give APP_ROOT_PATH + "G1" + "/" + "/c.png".
            // With no stored info, or an icon URL without "/", bgPath keeps its original value.
            if(TextUtils.isEmpty(bgPath) || bgPath.startsWith("http")){
                BookInfoStore bookInfoStore = new BookInfoStore();
                ResBookInfo resBookInfo = bookInfoStore.loadBookInfo(this, bookGuid, false);
                if(resBookInfo != null){
                    String iconUrl = resBookInfo.getBookIconUrl();
                    if(iconUrl != null) {
                        int index = iconUrl.lastIndexOf("/");
                        if (index != -1) {
                            iconUrl = iconUrl.substring(index);
                            bgPath = MXRConstant.APP_ROOT_PATH + bookGuid + File.separator + iconUrl;
                        }
                    }
                }
            }
            String shareTitle = intent.getStringExtra("shareTitles");
            String bookName = intent.getStringExtra("bookName");
            String bookType = intent.getStringExtra("bookType");
            String bookPressId = intent.getStringExtra("pressID");
            String bookIconRealPath = intent.getStringExtra("book_real_path");
            String bookDesc = intent.getStringExtra("bookDesc");
            final StoreBook bookInfo = new StoreBook();
            bookInfo.setCoverImagePath(bgPath);
            bookInfo.setGUID(bookGuid);
            bookInfo.setBookName(bookName);
            bookInfo.setBookType(bookType);
            bookInfo.setBookPress(bookPressId);
            bookInfo.setBookDesc(bookDesc);
            bookInfo.setBookIconRealPath(bookIconRealPath);

            // With no connected network, a toast is shown and the screen closes before the pending
            // flag is set or any share starts.
            if(null == DataServiceFacade.getInstance().findConnectedNetwork(this)){
                Toast.makeText(this, R.string.network_error, Toast.LENGTH_LONG).show();
                finish();
                return;
            }

            ShareHelper.getInstance().setPublishPending(true);
            switch (shareType) {
                //分享图书
                case 0:
                    // Book share: SDK share type 5, record code 4, and the bookstore URL built
                    // from the GUID. The title falls back to MXRConstant.SHARE_TITLE when the
                    // "shareTitles" extra is absent.
                    bookInfo.setSdkShareType(5);
                    AppUtils.getInstance().recordAndRefresh(this, 4, bookGuid);
                    String bookStoreURL = ShareHelper.getInstance().buildBookstoreUrl(bookGuid);
                    if(shareTitle == null) shareTitle = MXRConstant.SHARE_TITLE;
                    ShareHelper.getInstance().share(this, bookInfo, bgPath, bookStoreURL, shareTitle, "");
                    break;
                //分享图片
                case 1:
                    // Image share: the image path is passed with no link, plus a callback that
                    // records a "pic" share for each platform chosen. The SDK share type is set
                    // after the share call returns.
                    ShareHelper.getInstance().shareWithCallback(ShareActivity.this, bookInfo, bgPath, "", MXRConstant.SHARE_TITLE, "", new ShareContentCustomizeCallback() {

                        @Override
                        public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
                            BookCollectionManager.getInstance().sendShareStatistic(ShareActivity.this, "pic", "bookShare", platform.getId(), bookGuid);
                        }
                    });
                    bookInfo.setSdkShareType(2);
                    AppUtils.getInstance().recordAndRefresh(this, 5, bookGuid);
                    break;
                //分享视频
                case 2:
                    // The overlay is shown and the uploader started before the file is queued, and
                    // the callback is attached after enqueue. remotePath is "shareVideo/" + login
                    // user id + "_" + the local file name.
                    uploader = new ImageUploader("bookShareVideo");
                    uploadView = findViewById(R.id.video_upload_view);
                    uploadPercent = (TextView) findViewById(R.id.video_upload_percent);
                    uploadProgress = (ShelfProgress) findViewById(R.id.video_upload_pb);
                    uploadProgress.setProgressColor(R.color.colorPrimary);
                    uploadProgress.setStrokeWidth(R.dimen.login_register_7);
                    uploadProgress.setBackColor(R.color.send_time_text_color);
                    // Cancel closes the screen; onDestroy then detaches the callback and pauses
                    // the upload.
                    findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    });
                    uploadView.setVisibility(View.VISIBLE);
                    uploader.start();
                    remotePath = "shareVideo/" + DatabaseHelper.getInstance(this).getLoginUserId() + "_"+ new File(bgPath).getName();
                    uploader.enqueue(bgPath, remotePath);
                    uploader.addCallback(this);
                    break;
                // Any other type shares nothing. The screen stays until touched, because
                // onTouchEvent closes it while uploadView is null.
                default:
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Cleared first so callbacks arriving during teardown return early. The callback is
        // removed before the uploader is paused.
        alive = false;
        if(uploader != null) {
            uploader.removeCallback(this);
            uploader.pause();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // Analytics session tracking: onResume here is paired with MobclickAgent.onPause in
        // onStop.
        MobclickAgent.onResume(this);
        super.onResume();
    };

    @Override
    protected void onStop() {
        MobclickAgent.onPause(this);
        super.onStop();
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch closes the screen unless the upload overlay is showing. For non-video types
        // uploadView is null, so any touch closes it.
        if(uploadView == null || uploadView.getVisibility() == View.GONE) {
            finish();
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void progress(String path, double progress) {
        if(!alive) {
            return;
        }
        if (remotePath.equals(path)) {
            // The fraction is scaled by 100 and truncated: 0.456 gives 45, shown as "45%".
            int percent = (int) (progress * 100);
            uploadPercent.setText(percent + "%");
            uploadProgress.setProgress(percent);
            uploadProgress.invalidate();
        }
    }
}
