/*
 * Collects a locally made picture book's upload details (name, author, description, cover, preview
 * page, tags), shows a live cover preview and the coin cost, then charges coins and hands the book
 * to the upload queue. onCreate runs a fixed sequence: check login, read the Book from the intent,
 * bind views, load the saved config.json from the book directory, ask the server for price,
 * existence flag and tag choices, then fill the form. Server results for balance and tags come
 * back through MessageHandler as messages 3 and 8. Uploading runs confirmUploadNetwork, then
 * doUpload, then submitUpload: validation, then two config files and two image files are written,
 * then the coin charge is posted. On success the book goes to BookUploadManager and the screen
 * closes.
 */
package com.syviria.dreambook.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.R;
import com.syviria.dreambook.adapter.TagAdapter;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.DIYBookInfo;
import com.syviria.dreambook.model.TagItem;
import com.syviria.dreambook.model.User;
import com.syviria.dreambook.util.AnalyticsTracker;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.BookJsonBuilder;
import com.syviria.dreambook.util.DialogHelper;
import com.syviria.dreambook.util.FileUtils;
import com.syviria.dreambook.util.LogUtil;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.ResponseDecoder;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.account.UserCoinStore;
import com.syviria.dreambook.util.account.UserDeviceStore;
import com.syviria.dreambook.util.network.DataServiceFacade;
import com.syviria.dreambook.util.network.MxrJsonRequest;
import com.syviria.dreambook.util.network.PurchaseHistoryUploader;
import com.syviria.dreambook.util.network.ResponseChecker;
import com.syviria.dreambook.util.request.DownloadCacheManager;
import com.syviria.dreambook.util.upload.BookUploadManager;
import com.syviria.dreambook.util.upload.JysUploadStore;
import com.syviria.dreambook.view.dialog.WebsiteViewDialog;
import com.syviria.dreambook.view.widget.BookItemDrawable;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for every view wired in initViews and as the item listener for the
 * tag grid, so both dispatch methods live here.
 */
public class DIYUploadActivity extends ToolbarActivity implements OnClickListener, OnItemClickListener {

	// 上传界面基本信息
	private TextView needCoinText;
	private EditText bookNameEdit;// 书名
	private EditText authorNameEdit;//作者名
	private ImageView coverImageView;
	private TextView changeCoverText;
	private ImageView tryPageImageView;
	private TextView tryCoverText;
	private EditText briefEdit;// 简介
	private TextView textLengthText;
	private Button uploadButton;
	private TextView protocolText;
	private Button deleteBookNameButton;
	private Button deleteAuthorButton;

	// 标签名
	private GridView tagGrid;
	private TagAdapter gridAdapter;
	private ArrayList<TagItem> tagList;
	/**
	 * Tags the user has chosen. Message 8 seeds it from saved ids and onItemClick toggles it. Its
	 * ids become the tag array in both config files, and submitUpload refuses an empty list.
	 */
	private ArrayList<TagItem> selectedTagList;

	private ImageView screenBackground;// 弹出面板背景遮罩
	private View avatarLayout;
	private Button cameraButton;
	private Button galleryButton;
	private Button cancelButton;// 拍照更换头像 页面
	private TextView pageNumberText;// 试读第一页的页数
	private TextView inputBookNameText;// 输入配置标签
	private View bookNameCoverView;// 遮挡bookName文本框
	private TextView estimateText;// 书籍预估大小
	private TextView completeInfoText;// 完善或修改书籍信息

	private Book book;// 上传的绘本
	/**
	 * Absolute cover path. loadBookFiles adds the external storage and "DreamBook" prefix when it
	 * is missing, and saveBookConfig strips that prefix again before storing.
	 */
	private String coverPath;// 封面绝对地址
	private DIYBookInfo bookInfo;
	/**
	 * Prefix for MARKER_CONFIG_PATH and MARKERS_NAME, so every config and cover path for this book
	 * is built from it.
	 */
	private String bookDirectory;// App/GUID/
	// 自定义封面绘制
	private BookItemDrawable coverDrawable;
	/**
	 * Set by createCoverFilePath when the camera or gallery flow starts. Result case 4 reads it,
	 * so the camera result depends on the value set when that intent was built.
	 */
	private String newCoverPath;// 拍摄封面路径

	private int userId;// 用户ID
	private String userNickname;
	private int bookPrice;// 书籍价格
	/**
	 * Starts from the locally stored count and is replaced by the server value whenever
	 * showNetworkErrorIfOffline gets a response.
	 */
	private int coinBalance;// 钱包余额
	/**
	 * Comes from the server's bookIsExists. A value of 1 locks the name field in message 8 and
	 * changes how a preview change is saved in result case 6.
	 */
	private int bookExists;// 书籍是否存在 0:未存在 1:存在

	// 书籍配置信息
	private final int maxBookNameLength = 8;
	private final int maxAuthorNameLength = 4;
	private final int maxBriefLength = 300;
	/**
	 * The last accepted text of each field, captured in beforeTextChanged. The watchers roll back
	 * to it when an edit breaks a limit.
	 */
	private String bookNameText = "";
	private String authorNameText = "";
	private String briefText = "";
	/**
	 * Pixel dimension passed to roundCorners for the preview-page thumbnail.
	 */
	private int thumbnailSize = 0;
	/**
	 * Set around programmatic setText calls so the before and after callbacks don't overwrite the
	 * saved rollback text with the text being restored.
	 */
	private boolean suppressTextWatch = false;
	private boolean isAlterPreview;// 是否修改试读页

	private String previewPagePath;// 书籍试读首页
	private double previewFileSize;// 试看文件大小
	private double coverFileSize;// 图书封面大小
	/**
	 * Page number shown to the user. The next field is the page index, which names the preview
	 * file in writeUploadFiles. Both are kept as strings from config or from result case 6.
	 */
	private String selectedPageNumber;// 被选中试看页面序号
	private String selectedPageIndex;// 被选中试看页面index
	private double localBookSize;// 本地绘本大小

	/**
	 * Time of the last click onClick accepted, used for its 800 ms debounce.
	 */
	private long lastClickTime = 0;
	private Handler messageHandler = new MessageHandler(this);

	/**
	 * Holds the activity weakly so a queued message does not keep a finished activity alive.
	 * Messages that arrive after the activity is collected are dropped. onDestroy also clears the
	 * queue.
	 */
	private static class MessageHandler extends Handler {

		private final WeakReference<DIYUploadActivity> activity;

		public MessageHandler(DIYUploadActivity activity) {
			this.activity = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message message) {
			if (activity.get() == null || message == null) {
				return;
			}
			activity.get().handleUiMessage(message);
		}
	}


