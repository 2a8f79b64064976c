/*
 * Hosts a React Native screen and acts as the native side of its bridge calls: it builds the
 * ReactInstanceManager in onCreate, forwards pause, resume and activity results to it, and pushes
 * download progress and state to JavaScript as device events. Download events come from two
 * sources, the download manager's listener callbacks and a broadcast receiver for download
 * failures, and both are registered in onCreate and released in onDestroy. Methods called from the
 * bridge module start downloads, report a book's state through a Promise, remove shelf books, and
 * open login or exam screens. They also build share content by fetching book details over the
 * network and handing the result to a Handler.
 */
package com.syviria.react;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.shell.MainReactPackage;
import com.syviria.dreambook.activity.ExamActivity;
import com.syviria.dreambook.activity.LoginNewActivity;
import com.syviria.dreambook.bus.EventBus;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.BusLoadShelfBooks;
import com.syviria.dreambook.model.IDownloadListener;
import com.syviria.dreambook.model.LoadInfor;
import com.syviria.dreambook.model.StoreBook;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.BookConverter;
import com.syviria.dreambook.util.BookDetailFetcher;
import com.syviria.dreambook.util.LogUtil;
import com.syviria.dreambook.util.PreferenceUtil;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.ResponseDecoder;
import com.syviria.dreambook.util.StringUtils;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.account.ShelfBookQuery;
import com.syviria.dreambook.util.network.MxrJsonRequest;
import com.syviria.dreambook.util.network.ResponseChecker;
import com.syviria.dreambook.util.purchase.BookDownloader;
import com.syviria.dreambook.util.request.DownloadCacheManager;
import com.syviria.dreambook.util.request.DownloadManager2;
import com.syviria.dreambook.util.share.ShareHelper;
import com.syviria.dreambook.util.JsonUtils;
import com.mxrcorp.dzyj.R;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses must call super.onCreate before using reactInstanceManager, because it is built
 * there. Subclasses also create reactRootView themselves, and onActivityResult reads it after a
 * login.
 */
public class BaseReactActivity extends AppCompatActivity implements DefaultHardwareBackBtnHandler, IDownloadListener, BookDetailFetcher.BookDetailCallback {

    protected ReactRootView reactRootView;
    protected ReactInstanceManager reactInstanceManager = null;

    private ActivityHandler activityHandler = null;

    /**
     * Time in milliseconds of the last accepted downloadBook call, used to drop calls that arrive
     * within 1100 ms of it.
     */
    private long lastActionTime = 0;

    /**
     * Holds the most recent downloader; each new download start replaces it.
     */
    private BookDownloader bookDownloader;

    private static class ActivityHandler extends Handler{

