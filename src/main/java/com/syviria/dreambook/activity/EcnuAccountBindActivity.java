/*
 * Binds a press account to the logged-in user, then completes the book action that led here. The
 * bind button works only while both account and password are non-empty. Tapping it runs
 * DataServiceFacade.loadUser on a background thread and passes the User back through a weakly held
 * Handler to handleBindResult on the main thread. A successful bind saves an authorized AuthUser
 * and marks the application logged in with the related account type. Then, per the
 * KEY_BIND_DOWNLOAD_TYPE extra, it restarts a shelf download, posts an unlock event, queues an
 * external book or opens the book detail page. Failures restore the button and show a toast.
 */
package com.syviria.dreambook.activity;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syviria.dreambook.MainApplication;
import com.syviria.dreambook.R;
import com.syviria.dreambook.bus.EventBus;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.fragment.ShelfPageFragment;
import com.syviria.dreambook.model.AuthUser;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.BusBookUnlocked;
import com.syviria.dreambook.model.StoreBook;
import com.syviria.dreambook.model.User;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.ToastUtil;
import com.syviria.dreambook.util.UserLoginStore;
import com.syviria.dreambook.util.account.BookOpenManager;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.account.SerialBindManager;
import com.syviria.dreambook.util.network.DataServiceFacade;
import com.syviria.dreambook.util.request.DownloadManager2;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;

/**
 * 出版社账号绑定<br>
 * 参数：storeBook 为要绑定的图书，KEY_BIND_DOWNLOAD_TYPE 为下载类型
 */
public class EcnuAccountBindActivity extends ToolbarActivity implements View.OnClickListener {

    /** 是否下载外部文件 **/
    private final int downloadTypeExternal = 1;

    /** 免费解锁下载 **/
    private final int downloadTypeUnlock = 2;

    /** 从书架下载 **/
    private final int downloadTypeShelf = 3;

    /** 连续点击间隔 标记 **/
    private long lastClickTime = 0;

    /** 绑定按钮 **/
    private RelativeLayout bindButtonLayout;

    /**
     * Label inside the bind button, switched between the idle text and the in-progress text.
     */
    private TextView bindButtonText;

    /**
     * Spinner shown while a bind request is running.
     */
    private ProgressBar loadingProgress;

    /** 联系我们 **/
    private TextView contactServiceText;

    /** 帐号输入框 **/
    private EditText accountInput;

    /** 密码输入框 **/
    private EditText passwordInput;

    /** 请求绑定的图书 **/
    private StoreBook storeBook;

    /** 下载类型，默认无下载 **/
    private int downloadType = 0;

    /**
     * Bit 1 is set while the account field is non-empty and bit 2 while the password is; 3 means
     * both and enables the button.
     */
    private int inputValidMask = 0;

    private Dialog loadingDialog;

    /**
     * Holds the message dialog from showLoadingDialog so that a result or onDestroy can dismiss
     * it.
     */
    private Dialog progressDialog;

    /**
     * Built on the main thread during construction, so results posted from the bind thread are
     * handled there; the literal types 1, 2 and 3 tested in handleBindResult match the three
     * download-type constants.
     */
    private Handler handler = new ActivityHandler(EcnuAccountBindActivity.this);

    /** 复制下载的目标对象 **/
    private Book copyBook(Book destBook) {
        // Builds a new Book and copies only the fields set below; any other field keeps the Book
        // default.
        Book book = new Book();
        book.setBookID(destBook.getBookID());
        book.setBookName(destBook.getBookName());
        book.setBookType(destBook.getBookType());
        book.setCoverImagePath(destBook.getCoverImagePath());
        book.setDownloadPercent(destBook.getDownloadPercent());
        book.setGUID(destBook.getGUID());
        book.setHotPoints(destBook.getHotPoints());
        book.setID(destBook.getID());
        book.setISBN(destBook.getISBN());
        book.setLastReadIndex(destBook.getLastReadIndex());
        book.setLoadState(destBook.getLoadState());
        book.setPath(destBook.getPath());
        book.setPressID(destBook.getPressID());
        book.setPressName(destBook.getPressName());
        book.setReadedHotPoints(destBook.getReadedHotPoints());
        book.setReadTime(destBook.getReadTime());
        book.setSeries(destBook.getSeries());
        book.setSeriesID(destBook.getSeriesID());
        book.setSplashImagePath(destBook.getSplashImagePath());
        book.setBookSize(destBook.getBookSize());
        return book;
    }

