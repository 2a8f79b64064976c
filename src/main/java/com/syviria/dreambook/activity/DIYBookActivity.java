/*
 * Runs the screen that creates a new DIY picture book or edits the name, author and cover of an
 * existing one. onCreate calls initData, which branches on the "updateBookCover" extra. In edit
 * mode it loads the stored book and asks the server whether to lock the name. In create mode it
 * makes a fresh GUID directory and pre-fills the author from the account. Text watchers keep
 * bookName, bookAuthor and the coverDrawable preview in step while rejecting bad or over-long
 * input. Cover picks flow from the bottom panel through onActivityResult into handleCoverResult;
 * edits are saved by saveBookChanges, and onDestroy removes the directory unless bookSaved was
 * set.
 */
package com.syviria.dreambook.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.R;
import com.syviria.dreambook.bus.EventBus;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.BusShelfChange;
import com.syviria.dreambook.model.DIYBookInfo;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.BookJsonBuilder;
import com.syviria.dreambook.util.FileUtils;
import com.syviria.dreambook.util.LogUtil;
import com.syviria.dreambook.util.ReadingLogUtil;
import com.syviria.dreambook.util.ResponseDecoder;
import com.syviria.dreambook.util.AnalyticsTracker;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.account.ShelfBookQuery;
import com.syviria.dreambook.util.network.MxrJsonRequest;
import com.syviria.dreambook.util.network.ResponseChecker;
import com.syviria.dreambook.view.dialog.WebsiteViewDialog;
import com.syviria.dreambook.view.widget.BookItemDrawable;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class DIYBookActivity extends ToolbarActivity implements OnClickListener {

    // 创建新宝宝
    private ImageView bookMaskView;
    /**
     * Live cover preview shown in bookMaskView. Both text watchers and the picture results redraw
     * it, so it always reflects the current name, author and cover.
     */
    private BookItemDrawable coverDrawable;
    private Button createBookButton;
    private TextView bookNameHint;
    private View coverLineView;
    private EditText bookNameEdit;
    private EditText authorNameEdit;

    private ImageView screenBackground;
    private View toSelectAvatarParent;
    private Button deleteBookNameButton;
    private Button deleteAuthorButton;
    private TextView agreementTextView;
    private View bookNameCover;
    private Button cameraButton;
    private Button galleryButton;
    private Button cancelButton;

    // 数字字母
    // 简体繁体
    // 英文标点 中文标点
    private static final String ALLOWED_CHAR = "^[A-Za-z\\d\\u4E00-\\u9FA5\\p{P}‘’“”]+$";
    /**
     * Counted in UTF-16 chars, so each CJK ideograph counts as one; the watchers revert any edit
     * that would exceed it.
     */
    private static final int MAX_BOOK_NAME_LENGTH = 8;
    /**
     * Limit for a non-phone-number author; a phone-number author gets this plus 3, i.e. 7.
     */
    private static final int MAX_AUTHOR_NAME_LENGTH = 4;

    /**
     * Set only from the server reply in fetchBookInfo and read when message 3 arrives; it stays 0
     * when there is no network.
     */
    private int bookExists; // 是否存在该书的资源包 0无，1有
    /**
     * Filled only in create mode, so an edited book keeps whatever creator its stored record has.
     */
    private String creatorUserId;
    /**
     * Names the book directory under APP_ROOT_PATH and keys every database lookup and update made
     * by this screen.
     */
    private String bookGuid;
    private String bookDirPath;

    private String bookName = "";
    private String bookAuthor = "";

    private String coverPath; // 封面文件完整路径
    private Uri coverUri;// 拍照封面Uri
    private String coverFilePath;// 相机拍摄封面路径

    /**
     * Cover image written to coverPath on save; starts as the bundled default cover in create mode
     * and is replaced by camera or picker results.
     */
    private Bitmap coverBitmap;

    private boolean ignoreTextChange = false;// 是否忽略文字变化回调

    private long lastClickTime = 0; // 上一次点击的时间
    /**
     * Text of the name field just before the current edit, restored when the edit brings in a
     * disallowed character.
     */
    private String previousBookName = "";

    // 进来是更改封面的
    private boolean isUpdatingBook;

    // 选图用途: 1 更换封面, 2 创建新书
    private int pickMode = 0;

    /**
     * Values for pickMode. They are final ints with constant initialisers, which lets them serve
     * as switch case labels.
     */
    private final int cameraMode = 1;
    private final int galleryMode = 2;

    /**
     * Request codes for startActivityForResult. ImageCaptureActivity is also started with 1, so
     * its result arrives in the cameraOption branch.
     */
    private final int cameraOption = 1;
    private final int galleryOption = 2;

    // 为 false 时退出会删除书籍目录
    private boolean bookSaved = false;

    // 阅读日志文件
    private String readingLogPath = "/reading_log.json";

    // 标记作者是否被改变
    private boolean authorNameChanged = false;
    // 标记封面是否被改变
    private boolean coverChanged = false;

    // 标记书名是否被改变
    private boolean bookNameChanged = false;

    /**
     * Delivers messages to the activity through a weak reference, so a pending message never keeps
     * a destroyed activity alive; a cleared reference drops the message.
     */
    private static class ActivityHandler extends Handler {
        private final WeakReference<DIYBookActivity> activityRef;

        public ActivityHandler(DIYBookActivity activity) {
            activityRef = new WeakReference<DIYBookActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (activityRef.get() != null) {
                if (msg == null) {
                    return;
                }
                activityRef.get().updateUiForExistingBook(msg);

            }
        }
    }

    /**
     * Created with the no-argument Handler constructor during activity construction, so it handles
     * messages on the thread that built the activity.
     */
    private Handler messageHandler = new ActivityHandler(this);


    /**
     * Copies only name, author and cover path into the record that createBook writes into the
     * marker config.
     */
    private DIYBookInfo buildDiyBookInfo(Book book) {
        DIYBookInfo bookInfo = new DIYBookInfo();
        bookInfo.setBookName(book.getBookName());
        bookInfo.setBookCreatorName(book.getBookAuthor());
        bookInfo.setBookCover(book.getCoverImagePath());
        return bookInfo;
    }

    /**
     * pickMode decides what a picked picture means. In cameraMode it only replaces coverBitmap for
     * a later saveBookChanges. In galleryMode it finishes creating the book at once.
     */
    private void handleCoverResult(Bitmap photo, String photoPath) {
        switch (pickMode) {
            case cameraMode:
                coverBitmap = photo;
                break;
            case galleryMode:
                // Writes the current cover, the default or an earlier pick, to coverPath before
                // registering it as marker 0; the new picture becomes marker 1.
                AppUtils.getInstance().saveBitmap(coverPath, coverBitmap, 100);
                // 封面放在marker_config.json里面 [0]
                BookJsonBuilder.getInstance().insertPageMarker(bookDirPath + MXRConstant.MARKER_CONFIG_PATH, coverPath, 0);
                BookJsonBuilder.getInstance().insertPageMarker(bookDirPath + MXRConstant.MARKER_CONFIG_PATH, photoPath, 1);
                // 修改书籍完整度
                ReadingLogUtil.updateIntegrity(bookDirPath + readingLogPath, 1);
                // Composites the picked photo onto the cover-sized canvas and overwrites photoPath
                // with it; coverBitmap is recycled in the process and must not be drawn afterward.
                saveCoverImage(coverBitmap, photo, photoPath);

                // The camera temp file is no longer needed once the picture has been stored in the
                // book directory.
                FileUtils.deleteFile(coverFilePath);
                bookSaved = true;
                // bookSaved is set first so the onDestroy that follows finish() keeps the
                // directory createBook has just registered.
                createBook();
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Message 3 is the only kind handled; it comes from fetchBookInfo after the server reply has
     * been parsed.
     */
    private void updateUiForExistingBook(Message msg) {
        if (msg == null) {
            return;
        }
        switch (msg.what) {
            case 3:
                // A value of 1 locks the name: the field is disabled and greyed, its clear button
                // hidden, and bookNameCover is shown so a tap on it shows a toast explaining the
                // lock.
                if (bookExists == 1) {
                    bookNameEdit.setEnabled(false); // 禁止改变书名
                    bookNameCover.setVisibility(View.VISIBLE);
                    bookNameEdit.setTextColor(Color.GRAY);
                    deleteBookNameButton.setVisibility(View.GONE);
                    bookNameHint.setTextColor(Color.GRAY);
                }
                break;
            default:
                break;
        }
    }

    // 书架封面生成
    private Bitmap renderBookCover(Book book) {
        // Draws a fresh drawable from the book record, not the live preview, so the shelf image
        // matches the saved name, author and cover path.
        BookItemDrawable cover = new BookItemDrawable(this);
        cover.setBookName(book.getBookName());
        cover.setAuthorName(book.getBookAuthor());
        cover.setRoundCorners(false);
        cover.loadCover(book.getCoverImagePath());

        // The bitmap takes the preview view's current size, so the view must already be laid out;
        // Bitmap.createBitmap rejects a zero width or height.
        int width = bookMaskView.getWidth();
        int height = bookMaskView.getHeight();
        // -1 is PixelFormat.OPAQUE: an opaque cover is stored in RGB_565 without alpha, and any
        // other opacity gets ARGB_8888.
        Bitmap.Config cfg = cover.getOpacity() != -1 ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
        Bitmap bitmap = Bitmap.createBitmap(width, height, cfg);
        Canvas canvas = new Canvas(bitmap);
        cover.setBounds(0, 0, width, height);
        cover.draw(canvas);
        return bitmap;
    }

    /**
     * initViews must run first because every branch below writes into the views. Both text
     * watchers are attached only at the end, so the setText calls made here do not set the changed
     * flags or the clear buttons.
     */
    private void initData() {
        initViews();
        coverDrawable = new BookItemDrawable(this);
        // Fixed temp path handed to the system camera through coverUri; it is read back in
        // onActivityResult when the camera returns no data.
        coverFilePath = MXRConstant.APP_ROOT_PATH + "bookcover.jpg";
        coverUri = Uri.fromFile(new File(coverFilePath));
        Bundle extras = getIntent().getBundleExtra("book");
        if (extras != null) {
            // A missing bundle leaves isUpdatingBook false, so the screen falls into create mode.
            isUpdatingBook = extras.getBoolean("updateBookCover");
            bookName = extras.getString("bookName");
            bookAuthor = extras.getString("bookAuthor");
            bookGuid = extras.getString("bookGUID");
        }

        if (isUpdatingBook) {
            // 修改宝宝
            bookSaved = true;
            createBookButton.setVisibility(View.GONE);
            agreementTextView.setVisibility(View.GONE);
            coverLineView.setVisibility(View.GONE);
            bookDirPath = MXRConstant.APP_ROOT_PATH + bookGuid + File.separator;
            coverDrawable.setBookName(bookName);
            coverDrawable.setAuthorName(bookAuthor);
            bookNameEdit.setText(bookName);

            bookNameEdit.setSelection(bookNameEdit.length()); // 移动到最后可输入位置
            authorNameEdit.setText(bookAuthor);
            DatabaseHelper dbHelper = DatabaseHelper.getInstance(this);
            coverDrawable.loadCover(dbHelper.getBookCoverPath(bookGuid));

            // Each cover save gets a new millisecond-timestamped file in the markers folder, so an
            // older cover file is never overwritten.
            coverPath = bookDirPath + MXRConstant.MARKERS_NAME + File.separator
                    + String.valueOf(System.currentTimeMillis()) + ".jpg";
            // Only edit mode asks the server whether the name may be changed; a new book's name
            // always stays editable.
            fetchBookInfo();
        } else {
            // 新建宝宝
            creatorUserId = String.valueOf(DatabaseHelper.getInstance(this).getUserId());
            // Random UUID without hyphens, upper-cased: 32 hex characters used as both GUID and
            // directory name.
            bookGuid = UUID.randomUUID().toString().replace("-", "").toUpperCase();
            bookDirPath = MXRConstant.APP_ROOT_PATH + bookGuid + File.separator;
            coverPath = bookDirPath + MXRConstant.MARKERS_NAME + File.separator
                    + String.valueOf(System.currentTimeMillis()) + ".jpg";

            // Default cover used if the user creates the book without picking a different base
            // picture.
            coverBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.book_cover);

            // Both folders are created up front because the marker config and cover files are
            // written into them before createBook runs.
            FileUtils.makeDirs(bookDirPath);
            FileUtils.makeDirs(bookDirPath + MXRConstant.MARKERS_NAME);

            // A logged-in user's account name pre-fills the author, cut to the same lengths the
            // author watcher enforces.
            if (AppUtils2.getInstance().isLoggedIn(this)) {
                String accountName = DatabaseHelper.getInstance(this).getAccountName();
                if (!AppUtils2.getInstance().isPhoneNumber(accountName)) {
                    // Example: account "abcdefg" is not a phone number, so "abcd" is shown.
                    if (accountName.length() <= MAX_AUTHOR_NAME_LENGTH) {
                        coverDrawable.setAuthorName(accountName);
                        authorNameEdit.setText(accountName);
                    } else {
                        coverDrawable.setAuthorName(accountName.substring(0, MAX_AUTHOR_NAME_LENGTH));
                        authorNameEdit.setText(accountName.substring(0, MAX_AUTHOR_NAME_LENGTH));
                    }
                } else { // 如果是电话号码，只显示前七位
                    // Example: an 11-digit phone number keeps its first 7 digits, matching the
                    // MAX_AUTHOR_NAME_LENGTH + 3 limit.
                    if (accountName.length() <= 7) {
                        coverDrawable.setAuthorName(accountName);
                        authorNameEdit.setText(accountName);
                    } else {
                        coverDrawable.setAuthorName(accountName.substring(0, 7));
                        authorNameEdit.setText(accountName.substring(0, 7));
                    }
                }
            } else {
                // Logged out, the preview uses whatever the author field already holds from the
                // layout.
                coverDrawable.setAuthorName(authorNameEdit.getText().toString());
            }
            coverDrawable.setBookName(getResources().getString(R.string.my_diybook));
            coverDrawable.loadCover(null);
        }

        bookMaskView.setImageDrawable(coverDrawable);

        // Restores the previous text when a disallowed character arrives and the last accepted
        // name when the text would exceed 8 characters. ignoreTextChange guards the nested
        // callbacks fired by its own setText.
        bookNameEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // Set before the ignore check, so any edit, including a reverted one or the clear
                // button, marks the name as changed for saveBookChanges.
                bookNameChanged = true;
                if (ignoreTextChange) {
                    return;
                }

                // Text over 8 characters is being reverted by onTextChanged, so it must not become
                // bookName or reach the preview.
                if (s.length() <= MAX_BOOK_NAME_LENGTH) {
                    bookName = s.toString();
                    if (!TextUtils.isEmpty(bookName)) {
                        deleteBookNameButton.setVisibility(View.VISIBLE);
                    } else {
                        deleteBookNameButton.setVisibility(View.GONE);
                    }
                    coverDrawable.setBookName(bookName);
                    coverDrawable.invalidateSelf();
                    bookMaskView.setImageDrawable(coverDrawable);
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (ignoreTextChange) {
                    return;
                }
                // Skipped during the guarded restore so the nested callback cannot overwrite the
                // text being restored.
                previousBookName = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (containsInvalidChar(s)) {
                    // Raised around setText because setText re-enters all three callbacks; the
                    // nested afterTextChanged then returns early.
                    ignoreTextChange = true;
                    bookNameEdit.setText(previousBookName);
                    bookNameEdit.setSelection(bookNameEdit.length());
                    ignoreTextChange = false;
                    bookNameEdit.invalidate();
                } else if (s.length() > MAX_BOOK_NAME_LENGTH) {
                    bookNameEdit.setText(bookName);
                    bookNameEdit.setSelection(bookNameEdit.length());
                }
            }
        });
        authorNameEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The limit depends on whether isPhoneNumber accepts the new text: 4 characters
                // otherwise, 7 for a phone number; over-long text reverts to bookAuthor.
                if (!AppUtils2.getInstance().isPhoneNumber(s.toString())) {
                    if (s.length() > MAX_AUTHOR_NAME_LENGTH) {
                        authorNameEdit.setText(bookAuthor);
                        authorNameEdit.setSelection(authorNameEdit.length());
                    }
                } else {
                    if (s.length() > MAX_AUTHOR_NAME_LENGTH + 3) {
                        authorNameEdit.setText(bookAuthor);
                        authorNameEdit.setSelection(authorNameEdit.length());
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Marked before the length checks, so even a reverted edit counts as an author
                // change.
                authorNameChanged = true;
                if (!AppUtils2.getInstance().isPhoneNumber(s.toString())) {
                    if (s.length() <= MAX_AUTHOR_NAME_LENGTH) {
                        bookAuthor = s.toString();
                        if (!TextUtils.isEmpty(bookAuthor)) {
                            deleteAuthorButton.setVisibility(View.VISIBLE);
                        } else {
                            deleteAuthorButton.setVisibility(View.GONE);
                        }
                    } else {
                        // Over-long text is being reverted, so bookAuthor and the preview keep the
                        // last accepted value.
                        return;
                    }
                } else {
                    if (s.length() <= (MAX_AUTHOR_NAME_LENGTH + 3)) {
                        bookAuthor = s.toString();
                        if (!TextUtils.isEmpty(bookAuthor)) {
                            deleteAuthorButton.setVisibility(View.VISIBLE);
                        } else {
                            deleteAuthorButton.setVisibility(View.GONE);
                        }
                    } else {
                        return;
                    }
                }
                coverDrawable.setAuthorName(bookAuthor);
                coverDrawable.invalidateSelf();
                bookMaskView.setImageDrawable(coverDrawable);

            }
        });

    }

    /**
     * With no network nothing is sent, bookExists stays 0 and the name stays editable.
     */
    private void fetchBookInfo() {
        // 检查书是否可以修改
        File bookDir = new File(MXRConstant.APP_ROOT_PATH + bookGuid);
        // The directory size travels in the URL as a whole number; the cast to long drops any
        // fraction.
        double bookSize = FileUtils.getFileSize(bookDir);

        if (AppUtils2.getInstance().hasNetwork(this)) {
            // Requests GET_DIY_BASE_INFO/<guid>/<size>. The Volley listeners run later, so this
            // method returns before any reply.
            MxrJsonRequest request = new MxrJsonRequest(Request.Method.GET, URLS.GET_DIY_BASE_INFO + "/"
                    + bookGuid + "/" + ((long) bookSize), null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (ResponseChecker.isInvalid(response)) {
                        return;
                    }

                    // The JSON reply's "Body" is decoded by ResponseDecoder into a second JSON
                    // text holding bookIsExists.
                    String body = response.optString("Body");
                    String content = ResponseDecoder.decode(body);
                    try {
                        JSONObject json = new JSONObject(content);
                        bookExists = json.optInt("bookIsExists", 0);
                        // A missing bookIsExists counts as 0. The result goes through the
                        // weak-reference handler, so a reply arriving after onDestroy has cleared
                        // the handler's messages never reaches the views.
                        messageHandler.sendEmptyMessage(3);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Failures are only logged, leaving the name editable.
                    LogUtil.logDebug(error.getMessage());
                }
            });
            RequestQueueManager.getInstance().addRequest(request);
        }

    }

    private void initViews() {
        // Toolbar back saves only when a flag was set, while the system back button always calls
        // saveBookChanges; both then close the screen.
        toolbar.setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (coverChanged || authorNameChanged || bookNameChanged) {
                    saveBookChanges();
                }
                finish();
            }

        });
        createBookButton = (Button)findViewById(R.id.btn_create_new_book);
        createBookButton.setOnClickListener(this);

        screenBackground = (ImageView)findViewById(R.id.iv_screen_background);
        screenBackground.setOnClickListener(this);
        toSelectAvatarParent = findViewById(R.id.ll_parent_avatar);
        cameraButton = (Button)findViewById(R.id.btn_camera_get);
        galleryButton = (Button)findViewById(R.id.btn_gallery_get);
        cancelButton = (Button)findViewById(R.id.btn_cancel);
        cameraButton.setOnClickListener(this);
        galleryButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        deleteBookNameButton = (Button)findViewById(R.id.btn_delete_bookname);
        deleteBookNameButton.setOnClickListener(this);
        deleteAuthorButton = (Button)findViewById(R.id.btn_delete_author);
        deleteAuthorButton.setOnClickListener(this);
        bookNameEdit = (EditText)findViewById(R.id.et_mybook_name);
        bookNameEdit.setSelection(bookNameEdit.length());
        authorNameEdit = (EditText)findViewById(R.id.et_author_name);
        // Captures the layout's initial text so the watchers have a value to revert to before the
        // user types.
        bookName = bookNameEdit.getText().toString();
        bookAuthor = authorNameEdit.getText().toString();
        bookMaskView = (ImageView)findViewById(R.id.iv_book_mask);
        bookMaskView.setOnClickListener(this);
        agreementTextView = (TextView)findViewById(R.id.tv_shengming);
        SpannableStringBuilder builder = new SpannableStringBuilder(agreementTextView.getText()
                .toString());
        ForegroundColorSpan blackSpan = new ForegroundColorSpan(getResources().getColor(
                R.color.agreement_text_color));
        // Colours the agreement text from character 14 to the end; the string resource must be at
        // least 14 characters long.
        builder.setSpan(blackSpan, 14, agreementTextView.getText().toString().length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        agreementTextView.setText(builder);
        agreementTextView.setOnClickListener(this);

        coverLineView = findViewById(R.id.line_view);
        bookNameHint = (TextView)findViewById(R.id.tv_input_bookName);
        bookNameCover = findViewById(R.id.bookName_cover);
        bookNameCover.setOnClickListener(this);

    }

    private void hideAvatarPanel() {
        // Clears any running slide-in animation so the panel does not keep animating after it is
        // hidden.
        toSelectAvatarParent.clearAnimation();
        toSelectAvatarParent.setVisibility(View.GONE);
        screenBackground.setVisibility(View.GONE);

    }

    // saveBookChanges的时候 判断是否修改了封面
    private void saveBookChanges() {
        // Does nothing in create mode, where createBook does the saving.
        if (isUpdatingBook) {
            // Starts from the stored record so fields this screen does not edit keep their values.
            Book book = DatabaseHelper.getInstance(this).getBook(bookGuid);
            Intent data = new Intent();
            data.putExtra("bookName", bookNameEdit.getText().toString());
            data.putExtra("bookAuthor", authorNameEdit.getText().toString());

            book.setGUID(bookGuid);

            // Both name and author are written together even when only one changed, taking them
            // from the fields, not from bookName/bookAuthor.
            if (authorNameChanged || bookNameChanged) {
                book.setBookName(bookNameEdit.getText().toString());
                book.setBookAuthor(authorNameEdit.getText().toString());
                BookJsonBuilder.getInstance().setBookNameAndAuthor(bookDirPath + MXRConstant.MARKER_CONFIG_PATH, book.getBookName(),
                        book.getBookAuthor());
            }

            // Points marker 0 at the new timestamped coverPath, then writes coverBitmap there and
            // re-renders the shelf image bookCover.png from the updated record.
            if (coverChanged) {
                data.putExtra("isAlterCover", true);
                BookJsonBuilder.getInstance().updateMarkerUrl(bookDirPath + MXRConstant.MARKER_CONFIG_PATH, coverPath, 0);
                AppUtils.getInstance().saveBitmap(coverPath, coverBitmap, 100);
                book.setCoverImagePath(coverPath);
                book.setBookIconRealPath(coverPath);
                String YuanbenPath = AppUtils.getInstance().getBookDirPath(bookGuid);
                FileUtils.preparePath(YuanbenPath + "bookCover.png");
                AppUtils.getInstance().saveBitmap(YuanbenPath + "bookCover.png", renderBookCover(book), 100);

            }

            // Returns the current name and author, plus "isAlterCover" only when the cover
            // changed, then updates the database and notifies the shelf.
            setResult(RESULT_OK, data);
            DatabaseHelper.getInstance(this).updateBook(book);
            EventBus.getInstance().post(new BusShelfChange());

        }
    }

    /**
     * Called only from handleCoverResult in galleryMode. Book size is measured after the cover and
     * marker files have been written, so they are counted.
     */
    private void createBook() {
        Book book = new Book();

        book.setBookName(bookNameEdit.getText().toString());
        // Fixed type, tag, state and shelf values mark the record as a DIY book; they are set here
        // and not derived.
        book.setBookType("200");
        book.setGUID(bookGuid);
        book.setCoverImagePath(coverPath);
        book.setBookAuthor(authorNameEdit.getText().toString());
        book.setBookTagList(String.valueOf(10000));
        book.setDownloadPercent(100f);
        book.setLoadState(-3);
        book.setLoadType(2);
        book.setShelfType(7);
        book.setBookSize((long) FileUtils.getFileSize(new File(MXRConstant.APP_ROOT_PATH + bookGuid)));
        book.setBookSource(getIntent().getIntExtra("bookSource", 0));
        book.setSourceContent(getIntent().getStringExtra("bookSourceContent"));

        String YuanbenPath = AppUtils.getInstance().getBookDirPath(bookGuid);
        FileUtils.preparePath(YuanbenPath);
        // The shelf image needs bookMaskView to be laid out, which holds once the user has reached
        // this point.
        AppUtils.getInstance().saveBitmap(YuanbenPath + "bookCover.png", renderBookCover(book), 100);

        book.setCreaterUserID(creatorUserId);
        // One below the current maximum order and download indexes, so the new book sorts apart
        // from every existing shelf entry.
        book.setOrderIndex(ShelfBookQuery.getInstance().getMaxOrderIndex(this) - 1);
        book.setDownloadIndex(ShelfBookQuery.getInstance().getMaxDownloadIndex(this) - 1);

        book.setHasRead(true);
        book.setReadTime(System.currentTimeMillis());
        DatabaseHelper.getInstance(this).saveBookRecord(book);

        // Always true on this path, because createBook is reached only through the create-mode
        // button.
        if (!isUpdatingBook) {
            // 成功创建书籍
            setResult(RESULT_OK);
            AppUtils.getInstance().handleBookCreated(book, this);
        }

        // Writes the name, author and cover record into the marker config, after the database
        // save.
        BookJsonBuilder.getInstance().saveBookInfo(bookDirPath + MXRConstant.MARKER_CONFIG_PATH, bookGuid, buildDiyBookInfo(book));
        // 通知书架刷新
        EventBus.getInstance().post(new BusShelfChange());
    }

    // //////////
    // 选择图片封面
    // 选择相机或者相册

    public void showAvatarPanel() {
        // Also shows the dimmed background; tapping it hides the panel again, like the cancel
        // button.
        toSelectAvatarParent.setVisibility(View.VISIBLE);
        screenBackground.setVisibility(View.VISIBLE);
        Animation show_in = AnimationUtils.loadAnimation(this, R.anim.push_bottom_in);
        toSelectAvatarParent.startAnimation(show_in);
    }

    /**
     * 打开用户协议文本
     */
    public void openAgreement(Context con, String content) {
        // An empty URL opens nothing.
        if (!TextUtils.isEmpty(content)) {
            WebsiteViewDialog dl = new WebsiteViewDialog(con, content, getResources().getString(
                    R.string.xieti_title));
            dl.show();
        }

    }

    // 保存图片 本地确定保存新的图片并更新书籍图片
    public void saveCoverImage(Bitmap origin, Bitmap original, String avatarFilePath) {
        // origin is the base cover whose size the composite takes, original is the picture placed
        // onto it, and the result replaces the file at avatarFilePath. A null origin does nothing.
        Bitmap coverBitmap;
        if (origin != null) {
            if (original == null && !TextUtils.isEmpty(avatarFilePath)) {

                // Falls back to the file when no in-memory picture was supplied.
                original = BitmapFactory.decodeFile(avatarFilePath);
            }

            coverBitmap = AppUtils.getInstance().createCoverBitmap(origin.getWidth(), origin.getHeight(), original,
                    0);

            AppUtils.getInstance().saveBitmap(avatarFilePath, coverBitmap, 100);

            // origin is recycled here, so the caller must not use that bitmap again.
            if (origin != null) {
                origin.recycle();
            }
        }

    }

    /**
     * Each character is matched on its own against ALLOWED_CHAR: ASCII letters and digits, CJK
     * ideographs U+4E00 to U+9FA5, Unicode punctuation and curly quotes. Spaces, symbols and emoji
     * fail, because a surrogate pair is split into halves that both fail. The first failure shows
     * a toast as a side effect. Empty or null input passes.
     */
    public boolean containsInvalidChar(CharSequence s) {

        if (TextUtils.isEmpty(s)) {
            return false;
        }

        for (int i = 0; i < s.length(); i++) {
            if (!Pattern.matches(ALLOWED_CHAR, s.subSequence(i, i + 1))) {
                Toast.makeText(this, R.string.not_special_character, Toast.LENGTH_SHORT).show();
                return true;
            }
        }

        return false;
    }

    // 获取图片回调重写
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 针对相机处理的Data可能为空
        Bitmap photo;
        String photoPath;
        Uri uri;
        // Both RESULT_OK and a result code of 1 are accepted; any other result, including a
        // cancel, skips straight to super.
        if (resultCode == Activity.RESULT_OK || resultCode == 1) {
            switch (requestCode) {
                // 从摄像头
                case cameraOption:
                    // Set before any picture has been read, so even a failed read here makes a
                    // later save rewrite the cover.
                    coverChanged = true;
                    // The system camera with an output Uri returns no data, so the picture is read
                    // from coverFilePath and only the preview and coverBitmap change.
                    if (data == null) {
                        coverBitmap = AppUtils.getInstance().decodeBitmap(coverFilePath);
                        // 针对相机
                        coverDrawable.reloadCover(coverFilePath);
                        coverDrawable.invalidateSelf();
                        bookMaskView.setImageDrawable(coverDrawable);
                    } else {
                        // Reached with data, as from ImageCaptureActivity. If handleImageUri
                        // returns false, the "data" bitmap and "name" path extras go to
                        // handleCoverResult.
                        if (!AppUtils.getInstance().handleImageUri(this, data.getData())) {
                            if (data != null) {
                                photo = data.getParcelableExtra("data");
                                photoPath = data.getStringExtra("name");
                                handleCoverResult(photo, photoPath);
                            }

                        }
                    }
                    break;

                // In cameraMode a picked picture only updates the preview and coverBitmap. In
                // galleryMode it completes book creation and closes the screen.
                case galleryOption:
                    // 从相册
                    AnalyticsTracker.getInstance(this).trackPressDIYUnderGraph();
                    if (data != null) {
                        uri = data.getData();
                        photoPath = AppUtils.getInstance().getImagePath(this, uri);
                        // An unresolved path stops here with a toast and leaves the cover as it
                        // was.
                        if (TextUtils.isEmpty(photoPath)) {
                            Toast.makeText(this, getString(R.string.resource_path_not_found), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        coverChanged = true;

                        // The preview loads the picked file directly; a scaled copy is decoded
                        // separately for saving.
                        coverDrawable.loadCover(photoPath);
                        coverDrawable.invalidateSelf();
                        bookMaskView.setImageDrawable(coverDrawable);
                        photo = AppUtils.getInstance().decodeScaledBitmap(photoPath);
                        // The composite is stored under a new timestamped name in the book's
                        // markers folder, not at the picked file's own location.
                        photoPath = bookDirPath + MXRConstant.MARKERS_NAME + File.separator
                                + String.valueOf(System.currentTimeMillis()) + ".jpg";

                        handleCoverResult(photo, photoPath);
                    }

                    break;
                default:
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // onBackPressed回调重写
    @Override
    public void onBackPressed() {
        // Always calls saveBookChanges, which does nothing in create mode, so backing out of
        // creation leaves bookSaved false and onDestroy removes the directory.
        saveBookChanges();
        super.onBackPressed();
    }

    // OnClick
    @Override
    public void onClick(View v) {
        // Clicks within 800 ms of the last accepted click are dropped. Dropped clicks do not move
        // lastClickTime; a tap at 500 ms is ignored, one at 900 ms is accepted.
        if (System.currentTimeMillis() - lastClickTime < 800) {
            return;
        }
        lastClickTime = System.currentTimeMillis();

        if (v == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.bookName_cover:
                AppUtils2.getInstance().showToast(this, getString(R.string.current_bookName_not_alter), 1000);
                break;
            case R.id.iv_screen_background:
            case R.id.btn_cancel:
                hideAvatarPanel();
                break;
            case R.id.btn_create_new_book:
                AnalyticsTracker.getInstance(this).trackCreatNewBook();
                showAvatarPanel();
                pickMode = galleryMode;
                cameraButton.setText(R.string.take_a_new_picture);
                galleryButton.setText(R.string.add_picture);
                break;
            case R.id.btn_delete_bookname:
                bookNameEdit.setText("");
                deleteBookNameButton.setVisibility(View.GONE);
                break;
            case R.id.btn_delete_author:
                authorNameEdit.setText("");
                deleteAuthorButton.setVisibility(View.GONE);
                break;
            case R.id.iv_book_mask:
                AppUtils2.getInstance().hideKeyboard(this);
                showAvatarPanel();
                pickMode = cameraMode;
                cameraButton.setText(R.string.camera);
                galleryButton.setText(R.string.album);
                break;
            case R.id.tv_shengming:
                openAgreement(this, URLS.AGREEMENT_WEBSITE);
                break;
            case R.id.btn_camera_get:
                hideAvatarPanel();
                // The button's meaning depends on which control opened the panel. The cover
                // preview opens the system camera, and the create button opens
                // ImageCaptureActivity. If pickMode is still 0, nothing starts.
                switch (pickMode) {
                    case cameraMode:
                        try {
                            // 指定拍照文件路径和文件名 从摄像头
                            Intent captureIntent = new Intent("android.media.action.IMAGE_CAPTURE");
                            // "output" is MediaStore.EXTRA_OUTPUT; the camera writes the full
                            // picture to coverFilePath and returns no data.
                            captureIntent.putExtra("output", coverUri);
                            startActivityForResult(captureIntent, cameraOption);
                        } catch (ActivityNotFoundException e) {
                            Log.e("DreamBook", "IMAGE_CAPTURE ActivityNotFoundException error");
                        }
                        break;
                    case galleryMode:
                        Intent intent = new Intent();
                        intent.setClass(this, ImageCaptureActivity.class);
                        intent.putExtra("path", bookDirPath + MXRConstant.MARKERS_NAME
                                + File.separator);
                        // Request code 1 equals cameraOption, so the result is handled in that
                        // branch.
                        startActivityForResult(intent, 1);
                        break;

                    default:
                        break;
                }

                break;
            case R.id.btn_gallery_get:
                hideAvatarPanel();
                // Opens the picker whatever pickMode is; pickMode is applied later in
                // handleCoverResult.
                try {
                    // 从相册
                    Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
                    pickIntent.setType("image/*");
                    startActivityForResult(pickIntent, galleryOption);
                } catch (ActivityNotFoundException ae) {
                    Log.e("DreamBook", "Intent.ACTION_GET_CONTENT ActivityNotFoundException error");
                }

                break;
            default:
                break;
        }
    }

    // 重写方法, 设置数据

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diy_book_layout);
        // initData builds all views, listeners and the mode-specific state.
        initData();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops a pending message 3 so no reply lands after the screen is gone.
        if (messageHandler != null) {
            messageHandler.removeCallbacksAndMessages(null);
        }
        // A new book abandoned before handleCoverResult has run loses its whole directory; edit
        // mode never deletes.
        if (!bookSaved) {
            FileUtils.deleteDirectory(bookDirPath);
        }

    }

    @Override
    protected void onPause() {
        // Reports pause and resume to the MobclickAgent analytics session.
        MobclickAgent.onPause(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        MobclickAgent.onResume(this);
        super.onResume();
    }

}