        private SoftReference<Activity> activityRef;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(activityRef != null) {
                Activity activity = activityRef.get();
            }
        }
    }

    /**
     * Translates a stored book's load state into the JS state code and emits
     * bookStateChangedEventReminder with progress as a 0 to 1 fraction.
     */
    private void sendBookState(Book mBook) {
        if (mBook != null) {
            float mDownloadPercent = mBook.getDownloadPercent();
            boolean mBookNeedUpdate = mBook.isNeedUpdate();
            // A book flagged for update is set to load state -2 in memory only and reported as
            // state 1; this map carries only state and progress, no bookGuid.
            if (mBookNeedUpdate) {
                mBook.setLoadState(-2);
                WritableMap writableMap = Arguments.createMap();
                writableMap.putInt("state",1);
                // The stored value is a percent, so 45.0 is sent as 0.45, and zero or negative
                // percents are sent as 0.
                writableMap.putDouble("progress", (mDownloadPercent > 0.0) ? mDownloadPercent/100 : 0);
                emitEvent(reactInstanceManager.getCurrentReactContext(),"bookStateChangedEventReminder",writableMap);
            } else {
                // A percent of 100 or more counts as finished whatever load state was stored.
                if (mDownloadPercent >= 100.0) {
                    mBook.setLoadState(3);
                }
                WritableMap writableMap = Arguments.createMap();
                writableMap.putString("bookGuid",mBook.getGUID());
                // Mapping: load state 3 to 4, 2 to 2, 1 to 3, 0 to 1; any other load state emits
                // nothing.
                if (mBook.getLoadState() == 3) {
                    writableMap.putInt("state",4);
                }else if (mBook.getLoadState() == 2) {
                    writableMap.putInt("state",2);
                }else if (mBook.getLoadState() == 1) {
                    writableMap.putInt("state",3);
                }else if (mBook.getLoadState() == 0) {
                    writableMap.putInt("state",1);
                }else {
                    return;
                }
                writableMap.putDouble("progress", (mDownloadPercent > 0.0) ? mDownloadPercent/100 : 0);
                emitEvent(reactInstanceManager.getCurrentReactContext(),"bookStateChangedEventReminder",writableMap);
            }
        }
    }

    /**
     * Download manager callback for queue changes: re-sends the state of every in-progress book
     * whose load state is not 3, in orderIndex order; an empty or null result sends nothing.
     */
    @Override
    public void onUpdateQueueView() {
        List<Book> mBooks = DatabaseHelper.getInstance(this).queryBooksWithProgress("orderIndex asc");
        if (mBooks == null || mBooks.size() == 0) {
            return;
        }
        for (int i = 0; i < mBooks.size(); i++) {
            Book mBook = mBooks.get(i);
            if (mBook.getLoadState() != 3) {
                sendBookState(mBook);
            }
        }
    }

    /**
     * Reads the byte count from the download cache rather than from the callback argument, turns
     * it into a percent, persists it, and emits bookDownloadProgressChangedEventReminder with
     * state 2.
     */
    @Override
    public void onDownLoading(LoadInfor load) {
        if (load == null) {
            return;
        }
        long progress = DownloadCacheManager.getInstance().getProgress(load.getBookGUID());
        // Clamping to the book size keeps the percent at or below 100; when the size is 0, any
        // positive progress is clamped to 0 and skipped below, which avoids dividing by zero.
        if (progress > load.getBookSize()) {
            progress = load.getBookSize();
        }
        if (progress != 0) {
            // Example: 512 of 1024 bytes gives 50.0, persisted as 50.0 and sent as 0.5.
            float mPercent = progress * 100.0f / load.getBookSize();
            // Capped at 99.9 so an in-progress download never reports 100; completion is reported
            // by onDownloadSuccessful with progress 1.
            if (mPercent > 99.9f) {
                mPercent = 99.9f;
            }
            DatabaseHelper.getInstance(this).updateDownloadPercent(load.getBookGUID(),
                    mPercent);
            WritableMap writableMap = Arguments.createMap();
            writableMap.putString("bookGuid",load.getBookGUID());
            writableMap.putDouble("progress",mPercent/100);
            writableMap.putInt("state",2);
            emitEvent(reactInstanceManager.getCurrentReactContext(),"bookDownloadProgressChangedEventReminder",writableMap);
        }
    }

    /**
     * Emits the completion event and then a state change to 4 with progress 1, so listeners of
     * either event see the finished book.
     */
    @Override
    public void onDownloadSuccessful(LoadInfor load) {
        if (load == null) {
            return;
        }
        WritableMap writableMap = Arguments.createMap();
        writableMap.putString("bookGuid",load.getBookGUID());
        writableMap.putInt("state",4);
        emitEvent(reactInstanceManager.getCurrentReactContext(),"bookDownloadCompleteEventReminder",writableMap);

        WritableMap writableMap2 = Arguments.createMap();
        writableMap2.putString("bookGuid",load.getBookGUID());
        writableMap2.putInt("state",4);
        writableMap2.putDouble("progress", 1);
        emitEvent(reactInstanceManager.getCurrentReactContext(),"bookStateChangedEventReminder",writableMap2);
    }

    /**
     * Continues downloadBook for books not yet in the local database: the fetched details become a
     * StoreBook and the download starts with the same load-state code 21 that downloadBook uses.
     */
    @Override
    public void onDetailSuccess(Book book) {
        if (book != null) {
            StoreBook mStoreBook = BookConverter.toStoreBook(book);
            bookDownloader = new BookDownloader(this, mStoreBook);
            bookDownloader.handleLoadState(21);
        }
    }

    /**
     * Only a toast is shown; no event goes to JavaScript.
     */
    @Override
    public void onDetailFailed(VolleyError e) {
        Toast.makeText(this, getString(R.string.get_book_detail_fail), Toast.LENGTH_SHORT).show();
    }

    /**
     * Handles the download failure broadcast registered in onCreate. It reports the failure to
     * JavaScript as an error event, then as a state change to 3 carrying the last stored progress.
     */
    private class DownloadFailReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (".download_fail".equals(action)) {
                String guid = intent.getStringExtra("guid");
                // Broadcasts without a guid extra are ignored.
                if (StringUtils.isNotEmpty(guid)) {
                    WritableMap writableMap = Arguments.createMap();
                    writableMap.putString("bookGuid",guid);
                    writableMap.putString("errMsg",getString(R.string.app_download_failed));
                    emitEvent(reactInstanceManager.getCurrentReactContext(),"bookDownloadErrorEventReminder",writableMap);

                    WritableMap writableMap2 = Arguments.createMap();
                    writableMap2.putString("bookGuid",guid);
                    writableMap2.putInt("state",3);
                    // Progress comes from the database because the intent carries only the guid; a
                    // missing book reports 0.
                    Book book = DatabaseHelper.getInstance(BaseReactActivity.this).getBookByGuid(guid);
                    double progress = 0;
                    if (null != book && book.getDownloadPercent() > 0.0) {
                        progress = book.getDownloadPercent() / 100;
                    }
                    writableMap2.putDouble("progress",progress);
                    emitEvent(reactInstanceManager.getCurrentReactContext(),"bookStateChangedEventReminder",writableMap2);
                }
            }
        }
    }

    private DownloadFailReceiver downloadFailReceiver;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity, and
     * messages posted from fetchBookDetailAndShare are handled there. The bundle must hold the
     * serialized StoreBook under mStoreBook. what 2 builds a poster from a screenshot, and what 3
     * shares preset images.
     */
    private Handler shareHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            if (bundle != null) {
                StoreBook mStoreBook = (StoreBook) bundle.get("mStoreBook");
                ShareHelper.getInstance().buildBookstoreUrl(mStoreBook.getGUID());
                String title = MXRConstant.SHARE_TITLE;
                switch (msg.what) {
                    case 2:
                        try {
                            String mShotImgPath = null;
                            String shareImagePath = null;
                            String tmpImgId = null;
                            // Paths starting with the sdcard prefix are rewritten to the external
                            // storage directory. Any other path is cut down to its file name and
                            // looked up in the cache directory: ending in /tmp/shot.png gives the
                            // cache directory path plus /shot.png, because substring keeps the
                            // leading slash.
                            if (bundle.get("shotImgPath") != null) {
                                mShotImgPath = bundle.getString("shotImgPath");
                                if (mShotImgPath.contains("file:///storage/sdcard0")) {
                                    mShotImgPath = mShotImgPath.replace(
                                            "file:///storage/sdcard0",
                                            Environment.getExternalStorageDirectory().getPath()
                                    );
                                } else {
                                    tmpImgId = mShotImgPath.substring(
                                            mShotImgPath.lastIndexOf("/"), mShotImgPath.length());
                                    shareImagePath = getCacheDir().getPath() + tmpImgId;
                                    mShotImgPath = shareImagePath;
                                }
                            }
                            // The stream is closed in finally even when decoding throws.
                            FileInputStream shotIn = new FileInputStream(mShotImgPath);
                            Bitmap mErrorImg;
                            try {
                                mErrorImg = BitmapFactory.decodeStream(shotIn);
                            } finally {
                                shotIn.close();
                            }
                            // Combines the decoded screenshot with a 500 by 500 QR code into one
                            // poster bitmap.
                            Bitmap bitmap = AppUtils2.getInstance().composePosterImage(mErrorImg,
                                    AppUtils2.getInstance().createQrCode("https://a.app.qq.com/o/simple.jsp?pkgname=com.syviria.dreambook", 500, 500),
                                    null,
                                    BaseReactActivity.this);
                            // The poster is written as PNG to a fixed path after creating its
                            // parent directories, and that path is then handed to the share call.
                            File shareImgFile = new File(MXRConstant.EXAM_WORNG_OUT);
                            if (!shareImgFile.getParentFile().exists()) {
                                shareImgFile.getParentFile().mkdirs();
                            }
                            FileOutputStream out = new FileOutputStream(shareImgFile);
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                            out.flush();
                            out.close();
                            ShareHelper.getInstance().shareWithCustomLogo(BaseReactActivity.this,
                                    mStoreBook,
                                    MXRConstant.EXAM_WORNG_OUT,
                                    "", title,
                                    "",
                                    mShotImgPath,
                                    null,
                                    "worng");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    // Shares fixed image paths from MXRConstant; no screenshot is involved.
                    case 3:
                        ShareHelper.getInstance().shareWithCustomLogo(BaseReactActivity.this,
                                mStoreBook, MXRConstant.PASS_THROUGH_OUT, "", title, "",
                                MXRConstant.PASS_THROUGH_DREAM, null, "pass");
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Fetches the book detail by GUID, decodes its Body field, fills mStoreBook and posts it to
     * shareHandler: what 2 when a screenshot path is given, what 3 when it is null. A response
     * flagged as an error or with an empty body ends silently, and network errors are only logged.
     */
    private void fetchBookDetailAndShare(final String shotImgPath, final String bookGuid, final StoreBook mStoreBook) {
        MxrJsonRequest jr = new MxrJsonRequest(Request.Method.GET, URLS.GET_BOOK_DETAIL + bookGuid, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject result) {
                        if (!ResponseChecker.hasError(result)) {
                            String body = result.optString("Body");
                            String bodyStr = null;
                            if (TextUtils.isEmpty(body)) {
                                return;
                            }
                            // Body is encoded, so it must go through ResponseDecoder before it
                            // parses as JSON.
                            bodyStr = ResponseDecoder.decode(body);
                            try {
                                JSONObject json = new JSONObject(bodyStr);
                                String bookGuid = JsonUtils.getString(json, "bookGUID");
                                mStoreBook.setSdkShareType(1);
                                mStoreBook.setCreateDate(JsonUtils.getString(json, "bookCreateTime"));
                                mStoreBook.setCoverImagePath(JsonUtils.getString(json, "bookCoverURL"));
                                // The icon path is the encoded cover URL followed by the creation
                                // date with special characters removed, so it needs both setters
                                // above to run first.
                                mStoreBook.setBookIconRealPath(AppUtils2.getInstance().encodeUrl(mStoreBook.getCoverImagePath()) + AppUtils.getInstance().removeSpecialChars(mStoreBook.getCreateDate()));
                                mStoreBook.setBookDesc(JsonUtils.getString(json, "bookDESC"));
                                mStoreBook.setBookName(JsonUtils.getString(json, "bookName"));
                                // The GUID from the response replaces the caller's value, while
                                // the qaId set by the caller is kept.
                                mStoreBook.setGUID(bookGuid);
                                mStoreBook.setStars(json.optInt("bookStar"));
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("mStoreBook", mStoreBook);
                                Message msg = Message.obtain();
                                if (shotImgPath != null) {
                                    bundle.putString("shotImgPath", shotImgPath);
                                    msg.what = 2;
                                    msg.setData(bundle);
                                    shareHandler.sendMessage(msg);
                                } else {
                                    msg.what = 3;
                                    msg.setData(bundle);
                                    shareHandler.sendMessage(msg);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LogUtil.logDebug("error");
                    }
                }
        );
        RequestQueueManager.getInstance().addRequest(jr);
    }

    /**
     * Request code 1 is the value onActivityResult matches to refresh the user props after login.
     */
    public void goToLogin() {
        Intent mIntent = new Intent(this, LoginNewActivity.class);
        mIntent.putExtra("type", 1);
        startActivityForResult(mIntent, 1);
    }

    /**
     * Opens the exam only when checkNetworkAndLogin returns true.
     */
    public void openExam(int qaId) {
        if (AppUtils2.getInstance().checkNetworkAndLogin(this)) {
            Intent intent = new Intent();
            intent.setClass(this, ExamActivity.class);
            intent.putExtra("qaId", qaId);
            startActivity(intent);
        }
    }

    /**
     * Until the React context exists, events are dropped, so anything emitted during startup does
     * not reach JavaScript.
     */
    public void emitEvent(ReactContext reactContext,String eventName,WritableMap params) {
            if (reactContext != null) {
                reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
            }
    }

    /**
     * Saves the accuracy in preferences under exam_accuract and shares with no screenshot path,
     * which leads to what 3 in shareHandler.
     */
    public void shareExamAccuracy(ReadableMap params) {
        if (params != null) {
            int accuracy = params.getInt("accuracy");
            int qaId = params.getInt("qaId");
            String bookGuid = params.getString("bookGuid");
            PreferenceUtil.putInt(this,"exam_accuract",accuracy);
            StoreBook mStoreBook = new StoreBook();
            mStoreBook.setQaId(qaId);
            fetchBookDetailAndShare(null,bookGuid,mStoreBook);
        }
    }

    /**
     * Calls within 1100 ms of the last accepted one are dropped: calls at 1000 and 2000 ms accept
     * only the first. A book found in the database starts downloading directly, and an unknown one
     * fetches details first and continues in onDetailSuccess. Exceptions are swallowed.
     */
    public void downloadBook(String bookGuid) {
        long mCurrentTime = Calendar.getInstance().getTimeInMillis();
        if (mCurrentTime - lastActionTime > 1100) {
            // Updated before the work, so a call that then fails or has an empty GUID still opens
            // a new 1100 ms window.
            lastActionTime = mCurrentTime;
            try {
                if (StringUtils.isNotEmpty(bookGuid)) {
                    Book mBook = DatabaseHelper.getInstance(this).getBookByGuid(bookGuid);
                    if (mBook == null) {
                        BookDetailFetcher.fetchBookDetail(bookGuid, this, false);
                    } else {
                        bookDownloader = new BookDownloader(this, mBook);
                        bookDownloader.handleLoadState(21);
                    }
                }
            }catch (Exception e) {
                // ignored
            }
        }
    }

    /**
     * Resolves the promise with bookGuid, a state code and a progress fraction for a book found in
     * the database.
     */
    public void getBookState(String bookGuid, Promise promise) {
        try {
            if (StringUtils.isNotEmpty(bookGuid)) {
                Book mBook = DatabaseHelper.getInstance(this).getBookByGuid(bookGuid);
                if (mBook == null) {
                } else {
                    // A percent above 99.9 is promoted to load state 3 and written back, so later
                    // reads of this book see it as finished.
                    if (mBook.getDownloadPercent() > 99.9f) {
                        mBook.setLoadState(3);
                        DatabaseHelper.getInstance(this).updateBookInfo(mBook);
                    }
                    WritableMap writableMap = Arguments.createMap();
                    writableMap.putString("bookGuid",bookGuid);
                    // Same mapping as sendBookState plus -1 to 0; any other load state leaves the
                    // state key out of the map.
                    if (mBook.getLoadState() == 3) {
                        writableMap.putInt("state",4);
                    }else if (mBook.getLoadState() == 2) {
                        writableMap.putInt("state",2);
                    }else if (mBook.getLoadState() == 1) {
                        writableMap.putInt("state",3);
                    }else if (mBook.getLoadState() == 0) {
                        writableMap.putInt("state",1);
                    }else if (mBook.getLoadState() == -1) {
                        writableMap.putInt("state",0);
                    }
                    if (mBook.getDownloadPercent() > 0.0) {
                        writableMap.putDouble("progress", mBook.getDownloadPercent()/100);
                    }else {
                        writableMap.putDouble("progress", 0);
                    }
                    promise.resolve(writableMap);
                }
            }
        }catch (Exception e) {
            // ignored
        }
    }

    /**
     * qaId arrives as a string, and a non-numeric value makes parseInt throw before any request is
     * sent.
     */
    public void shareQaResult(String shotImgPath,String bookGuid,String qaId) {
        StoreBook mStoreBook = new StoreBook();
        mStoreBook.setQaId(Integer.parseInt(qaId));
        fetchBookDetailAndShare(shotImgPath,bookGuid,mStoreBook);
    }

    /**
     * RESULT_OK tells the starting activity that the flow completed.
     */
    public void finishWithSuccess() {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Parses the JSON string and removes each GUID in its selectList array from the shelf. It
     * resolves the promise with true, or with false if parsing or any removal throws.
     */
    public void clearLocalBooks(String mParamsStr,Promise promise) {
        JSONObject mParams = null;
        boolean success = false;
        int completeTasks = 0;
        try {
            mParams = new JSONObject(mParamsStr);
            ArrayList<String> mAllGuidList = new ArrayList<>();
            if (mParams != null) {
                // A missing or empty selectList means zero removals and still counts as success.
                JSONArray mSelectList = mParams.optJSONArray("selectList");
                if (mSelectList != null && mSelectList.length() > 0) {
                    for (int i = 0; i < mSelectList.length(); i++) {
                        mAllGuidList.add(mSelectList.optString(i));
                    }
                }
            }
            // The count is taken before the loop empties the list: a selectList of "a" and "b"
            // reports 2.
            completeTasks = mAllGuidList.size();
            Iterator<String> ite = mAllGuidList.iterator();
            while (ite.hasNext()) {
                String guid = ite.next();
                ShelfBookQuery.getInstance().removeBook(this, guid);
                ite.remove();
            }
            success = true;
        }catch (Exception e) {
            // ignored
        }
        // The shelf reload event is posted on the UI thread, and only after every removal
        // succeeded; the promise is resolved in both cases.
        if (success) {
            final int count = completeTasks;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    EventBus.getInstance().post(new BusLoadShelfBooks(count));
                }
            });

        }
        promise.resolve(success);
    }

    /**
     * Like closeAnalysis and closeDialog, only finishes the activity.
     */
    public void closeScreen() {
        finish();
    }

    public void closeAnalysis() {
        finish();
    }

    public void closeDialog() {
        finish();
    }

    /**
     * React Native calls this when JavaScript leaves a back press unhandled, and it falls through
     * to the platform behaviour.
     */
    @Override
    public void invokeDefaultOnBackPressed() {
        super.onBackPressed();
    }

    /**
     * Forwarded to React first so native modules waiting on an activity result receive it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        if (reactInstanceManager != null) {
            reactInstanceManager.onActivityResult(this, requestCode, resultCode, result);
        }

        if (resultCode == RESULT_OK) {
            // After a successful login started by goToLogin, the user JSON in the root view's
            // props is rebuilt, and setAppProperties pushes the new props to the running app.
            if (requestCode == 1) {
                //login
                Bundle bundle = reactRootView.getAppProperties();
                if (bundle != null) {
                    bundle.putString("user", ReactParamsBuilder.getUserParamsJson(this));
                    reactRootView.setAppProperties(bundle);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, result);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loads the JS bundle from assets with developer support off. Starting in the RESUMED
        // state lets a subclass attach its root view right after super.onCreate.
        reactInstanceManager = ReactInstanceManager.builder()
                .setApplication(getApplication())
                .setBundleAssetName("index.android.bundle")
                .setJSMainModuleName("index.android")
                .addPackage(new MainReactPackage())
                .addPackage(new MXRReactPackage())
                .setUseDeveloperSupport(false)
                .setInitialLifecycleState(LifecycleState.RESUMED)
                .build();

        downloadFailReceiver = new DownloadFailReceiver();
        IntentFilter failFilter = new IntentFilter();
        failFilter.addAction(".download_fail");
        // Highest priority, so this receiver gets an ordered broadcast before lower-priority
        // receivers.
        failFilter.setPriority(Integer.MAX_VALUE);
        registerReceiver(downloadFailReceiver, failFilter);
        // Registers this activity for onDownLoading, onDownloadSuccessful and onUpdateQueueView
        // callbacks.
        DownloadManager2.getInstance(this).registerDownloadListener(this);
    }

    @Override
    protected void onDestroy() {
        // Resets the share flag in preferences whenever the activity is destroyed.
        PreferenceUtil.putBoolean(BaseReactActivity.this, ".share_no_upload_img", false);
        if (activityHandler != null) {
            activityHandler.removeCallbacksAndMessages(null);
            activityHandler = null;
        }

        DownloadManager2.getInstance(this).unregisterDownloadListener(this.toString());
        // Releases the receiver registered in onCreate; an activity destroyed with a registered
        // receiver is reported as leaking it.
        unregisterReceiver(downloadFailReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onPause() {
        // Analytics and React are paused before the activity itself.
        MobclickAgent.onPause(this);
        if (reactInstanceManager != null) {
            reactInstanceManager.onHostPause(this);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        MobclickAgent.onResume(this);
        if (reactInstanceManager != null) {
            // Passing this activity as the back handler is what routes unhandled back presses to
            // invokeDefaultOnBackPressed.
            reactInstanceManager.onHostResume(this, this);
        }
        super.onResume();
    }
}