    private void initViews() {
        bindButtonText = (TextView) findViewById(R.id.tv_bind_btn);
        loadingProgress = (ProgressBar) findViewById(R.id.loading_progress);
        contactServiceText = (TextView) findViewById(R.id.tv_contact_service);
        accountInput = (EditText) findViewById(R.id.et_auth_account);
        passwordInput = (EditText) findViewById(R.id.et_auth_password);
        bindButtonLayout = (RelativeLayout) findViewById(R.id.btn_ecnu_account_bind_auth);
        // The button starts disabled and dimmed until both fields have text.
        bindButtonLayout.setEnabled(false);
        bindButtonLayout.setAlpha(0.4F);
        // For any press ID other than "1", the explanation text is swapped and the contact link
        // hidden; with no storeBook, the layout defaults stay.
        if (storeBook != null && !"1".equals(storeBook.getPressID())) {
            ((TextView) findViewById(R.id.tv_auth_text)).setText(getString(R.string.auth_other_press_text));
            contactServiceText.setVisibility(View.GONE);
        }
    }

    private AuthUser buildAuthUser(User user) {
        // Merges the server's user fields with the account and password as typed.
        AuthUser authUser = new AuthUser();
        authUser.setAuthUserID(user.getUserID());
        authUser.setAccount(accountInput.getText().toString());
        authUser.setPsw(passwordInput.getText().toString());
        authUser.setName(user.getName());
        authUser.setAccountType(user.getAccountType());
        authUser.setGender(user.getGender());
        authUser.setImagePath(user.getImagePath());
        authUser.setServerUrl(user.getServerUrl());
        return authUser;
    }

    /** 弱引用持有 Activity 的 Handler **/
    private static class ActivityHandler extends Handler {
        /**
         * Weak reference, so a queued message does not keep a finished activity in memory;
         * messages arriving after it is collected are dropped.
         */
        private final WeakReference<EcnuAccountBindActivity> activityRef;

        public ActivityHandler(EcnuAccountBindActivity activity) {
            activityRef = new WeakReference<EcnuAccountBindActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (activityRef.get() == null) {
                return;
            }

            if (msg == null) {
                return;
            }

            activityRef.get().handleBindResult(msg);
        }
    }

