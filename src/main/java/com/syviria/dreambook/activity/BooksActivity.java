/*
 * Shows the books of one store tag as a row of tabs, where each tab is a BooksPageFragment bound
 * to one category id. The categories come either from the launching intent or from a GET request
 * in loadCategories. buildTabs then turns the shared categories list into tabItems, and
 * PagesAdapter reads both lists by the same index, so the two must stay aligned. The adapter
 * tracks live fragments and asks each one to load its next page 1200 ms after it is instantiated.
 * Book clicks from the pages are routed by the book's stored load state to pause, download, open,
 * update-confirm or scan actions.
 */
package com.syviria.dreambook.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.fastjson.JSON;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.R;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.fragment.BooksPageFragment;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.BookCategory;
import com.syviria.dreambook.model.StoreBook;
import com.syviria.dreambook.service.UpdateService;
import com.syviria.dreambook.util.AnalyticsTracker;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.BookConverter;
import com.syviria.dreambook.util.BookDetailFetcher;
import com.syviria.dreambook.util.DialogHelper;
import com.syviria.dreambook.util.LogUtil;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.ResponseDecoder;
import com.syviria.dreambook.util.account.BookOpenManager;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.bookstatus.BookStatusManager;
import com.syviria.dreambook.util.network.DataServiceFacade;
import com.syviria.dreambook.util.network.MxrJsonRequest;
import com.syviria.dreambook.util.network.ResponseChecker;
import com.syviria.dreambook.util.purchase.BookDownloader;
import com.syviria.dreambook.util.request.DownloadManager2;
import com.syviria.dreambook.view.dialog.CoinToMxzDialog;
import com.syviria.dreambook.view.widget.StoreTabView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class BooksActivity extends ToolbarActivity implements View.OnClickListener, BookDetailFetcher.BookDetailCallback, StoreTabView.OnTabClickListener {

    /**
     * Sent as the id query parameter when layerType is empty, used as the id of the inserted "all"
     * tab and passed to search as SEARCH_ID.
     */
    private int tagId;
    private String tagName;

    /**
     * Tab to preselect after a fetch when layerType is empty; both tabId and tabName must match
     * one category.
     */
    private int tabId;
    private String tabName;

    /**
     * Read from the "laypertype" extra. A non-empty value makes initViews fetch with id 0, and the
     * value "one_layer" narrows the fetched list to the tagId category.
     */
    private String layerType;
    /**
     * One entry per category in categories order, appended by buildTabs; the adapter's count and
     * titles come from here.
     */
    private ArrayList<StoreTabView.TabItem> tabItems = new ArrayList<StoreTabView.TabItem>();

    private String specialIcon;

    private String specialDesc;

    private boolean homePage;

    private boolean dynamicPage;

    private boolean moneyPage;

    private CoinToMxzDialog coinToMxzDialog;

    private String messageCenterParam;
    private PagesAdapter pagerAdapter;
    /**
     * Created on the thread that builds the activity, so the delayed page loads posted by
     * PagesAdapter run there.
     */
    private Handler handler = new Handler();

    private Toolbar toolbar;
    private ViewPager viewPager;
    private View loadFailedView;
    private Dialog updateDialog;
    private BookDownloader bookDetailHelper;
    /**
     * Starts from the intent extra and is overwritten by each onBookClick; fragments and
     * BookDownloader receive whatever value it holds at that time.
     */
    private int downloadSourceType;
    private TextView changeMxbView;

    private TabLayout tabLayout;

    private String homePageParam;

    /**
     * Does nothing when no connected network is found. On confirm it clears the book's status and
     * update flag, deletes its files and starts a fresh download with downloadType.
     */
    private void showBookUpdateConfirm(final int downloadType,
                                       final String guid) {
        if (DataServiceFacade.getInstance().findConnectedNetwork(this) != null) {
            final MaterialDialog dialog = DialogHelper.defaultDialog(this);
            dialog.setContent(R.string.book_update);
            dialog.setActionButton(DialogAction.POSITIVE, getResources().getText(R.string.confirm_message));
            dialog.getActionButton(DialogAction.POSITIVE).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Book book = DatabaseHelper.getInstance(BooksActivity.this).getBookByGuid(guid);
                    BookStatusManager.getInstance(BooksActivity.this).removeBook(book.getGUID());
                    book.setIsNeedUpdate(false);
                    BookOpenManager.getInstance().setBookUpdateState(
                            BooksActivity.this, guid, 0);
                    // The second argument of deleteBookFiles is true when load state is 3 or the
                    // download reached 100 percent, false otherwise; the rest of the steps are the
                    // same in both cases.
                    if (book.getLoadState() == 3
                            || book.getDownloadPercent() >= 100) {
                        DownloadManager2.getInstance(BooksActivity.this).deleteBookFiles(book.getGUID(), true);
                    } else {
                        DownloadManager2.getInstance(BooksActivity.this).deleteBookFiles(book.getGUID(), false);
                    }
                    DownloadManager2.getInstance(BooksActivity.this).startBookDownload(book, false, downloadType);
                    dialog.dismiss();
                }
            });

            dialog.setActionButton(DialogAction.NEGATIVE, getResources().getText(R.string.cancel_message));
            dialog.getActionButton(DialogAction.NEGATIVE).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.show();
        }
    }

    private void openBook(Book book) {
        AppUtils.getInstance().openBookWithCheck(book, this);
    }

    /**
     * Delegates to DownloadManager2.deleteBook with fixed arguments true and 1; only
     * needCheckAutoDownload varies between callers.
     */
    private void downloadBook(Book book, boolean needCheckAutoDownload) {
        DownloadManager2.getInstance(this).deleteBook(book.getGUID(), true, 1, needCheckAutoDownload);
    }

    /**
     * Shared category list, null until the intent or loadCategories fills it. buildTabs may insert
     * an "all" entry at index 0, and getItem indexes it by pager position.
     */
    private ArrayList<BookCategory> categories;

    /**
     * Without a connected network it only shows the load-failed view and returns, so no tabs are
     * built. The request uses the tagId parameter as the id query value.
     */
    private void loadCategories(int tagId, String tagName) {
        if (DataServiceFacade.getInstance().findConnectedNetwork(this) == null) {
            loadFailedView.setVisibility(View.VISIBLE);
            return;
        }
        MxrJsonRequest request = new MxrJsonRequest(Request.Method.GET, URLS.GET_BOOK_CATEGORY + "?id=" + tagId, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject jsonObject) {
                // When the response reports an error, the parse is skipped and tabs are built from
                // whatever categories already holds.
                if (!ResponseChecker.hasError(jsonObject)) {
                    String body = ResponseDecoder.decodeBody(jsonObject.optString("Body"));
                    List<BookCategory> topics = JSON.parseArray(body, BookCategory.class);
                    // A null or empty parsed list leaves categories as it was, but still hides the
                    // load-failed view and builds tabs.
                    if (topics != null && topics.size() != 0) {
                        categories = (ArrayList<BookCategory>) topics;
                        // Three cases: empty layerType builds tabs and preselects; "one_layer"
                        // falls to the else branch; any other value returns here without building
                        // tabs.
                        if (TextUtils.isEmpty(layerType) || !layerType.equals("one_layer")) {
                            if (TextUtils.isEmpty(layerType)) {
                                buildTabs();
                                pagerAdapter.notifyDataSetChanged();
                                viewPager.setCurrentItem(0);
                                // Indices count any "all" entry that buildTabs inserted. Example:
                                // on a home page with fetched [5 "A", 7 "B"], the list becomes
                                // [all, A, B], so tabId 7 with tabName "B" selects position 2.
                                for (int i = 0; i < categories.size(); i++) {
                                    if (categories.get(i).getId() == tabId
                                            && tabName.equals(categories.get(i)
                                            .getName())) {
                                        viewPager.setCurrentItem(i);
                                        return;
                                    }
                                }
                            }
                            return;
                        } else {
                            // If several categories share tagId, the last one wins; the list is
                            // then cleared and holds that one category, or nothing when none
                            // matched.
                            BookCategory tagTopic = null;
                            for (int i = 0; i < categories.size(); i++) {
                                if (BooksActivity.this.tagId == categories.get(i).getId()) {
                                    tagTopic = categories.get(i);
                                }
                            }
                            categories.clear();
                            if (tagTopic != null) {
                                categories.add(tagTopic);
                            }
                        }
                    }
                    loadFailedView.setVisibility(View.GONE);
                }
                buildTabs();
                pagerAdapter.notifyDataSetChanged();
                viewPager.setCurrentItem(0);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                LogUtil.logVolleyError(volleyError, URLS.GET_BOOK_CATEGORY);
                MxrJsonRequest.handleNetworkError(BooksActivity.this, volleyError);
                buildTabs();
                pagerAdapter.notifyDataSetChanged();
                viewPager.setCurrentItem(0);
            }
        });
        RequestQueueManager.getInstance().add(request);
    }

    /**
     * Must run after onCreate has read the extras, since it reads tagName, the page flags,
     * categories and layerType.
     */
    private void initViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(tagName);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        changeMxbView = (TextView) findViewById(R.id.tv_change_mxb);
        changeMxbView.setOnClickListener(this);
        // The coin-exchange button is shown only on money pages.
        if (isMoneyPage()) {
            changeMxbView.setVisibility(View.VISIBLE);
        } else {
            changeMxbView.setVisibility(View.GONE);
        }

        viewPager = (ViewPager) findViewById(R.id.booksViewPager);
        pagerAdapter = new PagesAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        loadFailedView = findViewById(R.id.load_failed);
        findViewById(R.id.tv_load_failed).setOnClickListener(this);
        findViewById(R.id.search_button).setOnClickListener(this);
        tabLayout = (TabLayout) findViewById(R.id.bookstoreTagView);
        // The tab titles come from PagesAdapter.getPageTitle, so tabs appear once tabItems is
        // filled and the adapter is notified.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        // Categories passed through the intent are shown directly; otherwise they are fetched,
        // using id 0 when layerType is set and tagId when it is not.
        if (categories != null) {
            buildTabs();
            pagerAdapter.notifyDataSetChanged();
            viewPager.setCurrentItem(0);
        } else {
            if (!TextUtils.isEmpty(layerType)) {
                loadCategories(0, getString(R.string.press_all));
            } else {
                loadCategories(tagId, tagName);
            }
        }
    }

    /**
     * Appends to tabItems without clearing it. When any of the five page flags holds, an "all"
     * category with id tagId is inserted first. Example: on a money page with categories [A, B],
     * the list becomes [all, A, B] and three tabs are appended.
     */
    private void buildTabs() {
        if (categories == null) {
            categories = new ArrayList<BookCategory>();
        }
        if (isHomePage() || hasSpecialInfo() || hasMessageParam()
                || isDynamicPage() || isMoneyPage()) {
            BookCategory topic = new BookCategory();
            topic.setId(tagId);
            topic.setName(getString(R.string.press_all));
            categories.add(0, topic);
        }
        int size = categories.size();
        for (int i = 0; i < size; i++) {
            BookCategory tag = categories.get(i);
            StoreTabView.TabItem item = new StoreTabView.TabItem();
            item.categoryId = tag.getId();
            item.title = tag.getName();
            tabItems.add(item);
        }
        // The tab strip is made visible only when there is more than one tab; with one tab it
        // keeps its layout visibility.
        if (size > 1) {
            tabLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Search is opened with pressID "-1" and the current tagId, and slides in with the login
     * animation.
     */
    private void startSearch() {
        Intent intent = new Intent(BooksActivity.this, SearchActivity.class);
        intent.putExtra("pressID", "-1");
        intent.putExtra("FROM_WHERE", "searchBookCategory");
        intent.putExtra("SEARCH_ID", tagId);
        startActivity(intent);
        overridePendingTransition(R.anim.anim_login_up, 0);
    }

    public void showLoadFailed() {
        loadFailedView.setVisibility(View.VISIBLE);
    }

    /**
     * Fragment pager whose fragment per position is built from categories and whose count and
     * titles come from tabItems.
     */
    private class PagesAdapter extends FragmentPagerAdapter {

        /**
         * Live fragments keyed by pager position, added in instantiateItem and removed in
         * destroyItem.
         */
        private SparseArray<Fragment> fragments = new SparseArray<Fragment>();

        public PagesAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Does nothing when the page at that position is not currently instantiated.
         */
        public void refreshPage(int position) {
            Fragment fragment = fragments.get(position);
            if (fragment instanceof BooksPageFragment) {
                ((BooksPageFragment) fragment).loadNextPage();
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            Fragment fragment = (Fragment) object;
            if (fragment != null) {
                fragments.remove(position);
            }
        }

        @Override
        public int getCount() {
            return tabItems.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Called by FragmentPagerAdapter only when the fragment manager holds no fragment for
            // this position yet. The topic id is read from categories at the same index as the tab
            // item.
            BooksPageFragment fragment = BooksPageFragment.newInstance();
            int cid = categories.get(position).getId();
            fragment.setTopicId(cid);
            Bundle arguments = new Bundle();
            arguments.putString("special_icon", specialIcon);
            arguments.putString("special_desc", specialDesc);
            arguments.putString("message_center_param", messageCenterParam);
            arguments.putInt("download_source_type", downloadSourceType);
            fragment.setArguments(arguments);
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabItems.get(position).title;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments.append(position, fragment);
            // The fragment is looked up again after 1200 ms. A page destroyed in the meantime has
            // been removed from the map and is skipped.
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    Fragment fragment = fragments.get(position);
                    if (fragment != null) {
                        BooksPageFragment pageFragment = (BooksPageFragment) fragment;
                        pageFragment.loadNextPage();
                    }
                }
            }, 1200L);
            return fragment;
        }
    }

    /**
     * Picks the first tab with a matching category id and falls back to position 0 when none
     * matches.
     */
    public void selectTabById(int tabId) {
        int position = 0;
        for (int i = 0; i < tabItems.size(); i++) {
            StoreTabView.TabItem item = tabItems.get(i);
            if (item.categoryId == tabId) {
                position = i;
                break;
            }
        }
        viewPager.setCurrentItem(position);
    }

    @Override
    public void onTabClick(int position) {
        viewPager.setCurrentItem(position, true);
    }

    /**
     * Stores sourceType first so that any download or detail handling started from here uses it.
     * Books with no database record go straight to ScanActivity.
     */
    public void onBookClick(StoreBook book, int sourceType) {
        downloadSourceType = sourceType;
        try {
            Book bookInfo = DatabaseHelper.getInstance(this).getBookByGuid(book.getGUID());
            if (bookInfo != null) {
                switch (bookInfo.getLoadState()) {
                    case 2:
                        DownloadManager2.getInstance(this).pauseBook(book.getGUID(), true);
                        break;
                    case 0:
                    case 1:
                        downloadBook(bookInfo, false);
                        break;
                    case 3:
                        openBook(bookInfo);
                        break;
                    // Load state -2 asks for confirmation and redownloads with download type 1.
                    case -2:
                        showBookUpdateConfirm(1, book.getGUID());
                        break;
                    case 4:
                        // In state 4 the auto-download check is requested only when no progress
                        // has been made yet; for example, 0 percent passes true and 35 percent
                        // passes false.
                        if (bookInfo.getDownloadPercent() <= 0) {
                            downloadBook(bookInfo, true);
                        } else {
                            downloadBook(bookInfo, false);
                        }
                        break;
                    // Load state -1 opens the scan screen in the same way as a book not found in
                    // the database.
                    case -1:
                        Intent intent = new Intent(this, ScanActivity.class);
                        intent.putExtra("BookGUID", book.getGUID());
                        intent.putExtra("fromwhere", "fromBook");
                        startActivity(intent);
                        break;
                    default:
                        break;
                }
            } else {
                Intent intent = new Intent(this, ScanActivity.class);
                intent.putExtra("BookGUID", book.getGUID());
                intent.putExtra("fromwhere", "fromBook");
                startActivity(intent);
            }
        } catch (Exception e) {

        }
    }

    public void openStoreBook(StoreBook book, int sourceType) {
        if (book != null) {
            AppUtils.getInstance().openBookDetail(this, book, sourceType);
        }
    }

    /**
     * Both the description and the icon must be non-empty.
     */
    public boolean hasSpecialInfo() {
        return !TextUtils.isEmpty(specialDesc)
                && !TextUtils.isEmpty(specialIcon);
    }

    public boolean hasMessageParam() {
        return !TextUtils.isEmpty(messageCenterParam);
    }

    public boolean isHomePage() {
        return homePage;
    }

    public boolean isDynamicPage() {
        return dynamicPage;
    }

    public boolean isMoneyPage() {
        return moneyPage;
    }

    public String getHomePageParam() {
        return homePageParam;
    }

    /**
     * Closes any update dialog already showing before a new one is built. Nothing is shown when
     * url is empty. The default text is replaced by updateContent only when forceUpdate is set.
     */
    public void showUpdateDialog(final String url, final String updateContent, boolean forceUpdate) {
        dismissUpdateDialog();
        if (!TextUtils.isEmpty(url)) {
            updateDialog = DialogHelper.defaultDialog(this);
            String content = getResources().getString(R.string.download_app_content);
            if (forceUpdate) {
                content = updateContent;
            }
            // The dialog cannot be cancelled with back or outside taps. show() returns the built
            // dialog, which replaces updateDialog so that dismissUpdateDialog closes the one on
            // screen.
            updateDialog = ((MaterialDialog) updateDialog).getBuilder().cancelable(false).title(getResources().getString(R.string.update_message)).titleGravity(GravityEnum.CENTER).content(content)
                    .positiveText(getResources().getString(R.string.update_now)).onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                    materialDialog.dismiss();
                    Intent updateIntent = new Intent(BooksActivity.this, UpdateService.class);
                    updateIntent.putExtra("url", url);
                    startService(updateIntent);
                }
            }).negativeText(getResources().getString(R.string.update_later)).onNegative(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                    materialDialog.dismiss();
                }
            }).show();
        }
    }

    public void dismissUpdateDialog() {
        if (updateDialog != null && updateDialog.isShowing()) {
            updateDialog.dismiss();
        }
    }

    public void hideLoadFailed() {
        loadFailedView.setVisibility(View.GONE);
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    @Override
    public void onClick(View v) {
        // Coin exchange reuses one dialog instance per activity; a logged-out user is sent to
        // login with request code 1 instead.
        switch (v.getId()) {
            case R.id.tv_change_mxb:
                if (AppUtils2.getInstance().isLoggedIn(this)) {
                    if (coinToMxzDialog == null) {
                        coinToMxzDialog = CoinToMxzDialog.newInstance();
                    }
                    coinToMxzDialog.show(getSupportFragmentManager(), "coinToMxzDialog");
                } else {
                    Intent intent = new Intent(this, LoginNewActivity.class);
                    intent.putExtra("type", 1);
                    startActivityForResult(intent, 1);
                    overridePendingTransition(R.anim.anim_login_up, 0);
                }
                break;
            case R.id.tv_load_failed:
                // Retry hides the failure view and asks the current tab's fragment, if
                // instantiated, to load its next page.
                hideLoadFailed();
                pagerAdapter.refreshPage(viewPager.getCurrentItem());
                break;
            case R.id.search_button:
                AnalyticsTracker.getInstance(this).trackItemListSearchButton(tagName);
                startSearch();
                break;
            default:
                break;
        }
    }

    /**
     * Extras are read before initViews because initViews and buildTabs depend on them; the page
     * flags default to false and tabId to -1.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_books);
        Intent intent = getIntent();
        tagId = intent.getIntExtra("tagId", 0);
        tagName = intent.getStringExtra("tagName");
        tabId = intent.getIntExtra("tabId", -1);
        tabName = intent.getStringExtra("tabName");
        layerType = intent.getStringExtra("laypertype");
        specialIcon = intent.getStringExtra("special_icon");
        specialDesc = intent.getStringExtra("special_desc");
        homePageParam = intent.getStringExtra("homePageParam");
        categories = intent.getParcelableArrayListExtra("subCategories");
        homePage = intent.getBooleanExtra("homePage", false);
        messageCenterParam = intent.getStringExtra("message_center_param");
        dynamicPage = intent.getBooleanExtra("dynamicPage", false);
        moneyPage = intent.getBooleanExtra("moneyPage", false);
        downloadSourceType = intent.getIntExtra("download_source_type", 0);
        initViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        // MobclickAgent resume and pause calls are paired so that the analytics session tracks
        // this screen.
        MobclickAgent.onResume(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        MobclickAgent.onPause(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Closes a visible update dialog so it does not outlive the activity.
        super.onDestroy();
        dismissUpdateDialog();
    }

    @Override
    public void onDetailFailed(VolleyError error) {
        Toast.makeText(BooksActivity.this, getString(R.string.get_book_detail_fail), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDetailSuccess(Book newBook) {
        if (newBook != null) {
            StoreBook storeBook = BookConverter.toStoreBook(newBook);
            bookDetailHelper = new BookDownloader(this, storeBook);
            bookDetailHelper.handleLoadState(downloadSourceType);
        }
    }
}
