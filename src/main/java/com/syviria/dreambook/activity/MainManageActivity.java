package com.syviria.dreambook.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.syviria.dreambook.R;
import com.syviria.dreambook.bus.BookStoreData;
import com.syviria.dreambook.bus.ShelfUpdateQueue;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.fragment.BookMyFragment;
import com.syviria.dreambook.fragment.BookStoreNewFragment;
import com.syviria.dreambook.fragment.ComingSoonFragment;
import com.syviria.dreambook.fragment.ShelfPageFragment;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.MemoryNotEnoughCallback;
import com.syviria.dreambook.model.StoreBook;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.DialogHelper;
import com.syviria.dreambook.util.InviteManager;
import com.syviria.dreambook.util.PreferenceUtil;
import com.syviria.dreambook.util.account.BookOpenManager;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.bookstatus.BookStatusManager;
import com.syviria.dreambook.util.request.DownloadManager2;
import com.syviria.dreambook.view.dialog.BindPhoneDialog;
import com.syviria.dreambook.view.dialog.ScanAndArDialog;
import com.syviria.dreammoments.fragment.DreamGroupFragment;
import com.syviria.dreammoments.model.Dynamic;
import com.syviria.dreammoments.util.DynamicJsonParser;
import com.syviria.dreammoments.util.TextFileUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main screen: a bottom tab bar over five tab fragments (store, shelf, dream moments, coming
 * soon, me). Each tab's fragment is added the first time it is chosen and afterwards only shown
 * or hidden, so the fragments see onHiddenChanged.
 */
public class MainManageActivity extends AppCompatActivity implements View.OnClickListener {

	private static final int TAB_BOOKSTORE = 0;
	private static final int TAB_SHELF = 1;
	private static final int TAB_DREAM = 2;
	private static final int TAB_COMING_SOON = 3;
	private static final int TAB_ME = 4;

	private static final String[] TAGS = {"BookStoreNewFragment", "ShelfPageFragment", "DreamGroupFragment",
			"ComingSoonFragment", "BookMyFragment"};

	private static MainManageActivity instance;

	private final int[] tabIds = {R.id.tab_bookstore, R.id.tab_shelf, R.id.tab_dream, R.id.tab_coming_soon, R.id.tab_me};

	private View tabView;

	private int currentTab = -1;

	private Dialog currentDialog;

	private Bitmap bannerShadow;

	private final CoinManager coinManager = new CoinManager();

	public static MainManageActivity getInstance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		if (Build.VERSION.SDK_INT >= 21) {
			// The tab pages draw under a transparent status bar; store, feed and coming soon pad
			// their toolbars by its height.
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			getWindow().setStatusBarColor(Color.TRANSPARENT);
		}
		setContentView(R.layout.activity_main_manage);
		tabView = findViewById(R.id.ll_tab);
		for (int id : tabIds) {
			findViewById(id).setOnClickListener(this);
		}
		findViewById(R.id.tab_scan).setOnClickListener(this);
		if (savedInstanceState != null) {
			// Fragments restored by the system are hidden until their tab is chosen again.
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			for (String tag : TAGS) {
				Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
				if (fragment != null) {
					transaction.hide(fragment);
				}
			}
			transaction.commitNow();
		}
		selectTab(getIntent().getBooleanExtra("shelf_page_bookshelf", false) ? TAB_SHELF : TAB_BOOKSTORE);