    private void handleBindResult(Message msg) {
        if (msg == null) {
            return;
        }

        // msg.obj is the User from loadUser, or null when none came back; null restores the button
        // without a toast.
        User user = (User) msg.obj;
        dismissLoading();
        dismissProgress();
        if (user == null) {
            showBindIdle();
            return;
        }
        // A positive back code, or any account type other than 1, counts as a failure.
        if (user.getUserBackCode() > 0) {
            showBindIdle();
            Toast.makeText(EcnuAccountBindActivity.this, R.string.str_bind_failed, Toast.LENGTH_SHORT).show();
        } else {
            if (user.getAccountType() != 1) {
                showBindIdle();
                Toast.makeText(EcnuAccountBindActivity.this, R.string.str_bind_failed, Toast.LENGTH_SHORT).show();
                return;
            }
            showBindIdle();
            ToastUtil.makeToast(getResources().getString(R.string.str_bind_success)).show();

            // A serial number carried by the book is bound as well.
            if (this.storeBook != null && !TextUtils.isEmpty(storeBook.getSerialNum())) {
                SerialBindManager.getInstance().bindSerialNum(EcnuAccountBindActivity.this, storeBook.getSerialNum());
            }

            // Type 3 (shelf): resets the book's update state, deletes its files (passing true when
            // its load state is 3) and starts the download again.
            if (downloadType == 3) {
                if (storeBook != null) {
                    // Lookup is by GUID in the local database.
                    Book book = DatabaseHelper.getInstance(EcnuAccountBindActivity.this).getBookByGuid(storeBook.getGUID());
                    BookOpenManager.getInstance().setBookUpdateState(EcnuAccountBindActivity.this, storeBook.getGUID(), 0);
                    if (book.getLoadState() == 3) {
                        DownloadManager2.getInstance(EcnuAccountBindActivity.this).deleteBookFiles(storeBook.getGUID(), true);
                    } else {
                        DownloadManager2.getInstance(EcnuAccountBindActivity.this).deleteBookFiles(storeBook.getGUID(),
                                false);
                    }
                    DownloadManager2.getInstance(EcnuAccountBindActivity.this).startBookDownload(book, false, 0);
                }
                // The save runs after the download work; this branch and types 2 and 1 close the
                // screen after 1 s.
                saveBoundAccount(user);
                bindButtonLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        closeActivity();
                    }
                }, 1000);
            } else if (downloadType == 2) {
                if (storeBook != null) {
                    // Type 2 (unlock): other screens learn of the unlock through the event bus.
                    EventBus.getInstance().post(new BusBookUnlocked(storeBook, 0));
                }
                saveBoundAccount(user);
                bindButtonLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        closeActivity();
                    }
                }, 1000);
            } else if (downloadType == 1) {
                // Type 1 (external): the book was stored earlier under this key. It is downloaded
                // only if no record with its GUID exists yet, and the stored copy is removed
                // either way.
                Book book = (Book) UserLoginStore.readObject(this, ".file_external_book");
                if (book != null) {
                    boolean isDownloading = DatabaseHelper.getInstance(EcnuAccountBindActivity.this).isBookExists(
                            book.getGUID());
                    if (!isDownloading) {
                        Book copy = copyBook(book);
                        // With the shelf visible, the download starts now. Otherwise the queue is
                        // paused and the record is saved with load state 2 when
                        // getDownloadingBooks returns null, else 0.
                        if (ShelfPageFragment.isActive) {
                            DownloadManager2.getInstance(EcnuAccountBindActivity.this).startBookDownload(copy, false, 0);
                        } else {
                            DownloadManager2.getInstance(EcnuAccountBindActivity.this).pauseQueue();
                            copy.setLoadState(DatabaseHelper.getInstance(this).getDownloadingBooks() == null ? 2 : 0);
                            DatabaseHelper.getInstance(EcnuAccountBindActivity.this).saveBookRecord(copy);
                        }
                    }
                    UserLoginStore.removeObject(EcnuAccountBindActivity.this, ".file_external_book");
                }

                saveBoundAccount(user);
                bindButtonLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        closeActivity();
                    }
                }, 1000);
            } else if (downloadType == 0) {
                saveBoundAccount(user);
                bindButtonLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        openBook();
                    }
                }, 2000);
            }
            return;
        }
    }

    private void showLoadingDialog(String msg, int duration) {
        // Empty text shows nothing.
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        // The returned dialog is kept in progressDialog so handleBindResult and onDestroy can
        // dismiss it.
        this.progressDialog = AppUtils2.getInstance().showToast(this, msg, duration);
    }

    private void requestBind(final String params[]) {
        // With no connected network, a message with duration 1000 is shown and no request is made.
        if (DataServiceFacade.getInstance().findConnectedNetwork(this) == null) {
            showLoadingDialog(getString(R.string.network_error), 1000);
            return;
        }
        
        // loadUser runs off the main thread; params holds the account first, then the password.
        Runnable r = new Runnable() {

            @Override
            public void run() {
                User user = DataServiceFacade.getInstance().loadUser(params);
                // Message.obtain reuses a pooled Message; the handler routes it to
                // handleBindResult.
                Message msg = Message.obtain();
                msg.obj = user;
                handler.sendMessage(msg);
            }
        };
        new Thread(r).start();
    }

    private void bindListeners() {
        bindButtonLayout.setOnClickListener(this);
        contactServiceText.setOnClickListener(this);
        accountInput.addTextChangedListener(new AccountTextWatcher(1));
        passwordInput.addTextChangedListener(new AccountTextWatcher(2));
    }

    class AccountTextWatcher implements TextWatcher {

        /**
         * 1 for the account field, 2 for the password field; the value doubles as that field's bit
         * in inputValidMask.
         */
        private int fieldBit = 0;

        /** 1=帐号输入，2=密码输入 **/
        public AccountTextWatcher(int fieldBit) {
            this.fieldBit = fieldBit;
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Runs after onTextChanged for the same edit, so the mask is already current. Example:
            // typing an account gives 1 (disabled, alpha 0.4), adding a password gives 3 (enabled,
            // alpha 0.8), and clearing the account gives 2 (disabled again).
            if (inputValidMask == 3) {
                bindButtonLayout.setEnabled(true);
                bindButtonLayout.setAlpha(0.8F);
            } else {
                bindButtonLayout.setEnabled(false);
                bindButtonLayout.setAlpha(0.4F);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (fieldBit == 1) {
                if (!TextUtils.isEmpty(s)) {
                    inputValidMask |= 1;
                } else {
                    // The bit is subtracted only when set, so clearing an already-empty field
                    // cannot disturb the other bit or drive the mask negative.
                    if ((inputValidMask & 1) == 1) {
                        inputValidMask -= 1;
                    }
                }
            } else if (fieldBit == 2) {
                if (!TextUtils.isEmpty(s)) {
                    inputValidMask |= 2;
                } else {
                    if ((inputValidMask & 2) == 2) {
                        inputValidMask -= 2;
                    }
                }
            }
        }
    }

    private void saveBoundAccount(User user) {
        // authUserID keeps the server's user ID, while userID is set to the local login user, so
        // the saved record holds both.
        AuthUser authUser = buildAuthUser(user);
        authUser.setAuthorized(true);
        DatabaseHelper instance = DatabaseHelper.getInstance(EcnuAccountBindActivity.this);
        authUser.setUserID(instance.getLoginUserId());
        // After saving, the application is switched to the related account type and marked logged
        // in.
        instance.saveAuthUser(authUser);
        ((MainApplication)getApplication()).setAccountType(MXRConstant.ACCOUNT2_TYPE.ECNU_RELATE_ACCOUNT);
        ((MainApplication)getApplication()).setLoggedIn(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            // Extras are read before initViews, which needs storeBook to pick the press text; a
            // missing type defaults to 0.
            downloadType = intent.getIntExtra("KEY_BIND_DOWNLOAD_TYPE", 0);
            storeBook = (StoreBook) intent.getSerializableExtra("storeBook");
        }
        setContentView(R.layout.activity_ecnu_account_bind_layout);
        initViews();
        bindListeners();
    }

    private void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void openBook() {
        if (storeBook != null) {
            // Without a storeBook nothing happens and the screen stays open.
            finish();
            AppUtils.getInstance().openBookDetail(EcnuAccountBindActivity.this, storeBook, 0);
        }
    }

    private void closeActivity() {
        finish();
    }

    @Override
    protected void onDestroy() {
        dismissLoading();
        dismissProgress();
        // Drops queued results so that none reach handleBindResult after destroy.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Analytics session pause and resume follow the activity lifecycle.
        MobclickAgent.onPause(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        MobclickAgent.onResume(this);
        super.onResume();
    }

    private void showBindIdle() {
        loadingProgress.setVisibility(View.GONE);
        bindButtonText.setText(getResources().getText(R.string.bind_account));
        // Idle state: spinner hidden, bind label shown, button clickable.
        bindButtonLayout.setClickable(true);
    }

    private void showBindingProgress() {
        loadingProgress.setVisibility(View.VISIBLE);
        bindButtonText.setText(getResources().getText(R.string.bind_account_now));
        // Blocks further taps until a result restores the idle state.
        bindButtonLayout.setClickable(false);
    }

    @Override
    public void onClick(View v) {
        // Taps within 800 ms of the previous accepted tap are ignored; for example, a second tap
        // 500 ms later does nothing. The time is recorded before the view is checked.
        if (System.currentTimeMillis() - lastClickTime < 800L) {
            return;
        }
        lastClickTime = System.currentTimeMillis();

        if (v == null) {
            return;
        }

        switch (v.getId()) {
        case R.id.btn_ecnu_account_bind_auth:
            showBindingProgress();
            requestBind(new String[] { accountInput.getText().toString(), passwordInput.getText().toString() });
            break;
        case R.id.tv_contact_service:
            Uri uri = Uri.parse("mailto: support@mail.example");
            Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
            // Launching the mail intent throws when no app can handle it; the error is only
            // logged.
            try {
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            break;

        }
    }
}