	/**
	 * 打开网页对话框
	 *
	 * @param context
	 * @param url
	 * @param title
	 */
	private void openWebsiteDialog(Context context, String url, String title) {
		if (!TextUtils.isEmpty(url)) {
			new WebsiteViewDialog(context, url, title).show();
		}
	}

	private void initViews() {
		// Toolbar back saves the Book row and the marker config exactly like onBackPressed before
		// closing.
		toolbar.setNavigationOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				saveBookInfo();
				saveBookConfig();
				finish();
			}
		});

		needCoinText = (TextView) findViewById(R.id.tv_need_coin);// 书籍价格，余额
		bookNameEdit = (EditText) findViewById(R.id.et_myBook_name);// 书籍名称
		authorNameEdit = (EditText) findViewById(R.id.et_author_name);
		coverImageView = (ImageView) findViewById(R.id.iv_book_cover);// 书籍封面
		changeCoverText = (TextView) findViewById(R.id.btn_change_cover);// 修改封面
		tryPageImageView = (ImageView) findViewById(R.id.iv_book_try);// 试读页面
		tryCoverText = (TextView) findViewById(R.id.btn_try_cover);// 修改试读封面
		briefEdit = (EditText) findViewById(R.id.et_book_brief);// 书籍简介
		textLengthText = (TextView) findViewById(R.id.tv_text_length);// 字数显示
		uploadButton = (Button) findViewById(R.id.btn_upload); // 上传按钮
		protocolText = (TextView) findViewById(R.id.tv_upload_protocol);
		deleteBookNameButton = (Button) findViewById(R.id.btn_delete_bookname);
		deleteAuthorButton = (Button) findViewById(R.id.btn_delete_author);

		tagGrid = (GridView) findViewById(R.id.gv_book_tag);// 用户标签
		screenBackground = (ImageView) findViewById(R.id.iv_screen_background);// 背景遮罩
		avatarLayout = findViewById(R.id.ll_parent_avatar);// 头像选择
		cameraButton = (Button) findViewById(R.id.btn_camera_get);// 打开相机
		galleryButton = (Button) findViewById(R.id.btn_gallery_get);// 打开相册
		cancelButton = (Button) findViewById(R.id.btn_cancel);// 取消

		pageNumberText = (TextView) findViewById(R.id.page_number);
		inputBookNameText = (TextView) findViewById(R.id.tv_input_bookName);
		bookNameCoverView = findViewById(R.id.bookName_cover);//遮挡bookName文本框
		estimateText = (TextView) findViewById(R.id.tv_estimate);

		// Kept local because it is only underlined and given a click listener here.
		TextView paidStandard = (TextView) findViewById(R.id.tv_paid_standard);
		// 添加下划线
		paidStandard.getPaint().setUnderlineText(true);
		completeInfoText = (TextView) findViewById(R.id.tv_complete_bookInfo);

		tagGrid.setOnItemClickListener(this);

		coverImageView.setOnClickListener(this);//绘本封面
		deleteBookNameButton.setOnClickListener(this);//删除图书名称
		deleteAuthorButton.setOnClickListener(this);
		changeCoverText.setOnClickListener(this);
		tryCoverText.setOnClickListener(this);
		uploadButton.setOnClickListener(this);
		tryPageImageView.setOnClickListener(this);
		screenBackground.setOnClickListener(this);
		cameraButton.setOnClickListener(this);
		galleryButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		protocolText.setOnClickListener(this);
		bookNameCoverView.setOnClickListener(this);
		paidStandard.setOnClickListener(this);
	}

	/**
	 * 处理UI相关Handler消息
	 *
	 * @param msg
	 */
	private void handleUiMessage(Message msg) {
		// Message 3 means the server balance arrived. Message 8 means the server tag list arrived
		// and the price and existence flag are set.
		if (msg == null) {
			return;
		}

		switch (msg.what) {
		case 3:
			// A zero balance is not written to the store, but the hint still refreshes with it.
			if (coinBalance != 0) {
				UserCoinStore.getInstance().updateHotPointCount(this,
						coinBalance, String.valueOf(userId));
			}
			updateCoinHint();
			break;
		case 8:
			updateCoinHint();
			// Saved tag ids become TagItems with an empty name and selected flag 1. onItemClick
			// removes entries by id, so deselecting that tag later still removes them.
			for (int i = 0; i < bookInfo.getBookTagList().length; i++) {
				selectedTagList.add(new TagItem(bookInfo.getBookTagList()[i],
						"", 1));
			}

			// The adapter is built on the first tag message and only refreshed after that.
			if (gridAdapter == null) {
				gridAdapter = new TagAdapter(this, tagList, selectedTagList);
				tagGrid.setAdapter(gridAdapter);
			} else {
				gridAdapter.notifyDataSetChanged();
			}

			// For a book already on the server the name is locked. bookNameCoverView becomes
			// visible over the field so a tap explains why instead of focusing it.
			if (bookExists == 1) {// 更新书籍
				bookNameEdit.setEnabled(false);
				bookNameCoverView.setVisibility(View.VISIBLE);
				bookNameEdit.setTextColor(Color.GRAY);
				deleteBookNameButton.setVisibility(View.GONE);
				inputBookNameText.setTextColor(Color.GRAY);
				// This local shadows the field of the same name, hence the this. prefix on the
				// next two lines.
				String needCoinText = getString(R.string.book_upload_title,
						coinBalance, bookPrice);
				this.needCoinText.setText(needCoinText);
				this.needCoinText.setEnabled(false);
				completeInfoText.setText(getString(R.string.update_book_info));
			}
			break;
		}

	}

	// 信息提示对话框
	private void showInfoDialog(String showInfo) {
		// Single-button dialog that cannot be cancelled by tapping outside, so the user has to
		// acknowledge the message.
		DialogHelper.defaultDialog(DIYUploadActivity.this)
				.getBuilder()
				.cancelable(false)
				.positiveText(getResources().getString(R.string.i_see))
				.onPositive(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(com.afollestad.materialdialogs.MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
						dialog.dismiss();
					}
				})
				.content(showInfo)
				.show();
	}

	/*
	 * UserPicture 目录下的相对路径
	 */
	private String buildUserPicturePath(String fileName) {
		// Relative path inside the UserPicture folder. For example, "bookCover.png" gives
		// "/UserPicture/bookCover.png" with a "/" separator. writeUploadFiles stores these
		// relative paths in the upload config.
		StringBuffer path = new StringBuffer();
		path.append(File.separator).append("UserPicture").append(File.separator)
				.append(fileName);
		return String.valueOf(path);
	}

	/**
	 * 初始化用户、余额与封面绘制等数据
	 */
	private void initData() {
		// Must run after initViews, because styleProtocolText reads protocolText, and after
		// loadBookFromIntent, because book's GUID is needed for the directories.
		userId = DatabaseHelper.getInstance(this).getLoginUserId();
		thumbnailSize = getResources().getDimensionPixelSize(
				R.dimen.login_register_5);
		selectedTagList = new ArrayList<TagItem>();
		styleProtocolText();
		bookInfo = new DIYBookInfo();
		FileUtils.createDirectory(AppUtils.getInstance().getUserPicturePath(
				book.getGUID()));
		bookDirectory = AppUtils.getInstance().getAppPath(book.getGUID());
		coverDrawable = new BookItemDrawable(this, 102f, 142f);
		coverDrawable.loadCover(null);

		// The local count is shown until the server answers. The request is only made for a
		// logged-in user.
		coinBalance = UserCoinStore.getInstance().getLoginHotPointCount(this);
		if (AppUtils2.getInstance().isLoggedIn(this)) {
			showNetworkErrorIfOffline();
		}
		// Starts empty. The server response fills it, and the upload button treats an empty list
		// as "book info not loaded yet".
		tagList = new ArrayList<TagItem>();

	}

	private void loadBookFiles() {
		// If config.json is absent, bookInfo stays the fresh DIYBookInfo created in initData.
		File configJson = new File(bookDirectory + MXRConstant.MARKER_CONFIG_PATH);

		if (null != configJson && configJson.exists()) {
			bookInfo = BookJsonBuilder.getInstance().readBookInfo(bookDirectory + MXRConstant.MARKER_CONFIG_PATH, bookDirectory);
		}

		coverPath = bookInfo.getBookCover();

		// The saved cover may be relative. For example, "/Covers/a.jpg" becomes external storage +
		// "/DreamBook/Covers/a.jpg".
		if (!coverPath.contains("DreamBook")) {
			coverPath = Environment.getExternalStorageDirectory()
					+ File.separator + "DreamBook" + coverPath;
		}

		// Only the first stored preview page is used.
		previewPagePath = bookInfo.getBookPreviewPage()[0];

		// These three sizes feed the MB estimate in fillBookInfo and the size segment of the
		// server request URL.
		localBookSize = FileUtils.getFileSize(new File(
				MXRConstant.APP_ROOT_PATH + book.getGUID()));
		coverFileSize = FileUtils.getFileSize(new File(coverPath));
		previewFileSize = FileUtils.getFileSize(new File(previewPagePath));
	}


	/**
	 * Fills the form from bookInfo, truncating to the same limits the watchers enforce. For
	 * example, the name "ABCDEFGHIJ" becomes "ABCDEFGH". The alphanumeric author "Alexander"
	 * becomes "Alexand" (7 characters), while a non-alphanumeric author keeps 4 characters.
	 */
	private void fillBookInfo() {

		// 书籍名称
		if (bookInfo.getBookName().length() > maxBookNameLength) {
			coverDrawable.setBookName(bookInfo.getBookName().substring(0,
					maxBookNameLength));
			bookNameEdit.setText(bookInfo.getBookName().substring(0, maxBookNameLength));

		} else {
			coverDrawable.setBookName(bookInfo.getBookName());
			bookNameEdit.setText(bookInfo.getBookName());

		}
		bookNameEdit.setSelection(bookNameEdit.length());//将光标移至文字末尾

		// 作者名
		if (!AppUtils2.getInstance().isAlphanumeric(bookInfo.getBookCreatorName())) {
			if (bookInfo.getBookCreatorName().length() > maxAuthorNameLength) {
				coverDrawable.setAuthorName(bookInfo.getBookCreatorName().substring(0, maxAuthorNameLength));
				authorNameEdit.setText(bookInfo.getBookCreatorName().substring(0, maxAuthorNameLength));
			} else {
				coverDrawable.setAuthorName(bookInfo.getBookCreatorName());
				authorNameEdit.setText(bookInfo.getBookCreatorName());
			}
		} else {
			if (bookInfo.getBookCreatorName().length() > maxAuthorNameLength * 2 - 1) {
				coverDrawable.setAuthorName(bookInfo.getBookCreatorName().substring(0, maxAuthorNameLength * 2 - 1));
				authorNameEdit.setText(bookInfo.getBookCreatorName().substring(0, maxAuthorNameLength * 2 - 1));
			} else {
				coverDrawable.setAuthorName(bookInfo.getBookCreatorName());
				authorNameEdit.setText(bookInfo.getBookCreatorName());
			}
		}

		authorNameEdit.setSelection(authorNameEdit.length());//将光标移至文字末尾

		//书籍封面图片
		coverDrawable.loadCover(coverPath);
		coverDrawable.invalidateSelf();
		coverImageView.setImageDrawable(coverDrawable);


		//试读首页
		selectedPageNumber = bookInfo.getSelectedIndex();
		// The displayed page number comes from the config's selected index. The index used for
		// file naming is read later into selectedPageIndex.
		pageNumberText.setText(getString(R.string.page_index, selectedPageNumber));
		Bitmap bitmap = AppUtils.getInstance().loadBitmapFromFile(previewPagePath);
		tryPageImageView.setImageBitmap(AppUtils.getInstance().roundCorners(bitmap, thumbnailSize));

		//简介
		String descText = bookInfo.getBookDesc();
		briefEdit.setText(descText);
		if (TextUtils.isEmpty(descText)) {
			textLengthText.setText("0/300");
		} else {
			if (descText.length() <= 300) {
				textLengthText.setText(descText.length() + "/300");
			} else {
				// A description over 300 characters shows the "beyond" label with its first six
				// characters coloured red instead of a count.
				textLengthText.setText(getResources().getString(R.string.beyond) + "/300");
				SpannableStringBuilder builder = new SpannableStringBuilder(textLengthText.getText().toString());
				ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.RED);
				builder.setSpan(colorSpan, 0, 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				textLengthText.setText(builder);
			}
		}

		selectedPageIndex = bookInfo.getSelectedPageIndex();
		
		//文件大小
		estimateText.setText(getString(R.string.book_estimate_size,
				String.format("%.1f", (localBookSize + coverFileSize / 2 + previewFileSize) / (1024 * 1024) * 0.98)));

		// Watchers are attached only after the setText calls above, so the initial fill neither
		// triggers rollbacks nor sets a result.
		bindTextWatchers();
	}

	private Bitmap getCoverBitmap() {
		return drawCoverBitmap();
	}

	/**
	 * Renders the cover from the current name, author and cover file without rounded corners, for
	 * saving as bookCover.png. It takes coverImageView's current size, so the view must already be
	 * laid out, because Bitmap.createBitmap rejects a zero width or height.
	 */
	private Bitmap drawCoverBitmap() {
		BookItemDrawable drawable = new BookItemDrawable(this, 102f, 142f);
		drawable.setBookName(bookNameEdit.getText().toString());
		drawable.setAuthorName(authorNameEdit.getText().toString());
		drawable.setRoundCorners(false);
		drawable.loadCover(coverPath);
		final int width = coverImageView.getWidth();
		final int height = coverImageView.getHeight();
		final int opacity = drawable.getOpacity();
		// A cover with transparency needs ARGB_8888 to keep alpha. An opaque one fits RGB_565 at
		// half the memory.
		final Bitmap bitmap = Bitmap.createBitmap(width, height, opacity != PixelFormat.OPAQUE ? Config.ARGB_8888
				: Config.RGB_565);
		final Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * 监听书名、作者名与简介的输入并限制长度
	 */
	private void bindTextWatchers() {
		bookNameEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				// Any rejected character restores the previous name. For example, typing "+" after
				// "Sun" rolls back to "Sun", because "+" is a math symbol, not punctuation.
				if (hasSpecialCharacter(s)) {
					// 如果有特殊字符，恢复到之前的内容
					suppressTextWatch = true;
					bookNameEdit.setText(bookNameText);
					bookNameEdit.setSelection(bookNameEdit.length());
					suppressTextWatch = false;
					bookNameEdit.invalidate();
				} else {
					// A name longer than 8 characters, such as a paste, is rolled back to the last
					// accepted text.
					if (s.length() > maxBookNameLength) {
						bookNameEdit.setText(bookNameText);
						bookNameEdit.setSelection(bookNameEdit.length());
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				if (suppressTextWatch) {
					return;
				}
				bookNameText = s.toString();
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (suppressTextWatch) {
					return;
				}
				// Only accepted names of 8 characters or fewer update the rollback text, the clear
				// button and the cover preview.
				if (s.length() <= maxBookNameLength) {
					bookNameText = s.toString();
					if (TextUtils.isEmpty(bookNameText)) {
						deleteBookNameButton.setVisibility(View.GONE);
					} else {
						deleteBookNameButton.setVisibility(View.VISIBLE);
					}
					coverDrawable.setBookName(bookNameText);
					coverDrawable.invalidateSelf();
					coverImageView.setImageDrawable(coverDrawable);

					// Result type 0 carries the current name, so the caller learns of a rename
					// even if no upload follows. doUpload later replaces it with type 1.
					Intent intent = new Intent();
					intent.putExtra("type", 0);
					intent.putExtra("bookName", bookNameEdit.getText().toString());
					setResult(RESULT_OK, intent);
				}
			}
		});

		authorNameEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				// The author limit depends on the whole current text. "Alexand" (7 alphanumeric
				// characters) is kept, "Alexande" is rolled back, and any mixed or non-Latin text
				// is limited to 4 characters.
				if (AppUtils2.getInstance().isAlphanumeric(s.toString())) {//纯字母数字
					if (s.length() > maxAuthorNameLength * 2 - 1) {
						authorNameEdit.setText(authorNameText);
						authorNameEdit.setSelection(authorNameEdit.length());
					}
				} else {
					if (s.length() > maxAuthorNameLength) {
						authorNameEdit.setText(authorNameText);
						authorNameEdit.setSelection(authorNameEdit.length());
					}
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				if (suppressTextWatch) {
					return;
				}
				authorNameText = s.toString();
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (suppressTextWatch) {
					return;
				}
				// An over-limit author returns early, so neither the rollback text nor the cover
				// preview takes it.
				if (!AppUtils2.getInstance().isAlphanumeric(s.toString())) {
					if (s.length() > maxAuthorNameLength) {
						return;
					} else {
						authorNameText = s.toString();
						if (!TextUtils.isEmpty(authorNameText)) {
							deleteAuthorButton.setVisibility(View.VISIBLE);
						} else {
							deleteAuthorButton.setVisibility(View.GONE);
						}
					}
				} else {
					if (s.length() > maxAuthorNameLength * 2 - 1) {
						return;
					} else {
						authorNameText = s.toString();
						if (!TextUtils.isEmpty(authorNameText)) {
							deleteAuthorButton.setVisibility(View.VISIBLE);
						} else {
							deleteAuthorButton.setVisibility(View.GONE);
						}
					}
				}

				coverDrawable.setAuthorName(authorNameText);
				coverDrawable.invalidateSelf();
				coverImageView.setImageDrawable(coverDrawable);

			}
		});

		briefEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				// One character over 300 is tolerated so afterTextChanged can show the red
				// "beyond" label. Anything longer, for example a paste taking 290 to 310, restores
				// the last accepted text.
				if (s.length() > maxBriefLength + 1 && !suppressTextWatch) {
					suppressTextWatch = true;
					briefEdit.setText(briefText);
					briefEdit.setSelection(briefEdit.length());
					suppressTextWatch = false;
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				if (suppressTextWatch) {
					return;
				}
				briefText = s.toString();
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Up to 300 characters shows "n/300". Exactly 301 shows the red "beyond" label and
				// does not update the rollback text.
				if (s.length() <= maxBriefLength) {
					briefText = s.toString();
					if (TextUtils.isEmpty(briefText)) {
						textLengthText.setText("0/300");
					} else {
						textLengthText.setText(briefText.length() + "/300");
					}
				} else if (s.length() == maxBriefLength + 1) {
					textLengthText.setText(getResources().getString(
							R.string.beyond)
							+ "/300");
					SpannableStringBuilder builder = new SpannableStringBuilder(
							textLengthText.getText().toString());
					ForegroundColorSpan colorSpan = new ForegroundColorSpan(
							Color.RED);
					builder.setSpan(colorSpan, 0, 6,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					textLengthText.setText(builder);
				}
			}
		});

	}

	/**
	 * For example, a balance of 50 and a price of 80 shows the need_coin text. Otherwise
	 * need_coin_1 is shown and the view is disabled, since no top-up is needed.
	 */
	private void updateCoinHint() {
		String needCoin;
		if (bookPrice > coinBalance) {
			needCoin = getString(R.string.need_coin, coinBalance, bookPrice);
			needCoinText.setText(needCoin);
		} else {
			needCoin = getString(R.string.need_coin_1, coinBalance, bookPrice);
			needCoinText.setText(needCoin);
			needCoinText.setEnabled(false);
		}
	}


	/**
	 * 协议文字着色
	 */
	private void styleProtocolText() {
		// Colours the protocol text's full length with the agreement colour.
		SpannableString sp = new SpannableString(protocolText.getText()
				.toString());// 先给SpannableString赋值
		sp.setSpan(
				new ForegroundColorSpan(getResources().getColor(
						R.color.agreement_text_color)), 0, protocolText
						.getText().toString().length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		protocolText.setText(sp);
	}

	/**
	 * Seeds the name and author rollback text from the passed Book, so the first rejected edit has
	 * something to restore.
	 */
	private void loadBookFromIntent() {
		if (!readBookFromIntent()) {
			return;
		}

		bookNameText = book.getBookName();
		authorNameText = book.getBookAuthor();
	}


	/**
	 * A missing "book_data" extra finishes the activity and returns false. onCreate then checks
	 * book and stops.
	 */
	private boolean readBookFromIntent() {
		Intent intent = getIntent();
		book = (Book) intent.getSerializableExtra("book_data");
		if (book == null) {
			finish();
			return false;
		}
		return true;
	}

	private void ensureLoggedIn() {
		// Shows the dialog only when no user or user id 0 is stored. Confirm opens login for
		// request 2, and cancel closes this screen. The call returns at once, so onCreate keeps
		// setting up behind the dialog.
		User user = DatabaseHelper.getInstance(this).getLoginUser();
		if (user == null || user.getUserID() == 0) {
			final com.afollestad.materialdialogs.MaterialDialog dialog = DialogHelper.defaultDialog(this);
			dialog.setCancelable(false);
			dialog.setContent(R.string.upload_after_login);
			dialog.setActionButton(com.afollestad.materialdialogs.DialogAction.POSITIVE,
					getResources().getText(R.string.confirm_message));
			dialog.getActionButton(com.afollestad.materialdialogs.DialogAction.POSITIVE)
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(DIYUploadActivity.this,
									LoginNewActivity.class);
							intent.putExtra("type", 1);
							startActivityForResult(intent, 2);
							overridePendingTransition(R.anim.anim_login_up, 0);
							dialog.dismiss();
						}
					});
			dialog.setActionButton(com.afollestad.materialdialogs.DialogAction.NEGATIVE,
					getResources().getText(R.string.cancel_message));
			dialog.getActionButton(com.afollestad.materialdialogs.DialogAction.NEGATIVE)
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							finish();
							dialog.dismiss();
						}
					});
			dialog.show();
		}
	}

	private void requestBookInfo() {
		// Does nothing offline. The upload button calls this again when tagList is still empty.
		if (AppUtils2.getInstance().hasNetwork(this)) {
			// The same sum as the on-screen estimate, truncated to a long. It forms the last URL
			// segment, as in GET_DIY_BASE_INFO/guid/11534336.
			long size = (long) (localBookSize + coverFileSize / 2 + previewFileSize);
			Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject jsonObject) {
					if (ResponseChecker.checkError(jsonObject)) {
						return;
					}
					// The Body field is decoded by ResponseDecoder before it is parsed as JSON. A
					// parse failure is only printed and leaves the price and tags unchanged.
					String body = ResponseDecoder.decode(jsonObject.optString("Body"));
					try {
						JSONObject jsonObj = new JSONObject(body);
						bookPrice = jsonObj.optInt("bookPrice", 0);
						bookExists = jsonObj.optInt("bookIsExists", 0);
						JSONArray bookTagList = jsonObj.optJSONArray("bookTagList");
						if (bookTagList != null) {
							for (int i = 0; i < bookTagList.length(); i++) {
								JSONObject objTag = bookTagList.optJSONObject(i);
								TagItem tag = new TagItem();
								tag.setId(objTag.optInt("tagID"));
								tag.setName(objTag.optString("tagName"));
								// Tags are appended, not replaced. Message 8 is only sent when the
								// response carries a tag list.
								tagList.add(tag);
							}
							messageHandler.sendEmptyMessage(8);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			};

			Response.ErrorListener errorListener = new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					// Errors are only logged, leaving the price at its previous value and tagList
					// empty.
					LogUtil.logDebug(error.getMessage());

				}
			};

			MxrJsonRequest stringRequest = new MxrJsonRequest(Request.Method.GET,
					URLS.GET_DIY_BASE_INFO + "/" + book.getGUID() + "/" + size,
					null, listener, errorListener);
			RequestQueueManager.getInstance().add(stringRequest);
		}
	}

	private void showNetworkErrorIfOffline() {
		// Offline shows a toast and keeps the local balance.
		NetworkInfo info = DataServiceFacade.getInstance().findConnectedNetwork(this);
		if (info == null) {
			AppUtils2.getInstance().showCustomToast(this,
					getString(R.string.network_error), Toast.LENGTH_SHORT);
		} else {
			// Online, the balance is the server's: case 3 keeps it on this device and shows it.
			DataServiceFacade.getInstance().reportPurchaseEmpty(new PurchaseHistoryUploader.PurchaseMarker() {
				@Override
				public void onCoinLoaded(int coinNum) {
					coinBalance = coinNum;
					messageHandler.sendEmptyMessage(3);
				}

				// A failed balance query is ignored, so the locally stored balance stays in use.
				@Override
				public void onFailure(String msg) {
				}
			}, String.valueOf(userId), UserDeviceStore.getInstance().getDeviceId(this, String.valueOf(userId)));
		}
	}

	private void showPickerPanel() {
		// Shows the camera and gallery panel over a dimming background. Tapping that background or
		// the cancel button goes through hidePickerPanel.
		avatarLayout.setVisibility(View.VISIBLE);
		screenBackground.setVisibility(View.VISIBLE);
		avatarLayout.startAnimation(AnimationUtils.loadAnimation(this,
				R.anim.push_bottom_in));
	}

	private void hidePickerPanel() {
		avatarLayout.clearAnimation();
		avatarLayout.setVisibility(View.GONE);
		screenBackground.setVisibility(View.GONE);
	}

	/**
	 * Checks, in order, name, author, description and at least one tag, each with its own toast.
	 * It then checks the stored book record: a download percent under 100 blocks the upload with a
	 * dialog.
	 */
	private void submitUpload() {
		// 判断输入书籍信息是否为空
		if (TextUtils.isEmpty(bookNameEdit.getText().toString())) {
			AppUtils2.getInstance().showToast(this,
					getString(R.string.book_no_empty));
			return;
		}

		if (TextUtils.isEmpty(authorNameEdit.getText().toString())) {
			AppUtils2.getInstance().showToast(this,
					getString(R.string.authorName_no_empty));
			return;
		}

		if (TextUtils.isEmpty(briefEdit.getText().toString())) {
			AppUtils2.getInstance().showToast(this,
					getString(R.string.bookBrief_no_empty));
			return;
		}

		if (selectedTagList.size() == 0) {
			AppUtils2.getInstance().showToast(this,
					getString(R.string.tag_no_empty));
			return;
		}
		Book bookExisted = DatabaseHelper.getInstance(this).getBookByGuid(book.getGUID());
		if (bookExisted.getDownloadPercent() < 100) {
			showInfoDialog(getString(R.string.book_isUploading));
			return;
		}

		// 保存书籍选取试读首页
		AppUtils.getInstance().saveAlterPreviewPage(this, false);
		saveBookConfig();
		writeUploadFiles();
		postUploadCoin();
	}

	// 新的封面路径
	private String createCoverFilePath() {
		// A millisecond timestamp names each new cover, such as <markers dir>/<millis>.jpg, so a
		// new picture never reuses the old cover's file name. The old file is deleted separately
		// in onActivityResult.
		newCoverPath = bookDirectory + MXRConstant.MARKERS_NAME + File.separator
				+ System.currentTimeMillis() + ".jpg";

		return newCoverPath;
	}

	// 显示上传网络提示
	private void confirmUploadNetwork() {
		// Checks in order: offline shows a toast; a balance below the price stops with a toast
		// (for example, 30 against 50); a mobile connection asks for confirmation; Wi-Fi uploads
		// at once.
		NetworkInfo info = DataServiceFacade.getInstance().findConnectedNetwork(this);

		if (info == null) {
			AppUtils2.getInstance().showToast(this,
					getString(R.string.network_error));
			return;
		}

		// 判断当前钱包余额是否足够
		if (coinBalance < bookPrice) {
			AppUtils2.getInstance().showCustomToast(this,
					getString(R.string.money_no_enough), Toast.LENGTH_SHORT);
			return;
		}

		if (info.getType() != ConnectivityManager.TYPE_WIFI) {
			final com.afollestad.materialdialogs.MaterialDialog dialog = DialogHelper.defaultDialog(this);
			dialog.setCancelable(false);
			dialog.setContent(R.string.current_3g);
			dialog.setActionButton(com.afollestad.materialdialogs.DialogAction.POSITIVE,
					getResources().getText(R.string.upload_continue));
			dialog.getActionButton(com.afollestad.materialdialogs.DialogAction.POSITIVE)
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							doUpload();
							dialog.dismiss();
						}
					});
			dialog.setActionButton(com.afollestad.materialdialogs.DialogAction.NEGATIVE,
					getResources().getText(R.string.upload_cancel));
			dialog.getActionButton(com.afollestad.materialdialogs.DialogAction.NEGATIVE)
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
			dialog.show();
		} else {
			doUpload();
		}
	}

	//上传书籍
	private void doUpload() {
		// 保存基本的书籍信息
		saveBookInfo();
		Intent intent = new Intent();
		intent.putExtra("type", 1);
		setResult(RESULT_OK, intent);

		submitUpload();
	}


	private void postUploadCoin() {
		// Disabled so repeated taps cannot post the coin charge twice. It is enabled again
		// whenever the charge does not go through.
		uploadButton.setEnabled(false);
		AnalyticsTracker.getInstance(this).trackUploadDiyBook();
		// 网络检测
		NetworkInfo info = DataServiceFacade.getInstance().findConnectedNetwork(this);
		if (info == null) {
			AppUtils2.getInstance().showCustomToast(this,
					getString(R.string.network_error), Toast.LENGTH_LONG);
			uploadButton.setEnabled(true);
			return;
		}

		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject jsonObject) {
				if (ResponseChecker.checkError(jsonObject)) {
					uploadButton.setEnabled(true);
					return;
				}
				// On success the cached UPLOAD_FILE entry for this GUID is cleared, the book is
				// queued with BookUploadManager, and JysUploadStore marks it as uploading. The
				// screen then closes.
				DownloadCacheManager.getInstance()
						.clearCache(book.getGUID(), URLS.UPLOAD_FILE);
				BookUploadManager.getInstance().addBook(book);
				JysUploadStore.getInstance().setUploadingBook(book.getGUID());
				finish();
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				AppUtils2.getInstance().showCustomToast(DIYUploadActivity.this,
						getString(R.string.network_poor), Toast.LENGTH_LONG);
				uploadButton.setEnabled(true);
				LogUtil.logDebug("error");
			}
		};

		Request<JSONObject> stringRequest = new MxrJsonRequest(
				Request.Method.POST, URLS.DIY_UPLOAD_COIN, null, listener,
				errorListener) {
			@Override
			public byte[] getBody() {
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("userID", userId);
				params.put("usedCoinNum", bookPrice);
				params.put("bookGUID", book.getGUID());

				return encodeBody(params);
			}
		};

		RequestQueueManager.getInstance().add(stringRequest);
	}

	/**
	 * Writes the form into the marker config. It is also called on back, so unsaved edits survive
	 * leaving the screen.
	 */
	private void saveBookConfig() {
		String[] previewPages = new String[]{String.valueOf(previewPagePath)};
		int[] tagArray = new int[selectedTagList.size()];
		for (int nIndex = 0; nIndex < selectedTagList.size(); nIndex++) {
			tagArray[nIndex] = selectedTagList.get(nIndex).getId();
		}

		bookInfo.setBookCreator(userId);
		bookInfo.setBookName(bookNameEdit.getText().toString());
		bookInfo.setBookCreatorName(authorNameEdit.getText().toString());
		bookInfo.setBookDesc(briefEdit.getText().toString());

		// Strips everything up to and including "DreamBook" (9 characters). For example,
		// ".../DreamBook/x/cover.jpg" is stored as "/x/cover.jpg", the reverse of loadBookFiles.
		if (coverPath.contains("DreamBook")) {
			bookInfo.setBookCover(coverPath.substring(
					coverPath.indexOf("DreamBook") + 9, coverPath.length()));
		} else {
			bookInfo.setBookCover(coverPath);
		}

		// The preview page is stored only when the alter-preview flag is set. Otherwise the list
		// is stored as null.
		if (AppUtils.getInstance().isAlterPreviewPage(this)) {
			bookInfo.setBookPreviewPage(previewPages);
		} else {
			bookInfo.setBookPreviewPage(null);
		}

		bookInfo.setBookTagList(tagArray);

		bookInfo.setSelectedIndex(selectedPageNumber);
		bookInfo.setSelectedPageIndex(selectedPageIndex);

		BookJsonBuilder.getInstance().saveBookInfo(
				bookDirectory + MXRConstant.MARKER_CONFIG_PATH, book.getGUID(),
				bookInfo);
	}

	/**
	 * 形成待上传文件：封面与试读首页
	 */
	private void writeUploadFiles() {
		// A null or non-numeric index falls back to 0, because Integer.parseInt throws
		// NumberFormatException on both. For example, "3" names the preview file "3.png".
		int pageIndex;
		try {
			pageIndex = Integer.parseInt(selectedPageIndex);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			pageIndex = 0;
		}
		String previewPageName = pageIndex + ".png";
		String dirPath = AppUtils.getInstance().getUserPicturePath(book.getGUID());
		// The UserPicture folder is cleared before the two upload images are written into it.
		FileUtils.clearDirectory(dirPath);
		// The cover is re-rendered from the current fields rather than copied, so the saved image
		// carries the typed name and author.
		AppUtils.getInstance().saveBitmapWithQuality(dirPath + "bookCover.png",
				getCoverBitmap(), 100);
		AppUtils.getInstance().saveBitmapWithQuality(dirPath + previewPageName,
				BitmapFactory.decodeFile(previewPagePath), 100);

		String cover = buildUserPicturePath("bookCover.png");
		String[] previewPages = {String.valueOf(buildUserPicturePath(previewPageName))};

		int[] tagArray = new int[selectedTagList.size()];
		for (int nIndex = 0; nIndex < selectedTagList.size(); nIndex++) {
			tagArray[nIndex] = selectedTagList.get(nIndex).getId();
		}

		bookInfo.setBookCreator(userId);
		bookInfo.setBookName(bookNameEdit.getText().toString());
		bookInfo.setBookCreatorName(authorNameEdit.getText().toString());
		bookInfo.setBookDesc(briefEdit.getText().toString());
		bookInfo.setBookCover(String.valueOf(cover));
		bookInfo.setBookPreviewPage(previewPages);
		bookInfo.setBookTagList(tagArray);
		// This upload config goes to APP_ROOT_PATH/guid/config.json, and its cover and preview
		// paths are relative to that book folder.
		BookJsonBuilder.getInstance().saveDIYInfo(
				MXRConstant.APP_ROOT_PATH + book.getGUID()
						+ File.separator + "config.json", bookInfo);
	}

	// 保存上传绘本基本信息
	private void saveBookInfo() {
		// 保存书籍名称
		book.setBookName(bookNameEdit.getText().toString());
		// 保存封面路径
		book.setCoverImagePath(coverPath);
		book.setBookAuthor(authorNameEdit.getText().toString());
		book.setCreaterUserID(String.valueOf(DatabaseHelper.getInstance(this).getLoginUserId()));
		DatabaseHelper.getInstance(this).saveBookRecord(book);

	}

	/**
	 * 判断是否含有特殊字符，有则提示
	 *
	 * @param editable
	 * @return
	 */
	public boolean hasSpecialCharacter(CharSequence editable) {
		// Checks one character at a time and accepts ASCII letters, digits, CJK characters U+4E00
		// to U+9FA5, Unicode punctuation and curly quotes. Empty input counts as clean. Each half
		// of a surrogate pair, such as an emoji, fails on its own.
		if (TextUtils.isEmpty(editable)) {
			return false;
		}

		for (int nIndex = 0; nIndex < editable.length(); ) {
			if (!Pattern.matches(
					"^[A-Za-z\\d\\u4E00-\\u9FA5\\p{P}‘’“”]+$",
					editable.subSequence(nIndex, ++nIndex))) {
				Toast.makeText(this, R.string.special_character,
						Toast.LENGTH_SHORT).show();
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RESULT_FIRST_USER is handled like RESULT_OK. A cancelled result re-runs ensureLoggedIn,
		// which only shows a dialog when no user is logged in.
		if (resultCode == RESULT_OK || resultCode == Activity.RESULT_FIRST_USER) {
			switch (requestCode) {
			case 2:
				// After login, the user id, balance and author name are refreshed. The nickname
				// goes through the same 4 or 7 character truncation as the author field.
				userNickname = DatabaseHelper.getInstance(this).getLoginUserName();
				userId = DatabaseHelper.getInstance(this).getLoginUserId();
				showNetworkErrorIfOffline();
				if (!AppUtils2.getInstance().isAlphanumeric(userNickname)) {
					if (userNickname.length() > maxAuthorNameLength) {
						coverDrawable.setAuthorName(userNickname.substring(0, maxAuthorNameLength));
						authorNameEdit.setText(userNickname.substring(0, maxAuthorNameLength));
					} else {
						coverDrawable.setAuthorName(userNickname);
						authorNameEdit.setText(userNickname);
					}
				} else {
					if (userNickname.length() > maxAuthorNameLength * 2 - 1) {
						coverDrawable.setAuthorName(userNickname.substring(0, maxAuthorNameLength * 2 - 1));
						authorNameEdit.setText(userNickname.substring(0, maxAuthorNameLength * 2 - 1));
					} else {
						coverDrawable.setAuthorName(userNickname);
						authorNameEdit.setText(userNickname);
					}
				}
				coverDrawable.invalidateSelf();
				break;
			case 5:
				// A gallery pick is copied into a new timestamped file, the old cover is deleted,
				// and entry 0 of the marker config points to the copy. An unresolved path shows a
				// toast and returns before super.onActivityResult.
				if (data != null) {
					String resourcePath = AppUtils
							.getInstance()
							.getFilePath(DIYUploadActivity.this,
									data.getData());

					if (TextUtils.isEmpty(resourcePath)) {
						Toast.makeText(
								DIYUploadActivity.this,
								getString(R.string.resource_path_not_found),
								Toast.LENGTH_SHORT).show();
						return;
					} else {
						FileUtils.deleteFile(coverPath);
						AppUtils.getInstance()
								.copyFile(resourcePath,
										createCoverFilePath());
						BookJsonBuilder.getInstance().updateMarkerUrl(
								bookDirectory + MXRConstant.MARKER_CONFIG_PATH,
								newCoverPath, 0);
						coverPath = newCoverPath;
						coverDrawable.reloadCover(newCoverPath);
						coverDrawable.invalidateSelf();
						coverImageView.setImageDrawable(coverDrawable);
					}

				}
				break;
			case 4:
				// The camera has already written to newCoverPath, set when its intent was built,
				// so only the config entry and the preview change here.
				FileUtils.deleteFile(coverPath);
				BookJsonBuilder.getInstance()
						.updateMarkerUrl(
								bookDirectory + MXRConstant.MARKER_CONFIG_PATH,
								newCoverPath, 0);
				coverPath = newCoverPath;
				coverDrawable.reloadCover(newCoverPath);
				coverDrawable.invalidateSelf();
				coverImageView.setImageDrawable(coverDrawable);
				break;
			case 6:
				if (data != null) {
					String pagePath = data.getStringExtra("imageURL");
					selectedPageNumber = String.valueOf(data.getIntExtra("pageNumber", 0));
					selectedPageIndex = String.valueOf(data.getIntExtra("pageIndex", 0));
					isAlterPreview = data.getBooleanExtra("isAlterPreview", false);

					// For a new book the flag is saved as returned. For an existing book it is
					// only ever set to true, so returning without a change does not clear an
					// earlier change.
					if (bookExists == 0) {
						AppUtils.getInstance().saveAlterPreviewPage(this, isAlterPreview);
					} else if (bookExists == 1 && isAlterPreview) {
						if (isAlterPreview) {
							AppUtils.getInstance().saveAlterPreviewPage(this, true);
						}
					}

					previewPagePath = pagePath;
					// An empty path keeps the old thumbnail but still updates the page number and
					// previewPagePath.
					if (!TextUtils.isEmpty(pagePath)) {
						tryPageImageView
								.setImageBitmap(AppUtils
										.getInstance()
										.roundCorners(
												AppUtils.getInstance()
														.loadBitmapFromFile(
																pagePath),
												thumbnailSize));
					}
					pageNumberText.setText(getString(R.string.page_index,
							selectedPageNumber));

				}
				break;
			case 7:
				// Returning from recharge refetches the balance.
				showNetworkErrorIfOffline();
				break;
			default:
				break;
			}

		} else if (resultCode == RESULT_CANCELED) {
			ensureLoggedIn();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed is not called. The Book row and marker config are saved and finish
		// closes the screen directly.
		saveBookInfo();
		saveBookConfig();
		finish();
	}


	@Override
	public void onClick(View v) {

		// 距上次点击不足800毫秒则忽略，防止连点
		if (System.currentTimeMillis() - lastClickTime < 800L) {
			return;
		}
		lastClickTime = System.currentTimeMillis();
		if (v == null) {
			return;
		}
		switch (v.getId()) {
		case R.id.iv_book_cover:
		case R.id.btn_change_cover:// 修改封面
			AppUtils2.getInstance().hideKeyboard(DIYUploadActivity.this);
			showPickerPanel();
			break;

		case R.id.btn_delete_bookname:
			bookNameEdit.setText("");
			deleteBookNameButton.setVisibility(View.GONE);
			break;

		case R.id.btn_delete_author:
			authorNameEdit.setText("");
			deleteAuthorButton.setVisibility(View.GONE);
			break;

		case R.id.btn_camera_get:
			hidePickerPanel();
			// 拍照
			Intent cameraIntent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(new File(createCoverFilePath())));
			startActivityForResult(cameraIntent, 4);
			break;
		case R.id.btn_gallery_get:
			hidePickerPanel();
			Intent galleryIntent = new Intent(
					Intent.ACTION_GET_CONTENT);
			galleryIntent.setType("image/*");
			startActivityForResult(galleryIntent, 5);
			break;
		case R.id.iv_screen_background:
		case R.id.btn_cancel:
			hidePickerPanel();
			break;
		case R.id.btn_try_cover:
		case R.id.iv_book_try:
			Intent intent = new Intent(this, ChangeTryPageActivity.class);
			intent.putExtra("BookGUID", book.getGUID());
			intent.putExtra("PageIndex", selectedPageIndex);
			startActivityForResult(intent, 6);
			break;

		case R.id.btn_upload:

			// An empty tagList means the server info has not arrived, so this tap only requests it
			// again. The upload flag in JysUploadStore is set before the network and balance
			// checks.
			if (!tagList.isEmpty()) {
				JysUploadStore.getInstance().setUploading(true);
				confirmUploadNetwork();
			} else {
				requestBookInfo();
				return;
			}
			break;
		case R.id.tv_need_coin:// 充值
			Intent gotoR = new Intent(this, RechargeActivity.class);
			// Passes the price and balance so the recharge screen can work out the shortfall.
			// Request 7 refreshes the balance on return.
			gotoR.putExtra("NEED_MXB", bookPrice);
			gotoR.putExtra("TOTAL_MXB", coinBalance);
			gotoR.putExtra("TYPE", 0);
			startActivityForResult(gotoR, 7);
			break;
		case R.id.tv_upload_protocol://点击上传协议
			openWebsiteDialog(this,
					URLS.UPLOAD_PROTOCOL_WEBSITE, "");
			break;

		case R.id.bookName_cover://遮挡bookName文本框
			// Returns early after the toast, because the overlay only appears for a locked name.
			AppUtils2.getInstance().showToast(DIYUploadActivity.this, getString(R.string.current_bookName_not_alter), 1000L);
			return;

		case R.id.tv_paid_standard:
			openWebsiteDialog(this,
					URLS.PAID_STANDARD_URL,
					getString(R.string.use_state));
			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.activity_complete_book_detail_layout);
		// The order is required: the intent provides book, the views must exist before initData
		// styles them, and the file sizes loaded by loadBookFiles feed both the request URL and
		// the estimate.
		ensureLoggedIn();
		loadBookFromIntent();
		// readBookFromIntent has already called finish, so no views or data are set up.
		if (book == null) {
			return;
		}
		initViews();
		initData();
		loadBookFiles();
		requestBookInfo();// 获取置换标签与书籍基本信息
		fillBookInfo();

	}

	@Override
	protected void onDestroy() {
		if (messageHandler != null) {
			// Drops queued messages 3 and 8 so they don't update views after destroy.
			messageHandler.removeCallbacksAndMessages(null);
		}
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// Styles the tapped cell directly instead of going through the adapter.
		TextView tagTextView = (TextView) view.findViewById(R.id.text_item);

		TagItem tagItem = tagList.get(position);

		// Selected flag 0 adds the tag; otherwise every entry with the same id is removed,
		// including the ones message 8 built from saved ids.
		if (tagItem.getSelected() == 0) {
			tagItem.setSelected(1);
			selectedTagList.add(tagItem);
			tagTextView.setBackgroundResource(R.drawable.shape_content_green);
			tagTextView.setTextColor(Color.WHITE);
		} else {
			tagItem.setSelected(0);

			Iterator<TagItem> iterator = selectedTagList.iterator();
			while (iterator.hasNext()) {
				if (iterator.next().getId() == tagItem.getId()) {
					iterator.remove();
				}
			}

			tagTextView.setBackgroundResource(R.drawable.shape_textview_blue);
			tagTextView
					.setTextColor(getResources().getColor(R.color.green_1));
		}

	}
	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
	}
}