		// The invite check ends in an InviteStateNotifier call, after which the store loads its ad.
		new InviteManager(this).start3();
		// Asks the server which shelf books have updates or were withdrawn.
		BookStatusManager.getInstance(this).refreshFromServer(this);
		// The store's tags (channels, tag books) come from the server; the bundled list stands until then.
		BookStoreData.getInstance(this).fetchTags();
	}

	/**
	 * After a third-party login (LoginNewActivity) of a user with no phone, asks once to bind one.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		int userId = DatabaseHelper.getInstance(this).getLoginUserId();
		if (PreferenceUtil.getBoolean(this, ".is_other_way_login")
				&& getSharedPreferences("database_isBind", MODE_PRIVATE).getInt(userId + "phone", 1) == 0) {
			PreferenceUtil.putBoolean(this, ".is_other_way_login", false);
			dismissDialog();
			currentDialog = new BindPhoneDialog(this, DatabaseHelper.getInstance(this).getLoginUser());
			currentDialog.show();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		if (intent.getBooleanExtra("shelf_page_bookshelf", false)) {
			selectTab(TAB_SHELF);
		}
	}

	@Override
	protected void onDestroy() {
		dismissDialog();
		if (instance == this) {
			instance = null;
		}
		BookStatusManager.getInstance(this).release(this);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		for (int i = 0; i < tabIds.length; i++) {
			if (tabIds[i] == v.getId()) {
				selectTab(i);
				return;
			}
		}
		if (v.getId() == R.id.tab_scan) {
			new ScanAndArDialog().show(getSupportFragmentManager(), "ScanAndArDialog");
		}
	}

	private Fragment createTabFragment(int tab) {
		switch (tab) {
			case TAB_SHELF:
				return ShelfPageFragment.newInstance();
			case TAB_DREAM:
				return DreamGroupFragment.newInstance(readLocalDynamics());
			case TAB_COMING_SOON:
				return new ComingSoonFragment();
			case TAB_ME:
				return new BookMyFragment();
			default:
				return BookStoreNewFragment.newInstance();
		}
	}

	/**
	 * The dream moments list the feed saved for the logged-in user (an empty list when there is
	 * none, which makes the feed load from the server).
	 */
	private ArrayList<Dynamic> readLocalDynamics() {
		ArrayList<Dynamic> dynamics = new ArrayList<Dynamic>();
		int userId = DatabaseHelper.getInstance(this).getLoginUserId();
		String json = TextFileUtil.readFile(String.format(MXRConstant.DYNAMIC_LOCAL_DATA_FILE, userId));
		try {
			JSONArray list = new JSONObject(json).optJSONArray("list");
			for (int i = 0; list != null && i < list.length(); i++) {
				dynamics.add(DynamicJsonParser.parseDynamic(list.optJSONObject(i)));
			}
		} catch (JSONException e) {
			dynamics.clear();
		}
		return dynamics;
	}

	private void selectTab(int tab) {
		if (tab == currentTab) {
			return;
		}
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		if (currentTab >= 0) {
			Fragment current = manager.findFragmentByTag(TAGS[currentTab]);
			if (current != null) {
				transaction.hide(current);
			}
		}
		Fragment fragment = manager.findFragmentByTag(TAGS[tab]);
		if (fragment == null) {
			transaction.add(R.id.main_content, createTabFragment(tab), TAGS[tab]);
		} else {
			transaction.show(fragment);
		}
		transaction.commitNowAllowingStateLoss();
		currentTab = tab;
		for (int i = 0; i < tabIds.length; i++) {
			findViewById(tabIds[i]).setSelected(i == tab);
		}
	}

	private BookMyFragment getBookMyFragment() {
		return (BookMyFragment) getSupportFragmentManager().findFragmentByTag(TAGS[TAB_ME]);
	}

	public void switchToBookstore() {
		selectTab(TAB_BOOKSTORE);
	}

	public void hideTabView() {
		tabView.setVisibility(View.GONE);
	}

	public void showTabView() {
		tabView.setVisibility(View.VISIBLE);
	}

	public void setStatusBarVisible(boolean visible) {
		if (visible) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	public void updateNewsBadge() {
		BookMyFragment fragment = getBookMyFragment();
		if (fragment != null) {
			fragment.updateNewsBadge();
		}
	}

	public void refreshBookMyFragment() {
		BookMyFragment fragment = getBookMyFragment();
		if (fragment != null) {
			fragment.reloadData();
		}
	}

	public CoinManager getCoinManager() {
		return coinManager;
	}

	/**
	 * The placeholder the store's banners show while their pictures load.
	 */
	public Bitmap getBannerShadow() {
		if (bannerShadow == null) {
			bannerShadow = BitmapFactory.decodeResource(getResources(), R.drawable.banner_shadow);
		}
		return bannerShadow;
	}

	/**
	 * A book named by a store banner: a finished book on the shelf opens, any other goes to the
	 * scan screen, which fetches it and starts its download.
	 */
	public void downloadStoreBook(StoreBook storeBook, int sourceType) {
		Book book = DatabaseHelper.getInstance(this).getBookByGuid(storeBook.getGUID());
		if (book != null && book.getLoadState() == 3) {
			AppUtils.getInstance().openBookWithCheck(book, this);
			return;
		}
		Intent intent = new Intent(this, ScanActivity.class);
		intent.putExtra("BookGUID", storeBook.getGUID());
		intent.putExtra("fromwhere", "fromBook");
		intent.putExtra("download_source_type", sourceType);
		startActivity(intent);
	}

	public void dismissDialog() {
		if (currentDialog != null && currentDialog.isShowing()) {
			currentDialog.dismiss();
		}
		currentDialog = null;
	}

	/**
	 * Asks before updating one shelf book: its old files are deleted and it downloads again.
	 */
	public void showShelfUpdateDialog(final Book book) {
		dismissDialog();
		currentDialog = DialogHelper.createLightBuilder(this)
				.content(getString(R.string.book_update))
				.positiveText(getString(R.string.confirm_message))
				.negativeText(getString(R.string.cancel_message))
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						dialog.dismiss();
						updateBook(book);
					}
				})
				.onNegative(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						dialog.dismiss();
					}
				})
				.show();
	}

	/**
	 * Asks before updating every shelf book that has an update waiting.
	 */
	public void showShelfUpdateAllDialog() {
		dismissDialog();
		final List<Book> books = new ArrayList<Book>();
		for (Book book : BookStatusManager.getInstance(this).getBooks()) {
			if (book.isNeedUpdate()) {
				books.add(book);
			}
		}
		if (books.isEmpty()) {
			Toast.makeText(this, R.string.no_book_update, Toast.LENGTH_SHORT).show();
			return;
		}
		currentDialog = DialogHelper.createLightBuilder(this)
				.content(getString(R.string.book_update_all))
				.positiveText(getString(R.string.confirm_message))
				.negativeText(getString(R.string.cancel_message))
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						dialog.dismiss();
						for (Book book : books) {
							updateBook(book);
						}
					}
				})
				.onNegative(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						dialog.dismiss();
					}
				})
				.show();
	}

	private void updateBook(Book book) {
		BookStatusManager.getInstance(this).removeBook(book.getGUID());
		ShelfUpdateQueue.getInstance().removeUpdate(book.getGUID());
		book.setIsNeedUpdate(false);
		BookOpenManager.getInstance().setBookUpdateState(this, book.getGUID(), 0);
		DownloadManager2 manager = DownloadManager2.getInstance(this);
		manager.deleteBookFiles(book.getGUID(), book.getLoadState() == 3 || book.getDownloadPercent() >= 100);
		manager.startBookDownload(book, false, 1);
	}

	/**
	 * Tells that the device lacks the memory this book's AR reading needs; confirming opens the
	 * book anyway, and "do not tell me again" turns the notice off.
	 */
	public void showMemoryNotEnoughDialog(final Book book) {
		dismissDialog();
		AtomicBoolean notTip = new AtomicBoolean();
		MaterialDialog dialog = DialogHelper.notEnoughBookDialog(this, notTip);
		dialog.getBuilder().onPositive(new MemoryNotEnoughCallback.SubMemoryNotEnoughCallback(this, notTip) {
			@Override
			public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
				super.onClick(materialDialog, dialogAction);
				AppUtils.getInstance().openBookWithCheck(book, MainManageActivity.this);
			}
		});
		currentDialog = dialog;
		dialog.show();
	}

	/**
	 * Results of screens the "me" tab started through this activity (login 1, settings and
	 * coupons 2, messages 7) go to it; after the invite award (9) or a phone binding (101) it
	 * reloads the user's data, and a binding closes the prompt that started it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		BookMyFragment fragment = getBookMyFragment();
		switch (requestCode) {
			case 1:
			case 2:
			case 7:
				if (fragment != null) {
					fragment.onActivityResult(requestCode, resultCode, data);
				}
				break;
			case 9:
				refreshBookMyFragment();
				break;
			case 101:
				dismissDialog();
				refreshBookMyFragment();
				break;
			default:
				break;
		}
	}

	/**
	 * The user's coins as the tabs show them.
	 */
	public class CoinManager {

		/**
		 * Reloads the coin count shown on the "me" tab, when that tab exists.
		 */
		public void refresh() {
			BookMyFragment fragment = getBookMyFragment();
			if (fragment != null && fragment.isAdded()) {
				fragment.loadCoinInfo();
			}
		}
	}
}
