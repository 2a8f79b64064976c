/*
 * Shows the book store home screen: a vertical XRecyclerView of category modules with a banner
 * header, plus toolbar buttons for recommendations, search and the user profile. When the view is
 * created it shows the last category JSON saved to a file, then requests fresh categories and
 * banners over Volley. Each successful category response is written back to that file, and each
 * banner response is saved in SharedPreferences as a fallback. The query fields tempId,
 * searchKeyword, searchParam, region, userId and deviceId are shared state; responses, the
 * recommendation screen's result and bus events overwrite them before the next reload. Banner
 * lists reach BannerView through the handler, setLoadingState switches between the loading,
 * failure and list panels, and an advertisement dialog is requested after an invite-state
 * callback.
 */
package com.syviria.dreambook.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.BookDetailActivity;
import com.syviria.dreambook.activity.BooksActivity;
import com.syviria.dreambook.activity.ExamActivity;
import com.syviria.dreambook.activity.MainManageActivity;
import com.syviria.dreambook.activity.RecommendActivity;
import com.syviria.dreambook.activity.SearchActivity;
import com.syviria.dreambook.activity.SpecialTopicActivity;
import com.syviria.dreambook.adapter.BookStoreCategoryAdapter;
import com.syviria.dreambook.bus.EventBus;
import com.syviria.dreambook.bus.InviteStateNotifier;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.AdvertisementModel;
import com.syviria.dreambook.model.BookStoreCategory;
import com.syviria.dreambook.model.BookStoreModuleInfo;
import com.syviria.dreambook.model.BusLogin;
import com.syviria.dreambook.model.BusLoginFail;
import com.syviria.dreambook.model.InviteState;
import com.syviria.dreambook.model.PressBanner;
import com.syviria.dreambook.model.RecommendBook;
import com.syviria.dreambook.util.AnalyticsTracker;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.ResponseDecoder;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.account.UserDeviceStore;
import com.syviria.dreambook.util.network.DataServiceFacade;
import com.syviria.dreambook.util.network.MxrJsonRequest;
import com.syviria.dreambook.util.network.ResponseChecker;
import com.syviria.dreambook.view.dialog.AdDialog;
import com.syviria.dreambook.view.widget.BannerView;
import com.syviria.dreambook.view.widget.SpaceItemDecoration;
import com.syviria.dreammoments.model.OttoEvent;
import com.syviria.dreammoments.util.DynamicJsonParser;
import com.syviria.dreambook.util.JsonUtils;
import com.syviria.dreammoments.util.TextFileUtil;
import com.syviria.dreammoments.view.widget.MyScrollBar;
import com.syviria.react.UserInfoActivity;
import com.squareup.otto.Subscribe;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.core.AsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.base64.Base64;

/**
 * Implements three listener interfaces: view clicks on the toolbar and failure text, item clicks
 * and page changes from the category adapter, and accept or decline callbacks from
 * InviteStateNotifier.
 */
public class BookStoreNewFragment extends Fragment implements View.OnClickListener, BookStoreCategoryAdapter.CategoryItemClickListener, InviteStateNotifier.InviteStateListener {
    private final String defaultChannel = "1";
    /**
     * SharedPreferences file read and written by readPref and savePref; in this class it holds
     * only the cached banner body.
     */
    private final String prefsName = "BookStoreData";
    private final String bannerCacheKey = "BookStoreDataBanner";
    /**
     * Message.what sent by showBanners and matched in handler.handleMessage; both places must use
     * the same value.
     */
    private final int bannerWhat = 3;
    /**
     * True from initViews until onDestroy; the category response listeners return at once when it
     * is false, so late responses do not update views.
     */
    private boolean active;
    /**
     * True during the first load. initDisplay sets it; it is cleared when non-empty cached data is
     * applied or when a category request completes. While it is true, failure toasts are
     * suppressed.
     */
    private boolean loading;
    private MainManageActivity mainActivity;
    private LinearLayout recommendLayout;
    private ImageView searchButton;
    private ImageView profileButton;
    private XRecyclerView bookList;
    private TextView recommendText;
    private LinearLayout loadFailedLayout;
    private TextView loadFailedText;
    /**
     * Pixel heights read in the toolbar.post runnable to size the toolbar and derive bannerOffset.
     */
    private int statusBarHeight;
    private int toolbarHeight;
    private Toolbar toolbar;
    /**
     * Backing list shared with categoryAdapter. Only initViews assigns it; later loads clear and
     * refill it in place, so the adapter keeps pointing at the same list.
     */
    private List<BookStoreCategory> categories;
    /**
     * Taken from the response's recommendName field, shown in recommendText and passed to
     * RecommendActivity as an extra.
     */
    private String recommendName;
    private BookStoreCategoryAdapter categoryAdapter;
    /**
     * listPosition is reset to 0 when fresh categories arrive; scrollOffset is overwritten on each
     * onPageSelected2 call.
     */
    private int listPosition, scrollOffset;
    private int screenWidth;
    /**
     * Banner height minus the toolbar height, and minus the status bar on API 21 and later;
     * computed after layout in initViews.
     */
    private int bannerOffset;
    private BannerView bannerView;
    /**
     * Shared by onClick and onItemClick, so two clicks less than 800 ms apart are dropped even
     * when they come from different handlers.
     */
    private long lastClickTime = 0;
    /**
     * Set when a recommendation result arrives and cleared by a bus event carrying a tempId; while
     * it is set, onStop saves publish id "0".
     */
    private boolean fromRecommend;
    /**
     * Read in refreshUser together with adModel to decide whether to open ExamActivity;
     * loginFailed sets it to false.
     */
    private boolean loginError;
    /**
     * Template id formatted into the category URL and appended to the banner URL;
     * applySearchParams turns an absent or zero value into 1.
     */
    private int tempId = 1;
    /**
     * Set by getParam. If the next category response has an empty list, the list is emptied and
     * the flag is cleared, instead of the old categories being kept.
     */
    private boolean clearOnEmpty = false;
    private LinearLayout loadingLayout;
    /**
     * Default search keyword; applySearchParams(true, null) restores it.
     */
    private String searchKeyword = "normal";
    /**
     * Query values sent with each category request; userId is encrypted and Base64-encoded into
     * the uid parameter.
     */
    private int searchParam = 0, userId, region = 0;
    /**
     * Its qaId is passed to ExamActivity in refreshUser.
     */
    private AdvertisementModel adModel;
    private String deviceId;

    public BookStoreNewFragment() {
        // Required empty public constructor
    }

    public static BookStoreNewFragment newInstance() {
        return new BookStoreNewFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_book_store_new, container, false);
    }

    /**
     * Returns an empty string when the fragment has no activity, the same value returned for a
     * missing key.
     */
    private String readPref(String key) {
        if (getActivity() == null) {
            return "";
        }

        return getActivity().getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString(key, "");
    }

    /**
     * Does nothing when detached. commit() writes synchronously and blocks the caller until the
     * write finishes.
     */
    private void savePref(String key, String value) {
        if (getActivity() == null) {
            return;
        }

        getActivity().getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    /**
     * Hides all three panels first, so at most one is visible afterwards: 1 shows loading, 2 shows
     * the load failure, 3 shows the book list. Any other value leaves all three hidden.
     */
    private void setLoadingState(int state) {
        loadingLayout.setVisibility(View.GONE);
        loadFailedLayout.setVisibility(View.GONE);
        bookList.setVisibility(View.GONE);

        switch (state) {
            case 1:
                loadingLayout.setVisibility(View.VISIBLE);
                break;
            case 2:
                loadFailedLayout.setVisibility(View.VISIBLE);
                break;
            case 3:
                bookList.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Creates categories and the adapter, so it must run before any method that reads them;
     * onViewCreated calls it before initDisplay and bindListeners.
     */
    private void initViews(View parent) {
        active = true;
        categories = new ArrayList<>();
        statusBarHeight = AppUtils.getInstance().getStatusBarHeight(mainActivity);
        recommendText = (TextView) parent.findViewById(R.id.tv_recommend);
        recommendLayout = (LinearLayout) parent.findViewById(R.id.ll_recommend);
        searchButton = (ImageView) parent.findViewById(R.id.search_btn);
        profileButton = (ImageView) parent.findViewById(R.id.iv_me);
        loadFailedLayout = (LinearLayout) parent.findViewById(R.id.load_failed);
        loadingLayout = (LinearLayout) parent.findViewById(R.id.ll_loading);
        loadFailedText = (TextView) parent.findViewById(R.id.tv_load_failed);
        toolbar = (Toolbar) parent.findViewById(R.id.toolbar_bookstore);

        //在onCreate方法中调用parent.getMeasuredHeight和parent.getHeight都会返回0，因此在parent.post方法中动态设置parent的大小和padding
        toolbar.post(new Runnable() {
            @Override
            public void run() {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) toolbar.getLayoutParams();
                // When the toolbar has not been measured yet its height is 0, so the
                // R.dimen.login_register_56 dimension is used instead.
                toolbarHeight = (toolbar.getHeight() == 0) ? ((int) (mainActivity.getResources().getDimension(R.dimen.login_register_56))) : toolbar.getHeight();

                // On API 21 and later the toolbar extends under the status bar: its height grows
                // by statusBarHeight and top padding pushes its content below the bar, so
                // bannerOffset also subtracts the status bar.
                if (mainActivity != null && Build.VERSION.SDK_INT >= 21) {
                    lp.height = statusBarHeight + toolbarHeight;
                    toolbar.setPadding(0, statusBarHeight, 0, 0);
                    bannerOffset = ((int) mainActivity.getResources().getDimension(R.dimen.login_register_170)) - statusBarHeight;
                } else {
                    lp.height = toolbarHeight;
                    bannerOffset = ((int) mainActivity.getResources().getDimension(R.dimen.login_register_170));
                }
                // Example: a 510 px banner dimension, a 72 px status bar and a 168 px toolbar give
                // 510 - 72 - 168 = 270 on API 21 and later, or 510 - 168 = 342 below it.
                bannerOffset -= toolbarHeight;
            }
        });

        bookList = (XRecyclerView) parent.findViewById(R.id.xrv_book_list);
        bookList.setLayoutManager(new LinearLayoutManager(mainActivity, LinearLayoutManager.VERTICAL, false));
        categoryAdapter = new BookStoreCategoryAdapter(mainActivity, categories);
        bookList.setAdapter(categoryAdapter);
        bookList.addItemDecoration(new SpaceItemDecoration((int) mainActivity.getResources().getDimension(R.dimen.login_register_10)));
        // Pull-to-refresh and load-more are off; reloads come from the failure text,
        // recommendation results and bus events.
        bookList.setPullRefreshEnabled(false);
        bookList.setLoadingMoreEnabled(false);
        // The banner is a list header, so it scrolls with the categories; its height uses the same
        // dimension that bannerOffset starts from.
        bannerView = new BannerView(mainActivity);
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, (int) mainActivity.getResources().getDimension(R.dimen.login_register_170));
        bannerView.setLayoutParams(flp);
        bookList.addHeaderView(bannerView);

        if (mainActivity != null && Build.VERSION.SDK_INT >= 21) {
            mainActivity.setStatusBarVisible(true);
        }
    }

    /**
     * With resetDefault true, restores keyword "normal" and param 0 but leaves tempId as it is.
     * With false, copies search, tempId and param from a response or cache object, and does
     * nothing for null. optInt returns 0 for a missing tempId, and 0 becomes 1.
     */
    private void applySearchParams(boolean resetDefault, JSONObject params) {
        if (resetDefault) {
            searchKeyword = "normal";
            searchParam = 0;
        } else {
            if (params == null) {
                return;
            }
            searchKeyword = JsonUtils.getString(params, "search");
            tempId = params.optInt("tempId") == 0 ? 1 : params.optInt("tempId");
            searchParam = params.optInt("param");
        }
    }

    /**
     * Parses the banner JSON through DataServiceFacade and posts the list to handler under
     * bannerWhat. A null or empty result is not posted, so the banner keeps what it showed before.
     */
    private void showBanners(String resp) {
        List<PressBanner> pressBanners = DataServiceFacade.getInstance().getBanners(resp);
        if (handler != null && pressBanners != null && pressBanners.size() > 0) {
            Message message = new Message();
            message.what = bannerWhat;
            message.obj = pressBanners;
            handler.sendMessage(message);
        }
    }

    /**
     * Asks the host activity's coin manager to refresh; called once each time the view is created.
     */
    private void trackPage() {
        mainActivity.getCoinManager().refresh();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registration on the bus lets the @Subscribe methods below receive events until onDestroy
        // unregisters.
        EventBus.getInstance().register(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Handles the result of RecommendActivity, which onClick starts with request code 0; only
        // resultCode 0 with data is handled. The chosen recommendation replaces keyword, param and
        // tempId, then banners and categories reload with them.
        if (resultCode == 0 && data != null) {
            fromRecommend = true;
            RecommendBook recommendBook = (RecommendBook) data.getSerializableExtra("recommend_into");
            searchKeyword = recommendBook.getSearch();
            searchParam = recommendBook.getParam();
            tempId = recommendBook.getTempId();

            setLoadingState(1);
            refreshBanners();

            if (AppUtils2.getInstance().hasNetwork(mainActivity)) {
                loadCategories();
            } else {
                // With no network it waits 2 s. It then shows the failure panel if nothing is
                // loaded; otherwise it keeps the current list and shows a network toast.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (categories == null || categories.isEmpty()) {
                            setLoadingState(2);
                        } else {
                            setLoadingState(3);
                            AppUtils2.getInstance().showCustomToast(mainActivity, getString(R.string.network_bad), Toast.LENGTH_SHORT);
                        }
                    }
                }, 2000);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host must be a MainManageActivity; any other activity makes this cast throw
        // ClassCastException.
        mainActivity = (MainManageActivity) activity;
    }

    @Override
    public void onClick(View v) {
        // Example: a click at 1000 ms is accepted and stored; one at 1500 ms is dropped because
        // 500 < 800; one at 1900 ms is accepted. The time is stored before the null check.
        if (System.currentTimeMillis() - lastClickTime < 800) {
            return;
        }

        lastClickTime = System.currentTimeMillis();

        if (v == null) {
            return;
        }

        Intent intent;

        switch (v.getId()) {
            case R.id.iv_me:
                intent = new Intent(mainActivity, UserInfoActivity.class);
                startActivity(intent);
                break;
            case R.id.ll_recommend:
                AnalyticsTracker.getInstance(mainActivity).trackBookStoreRecommendClick();
                intent = new Intent(mainActivity, RecommendActivity.class);
                // Request code 0 routes the result back to onActivityResult; the slide-up
                // transition is applied right after the start.
                intent.putExtra("recommend_info", recommendName);
                startActivityForResult(intent, 0);
                getActivity().overridePendingTransition(R.anim.anim_recommend_up, 0);
                break;

            case R.id.tv_load_failed:
                // Retry from the failure text: shows the loading panel, re-requests banners, then
                // fetches categories or, offline, returns to the failure panel after 2 s.
                setLoadingState(1);
                refreshBanners();
                if (AppUtils2.getInstance().hasNetwork(mainActivity)) {
                    loadCategories();
                } else {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setLoadingState(2);
                        }
                    }, 2000);
                }

                break;

            case R.id.search_btn:
                AnalyticsTracker.getInstance(getActivity()).trackPressSearch();
                intent = new Intent(getActivity(), SearchActivity.class);
                intent.putExtra("pressID", "-1");
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clearing active stops pending category callbacks from updating views. Removing all
        // handler callbacks and messages drops queued delayed runnables and banner messages.
        active = false;
        handler.removeCallbacksAndMessages(null);
        EventBus.getInstance().unregister(this);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Re-applies status bar visibility each time the fragment becomes visible again, as
        // initViews does on creation.
        if (!hidden) {
            if (mainActivity != null && Build.VERSION.SDK_INT >= 21) {
                mainActivity.setStatusBarVisible(true);
            }
        }
    }

    @Override
    public void onInviteAccepted(InviteState inviteState) {
        // Each invite callback removes this listener first, then requests the advertisement.
        InviteStateNotifier.getInstance().removeListener(this);
        loadAdvert();
    }

    @Override
    public void onInviteDeclined(InviteState inviteState) {
        InviteStateNotifier.getInstance().removeListener(this);
        loadAdvert();
    }

    @Override
    public void onItemClick(View rv, View v, int id, int pos) {
        if (System.currentTimeMillis() - lastClickTime < 800) {
            return;
        }

        lastClickTime = System.currentTimeMillis();
        Intent intent;

        switch (v.getId()) {
            case R.id.ll_see_all:
                AnalyticsTracker.getInstance(mainActivity).trackFloorSeeMoreButton(categories.get(pos).getModuleName());

                // Modules of type 3 open SpecialTopicActivity with no extras; every other type
                // opens BooksActivity with the module id, name and the current query values.
                if (categories.get(pos).getType() == 3) {
                    intent = new Intent(mainActivity, SpecialTopicActivity.class);
                } else {
                    intent = new Intent(mainActivity, BooksActivity.class);
                    intent.putExtra("tagId", categories.get(pos).getModuleId());
                    intent.putExtra("tagName", categories.get(pos).getModuleName());
                    // With the defaults this becomes "&region=0&search=normal&param=0&tempId=1".
                    intent.putExtra("homePageParam", "&region=" + region + "&search=" + searchKeyword + "&param=" + searchParam + "&tempId=" + tempId);
                    intent.putExtra("homePage", true);
                    intent.putExtra("download_source_type", 5);
                }

                break;
            case R.id.btn_first_type_read:
            case R.id.iv_second_type_pic:
            case R.id.root_view:
                AnalyticsTracker.getInstance(mainActivity).trackPressItemBookCoverButton();
                intent = new Intent(mainActivity, BookDetailActivity.class);
                // The cover, read button and root view all open the detail screen for the tapped
                // item's id.
                intent.putExtra("bookGUID", categories.get(pos).getItems().get(id).getItemId());
                intent.putExtra("download_source_type", 7);
                break;

            case R.id.iv_third_type_pic:
                intent = new Intent(mainActivity, BooksActivity.class);
                BookStoreModuleInfo moduleInfo = categories.get(pos).getItems().get(id);
                AnalyticsTracker.getInstance(mainActivity).trackItemButton(moduleInfo.getItemName());

                // An item id that is not all digits is passed as tag id 0.
                intent.putExtra("tagId", TextUtils.isDigitsOnly(moduleInfo.getItemId()) ? Integer.parseInt(moduleInfo.getItemId()) : 0);
                intent.putExtra("tagName", moduleInfo.getItemName());
                intent.putExtra("special_icon", categories.get(pos).getItems().get(id).getItemIcon());
                intent.putExtra("special_desc", categories.get(pos).getItems().get(id).getItemDesc());
                intent.putExtra("download_source_type", 6);
                break;

            default:
                return;
        }

        startActivity(intent);
    }

    @Override
    public void onPageSelected2(View page, int cateId, int pageId, int pageSize) {
        float x = 0;
        int type = categories.get(cateId).getType();
        MyScrollBar scrollBar = (MyScrollBar) page.findViewById(R.id.scroll_bar);
        int sbWidth = scrollBar.getWidth();

        if (type == 2) {
            // Type 2 steps by whole pages, using integer division: a 100 px bar with 3 pages gives
            // 100 / 3 = 33, so page 2 starts at 66.
            x = (float) (sbWidth / pageSize) * pageId;
        } else {
            RecyclerView rv = null;

            if (type == 1) {
                rv = (RecyclerView) page.findViewById(R.id.rv_second_type);
            } else if (type == 3) {
                rv = (RecyclerView) page.findViewById(R.id.rv_third_type);
            }

            // Types 1 and 3 follow the horizontal RecyclerView's scroll position inside the page.
            scrollOffset = rv.computeHorizontalScrollOffset();
            int scrollExtent = rv.computeHorizontalScrollExtent();
            int scrollRange = rv.computeHorizontalScrollRange();
            // The thumb width is the visible fraction of the content scaled to the bar:
            // screenWidth 1080, bar 100 and range 2160 give 1080 * 100 / 2160 = 50.
            float scrollBarWidth = screenWidth * sbWidth;
            scrollBarWidth /= scrollRange;

            // When range equals extent the content fits, so x stays 0 and no division by zero
            // occurs. Otherwise offset 540 with range 2160 and extent 1080 gives 0.5, and 0.5 *
            // (100 - 50) = 25.
            if (scrollRange != scrollExtent) {
                x = (float) scrollOffset / (scrollRange - scrollExtent);
                x *= (sbWidth - scrollBarWidth);
            }
        }

        scrollBar.setStartPoint(x);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Umeng session tracking; onPause closes the session that onResume opens.
        MobclickAgent.onResume(mainActivity);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(mainActivity);
    }


    @Override
    public void onStop() {
        super.onStop();

        // After a recommendation was applied, publish id "0" is saved when the fragment stops.
        if (fromRecommend) {
            AppUtils.getInstance().savePublishID(mainActivity, "0");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registers for invite callbacks before the views are built; those callbacks lead to
        // loadAdvert.
        InviteStateNotifier.getInstance().setListener(this);
        // Order matters: initViews creates the list and adapter, initDisplay starts loads that
        // fill them, and bindListeners attaches this fragment to the adapter created by initViews.
        initViews(view);
        initDisplay();
        bindListeners();
        trackPage();
    }

    @Subscribe
    public void getParam(OttoEvent msg) {
        if (msg.getTempId() != 0) {
            tempId = msg.getTempId();
            fromRecommend = false;
            clearOnEmpty = true;
            applySearchParams(true, null);
            refreshBanners();
            loadCategories();
        }
    }

    @Subscribe
    public void loginFailed(BusLoginFail result) {
        loginError = false;
    }

    @Subscribe
    public void refreshUser(BusLogin login) {
        // The new user and device ids go into the next category request's uid and deviceId
        // parameters. Search values are reset and both banners and categories reload.
        userId = login.getUserId();
        deviceId = login.getDeviceId();
        applySearchParams(true, null);
        refreshBanners();
        loadCategories();

        // Opens the exam screen for the stored advertisement's qaId only when loginError is set
        // and adModel is not null.
        if (loginError && adModel != null) {
            Intent intent = new Intent(mainActivity, ExamActivity.class);
            intent.putExtra("qaId", adModel.getQaId());
            startActivity(intent);
        }
    }

    /**
     * Sets loading so failure toasts stay hidden during the first load, reads the user and device
     * ids, then starts the banner request and the cached-category task.
     */
    private void initDisplay() {
        loading = true;
        screenWidth = mainActivity.getWindow().getWindowManager().getDefaultDisplay().getWidth();
        userId = DatabaseHelper.getInstance(mainActivity).getLoginUserId();
        deviceId = UserDeviceStore.getInstance().getDeviceId(mainActivity, String.valueOf(userId));
        refreshBanners();
        reloadData();
    }

    /**
     * Full reload: shows cached categories first, then a network fetch follows from the task if
     * there is a connection.
     */
    public void reloadData() {
        loadCachedCategories();
    }

    public void refreshBanners() {
        loadBanners();
    }

    private void loadCachedCategories() {
        new CachedCategoriesTask().execute();
    }

    /**
     * Reads the category file in doInBackground and applies it in onPostExecute; cachedObject
     * carries the parsed root object from the first step to the second.
     */
    public class CachedCategoriesTask extends AsyncTask {
        private JSONObject cachedObject;

        @Override
        protected Object doInBackground(Object[] params) {
            return loadCachedData(params);
        }

        @Override
        protected void onPostExecute(Object params) {
            applyCachedData((JSONArray) params);
        }

        /**
         * Returns the "list" array, or null when the file content does not parse as JSON or has no
         * list; cachedObject is set only when parsing succeeds.
         */
        private JSONArray loadCachedData(Object[] params) {
            JSONObject object;
            String dataCache = TextFileUtil.readFile(MXRConstant.BOOK_STORE_DATA_FILE);
            JSONArray allCategories = null;

            try {
                object = new JSONObject(dataCache);
                allCategories = object.optJSONArray("list");
                cachedObject = object;
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return allCategories;
        }

        /**
         * recommendName and the search values come from the cache even when its list is empty. A
         * non-empty list is shown at once, loading is cleared, banners are requested again and a
         * fetch follows when online. With no list, a fetch starts, or the failure panel appears
         * after 2 s when offline.
         */
        private void applyCachedData(JSONArray allCategories) {
            if (cachedObject != null) {
                recommendName = JsonUtils.getString(cachedObject, "recommendName");
                applySearchParams(false, cachedObject);
            }
            if (allCategories != null && allCategories.length() > 0) {
                loading = false;
                recommendText.setText(recommendName);
                categories.clear();

                for (int i = 0; i < allCategories.length(); i++) {
                    JSONObject object = allCategories.optJSONObject(i);
                    BookStoreCategory category = DynamicJsonParser.parseCategory(object);

                    // Categories whose parsed items are null are skipped, so the adapter only sees
                    // modules that have an item list.
                    if (category.getItems() != null) {
                        categories.add(category);
                    }
                }

                categoryAdapter.notifyDataSetChanged();
                setLoadingState(3);
                refreshBanners();

                if (AppUtils2.getInstance().hasNetwork(mainActivity)) {
                    loadCategories();
                }
            } else {
                if (AppUtils2.getInstance().hasNetwork(mainActivity)) {
                    loadCategories();
                } else {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setLoadingState(2);
                        }
                    }, 2000);
                }
            }
        }
    }

    private void loadCategories() {
        // With the defaults, tempId 1 is formatted into URLS.GET_CATEGORY_DATA and the query ends
        // in "?rows=20&page=1&search=normal&param=0&region=0&topNums=20&uid=...&deviceId=...". uid
        // is the user id encrypted by ResponseDecoder and then Base64-encoded.
        String requestUrl = String.format(URLS.GET_CATEGORY_DATA, tempId) + "?rows=20&page=1&search=" + searchKeyword + "&param=" + searchParam + "&region=" + region + "&topNums=20&uid=" + Base64.encode(ResponseDecoder.encrypt(String.valueOf(userId), true)) + "&deviceId=" + deviceId;
        MxrJsonRequest request = new MxrJsonRequest(Request.Method.GET, requestUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (!active) {
                    return;
                }

                // A server error flag is handled like a network error: the failure panel shows
                // only if nothing is loaded; otherwise the list stays and a toast appears once the
                // first load is over.
                if (ResponseChecker.isError(response)) {
                    ResponseChecker.handleError(response);
                    if (categories == null || categories.isEmpty()) {
                        setLoadingState(2);
                    } else {
                        setLoadingState(3);

                        if (!loading) {
                            AppUtils2.getInstance().showCustomToast(mainActivity, getString(R.string.network_bad), Toast.LENGTH_SHORT);
                        }
                    }

                    loading = false;
                    return;
                }

                // The payload is the encoded "Body" field; once decoded it has the same shape as
                // the cache file.
                String resp = ResponseDecoder.decode(response.optString("Body"));
                JSONObject object;
                JSONArray allCategories = null;

                try {
                    object = new JSONObject(resp);
                    allCategories = object.optJSONArray("list");

                    // A non-empty list replaces the categories and their search values, scrolls to
                    // the top and overwrites the cache file with the decoded body, which
                    // CachedCategoriesTask reads on the next start.
                    if (allCategories.length() > 0) {
                        recommendName = JsonUtils.getString(object, "recommendName");
                        recommendText.setText(recommendName);
                        applySearchParams(false, object);
                        categories.clear();

                        for (int i = 0; i < allCategories.length(); i++) {
                            object = allCategories.getJSONObject(i);
                            BookStoreCategory category = DynamicJsonParser.parseCategory(object);

                            if (category.getItems() != null) {
                                categories.add(category);
                            }
                        }

                        categoryAdapter.notifyDataSetChanged();
                        bookList.scrollToPosition(0);
                        listPosition = 0;
                        TextFileUtil.writeFile(MXRConstant.BOOK_STORE_DATA_FILE, resp);
                        setLoadingState(3);
                    } else {
                        // After a template switch an empty answer empties the list and clears the
                        // flag; it returns before loading is cleared and leaves the visible panel
                        // as it is.
                        if (clearOnEmpty) {
                            categories.clear();
                            categoryAdapter.notifyDataSetChanged();
                            clearOnEmpty = false;
                            return;
                        }

                        if (categories == null || categories.isEmpty()) {
                            setLoadingState(2);
                        } else {
                            setLoadingState(3);
                        }
                    }

                    loading = false;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!active) {
                    return;
                }

                // Volley failure: the failure panel shows only when nothing is loaded; otherwise
                // the current list stays, with a toast after the first load.
                if (categories == null || categories.isEmpty()) {
                    setLoadingState(2);
                } else {
                    setLoadingState(3);

                    if (!loading) {
                        AppUtils2.getInstance().showCustomToast(mainActivity, getString(R.string.network_bad), Toast.LENGTH_SHORT);
                    }
                }

                loading = false;
            }
        });
        RequestQueueManager.getInstance().add(request);
    }

    /**
     * Every toolbar button and the failure text route to onClick, and adapter item clicks route to
     * onItemClick.
     */
    private void bindListeners() {
        recommendLayout.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        loadFailedText.setOnClickListener(this);
        categoryAdapter.setItemListener(this);
        profileButton.setOnClickListener(this);
    }

    /**
     * The banner URL is GET_BANNER_LIST with tempId appended. On success the decoded body is saved
     * under bannerCacheKey and shown. A server error flag or a network error shows the last saved
     * body instead, so banners can appear offline.
     */
    private void loadBanners() {
        MxrJsonRequest request = new MxrJsonRequest(Request.Method.GET, URLS.GET_BANNER_LIST + tempId, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (ResponseChecker.isError(response)) {
                    showBanners(readPref(bannerCacheKey));
                    return;
                }

                String resp = ResponseDecoder.decode(response.optString("Body"));
                savePref(bannerCacheKey, resp);
                showBanners(resp);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showBanners(readPref(bannerCacheKey));
            }
        });
        RequestQueueManager.getInstance().add(request);
    }

    private void loadAdvert() {
        // Returns without a request when no connected network is found.
        if (DataServiceFacade.getInstance().findConnectedNetwork(mainActivity) == null) {
            return;
        }

        MxrJsonRequest advertRequest = new MxrJsonRequest(Request.Method.GET, URLS.ADVERT_URL, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (ResponseChecker.isError(response)) {
                    return;
                }

                // The decoded body holds the ad; its typeValue field is itself a JSON string whose
                // fields depend on typeKey.
                String resp = ResponseDecoder.decode(JsonUtils.getString(response, "Body"));

                try {
                    JSONObject object = new JSONObject(resp);
                    AdvertisementModel advertisementModel = new AdvertisementModel();
                    advertisementModel.setAdId(object.getInt("id"));
                    advertisementModel.setName(JsonUtils.getString(object, "name"));
                    advertisementModel.setBannerUrl(JsonUtils.getString(object, "bannerUrl"));
                    advertisementModel.setTypeKey(object.getInt("typeKey"));
                    advertisementModel.setTypeValue(JsonUtils.getString(object, "typeValue"));
                    String typeValueString = advertisementModel.getTypeValue();
                    JSONObject typeObject;

                    // Each typeKey from 1 to 6, 8 and 9 reads its own fields from the typeValue
                    // object; any other key leaves only the common fields set. getInt throws
                    // JSONException for a missing field, which ends parsing without showing a
                    // dialog.
                    if (!TextUtils.isEmpty(typeValueString)) {
                        typeObject = new JSONObject(typeValueString);

                        if (advertisementModel.getTypeKey() == 1) {
                            advertisementModel.setBookGuid(JsonUtils.getString(typeObject, "id"));
                            advertisementModel.setBookName(JsonUtils.getString(typeObject, "name"));
                            advertisementModel.setBookAuthor(JsonUtils.getString(typeObject, "author"));
                            advertisementModel.setBookType(typeObject.getInt("type"));
                            advertisementModel.setRegion(region);
                        } else if (advertisementModel.getTypeKey() == 2) {
                            advertisementModel.setTempId(typeObject.getInt("tempId"));
                            advertisementModel.setTempName(JsonUtils.getString(typeObject, "tempName"));
                            advertisementModel.setModuleId(typeObject.getInt("moduleId"));
                            advertisementModel.setModuleName(JsonUtils.getString(typeObject, "moduleName"));
                            advertisementModel.setChannelType(typeObject.getInt("type"));
                            advertisementModel.setChannelSearch(JsonUtils.getString(typeObject, "search"));
                            advertisementModel.setChannelParam(typeObject.getInt("param"));
                        } else if (advertisementModel.getTypeKey() == 3) {
                            advertisementModel.setClass1Id(typeObject.getInt("class1Id"));
                            advertisementModel.setClass1Name(JsonUtils.getString(typeObject, "class1Name"));
                            // A null class2Id or class3Id is stored as id -1 with an empty name.
                            Boolean nullField = typeObject.isNull("class2Id");

                            if (!nullField) {
                                advertisementModel.setClass2Id(typeObject.getInt("class2Id"));
                                advertisementModel.setClass2Name(JsonUtils.getString(typeObject, "class2Name"));
                            } else {
                                advertisementModel.setClass2Id(-1);
                                advertisementModel.setClass2Name("");
                            }

                            nullField = typeObject.isNull("class3Id");

                            if (!nullField) {
                                advertisementModel.setClass3Id(typeObject.getInt("class3Id"));
                                advertisementModel.setClass3Name(JsonUtils.getString(typeObject, "class3Name"));
                            } else {
                                advertisementModel.setClass3Id(-1);
                                advertisementModel.setClass3Name("");
                            }
                        } else if (advertisementModel.getTypeKey() == 4) {
                            advertisementModel.setUrl(JsonUtils.getString(typeObject, "url"));
                        } else if (advertisementModel.getTypeKey() == 5) {
                            advertisementModel.setTopicId(typeObject.getInt("topicId"));
                            advertisementModel.setTopicName(JsonUtils.getString(typeObject, "topicName"));
                        } else if (advertisementModel.getTypeKey() == 6) {
                            advertisementModel.setSearch(typeObject.optString("search"));
                            advertisementModel.setId(typeObject.getInt("id"));
                            advertisementModel.setHomePageTempId(typeObject.getInt("tempId"));
                            boolean nonNullField = !typeObject.isNull("publishId");
                            // A null publishId is stored as 0.
                            advertisementModel.setPublishId(nonNullField ? typeObject.getInt("publishId") : 0);
                            advertisementModel.setHomePageName(JsonUtils.getString(typeObject, "name"));
                        } else if (advertisementModel.getTypeKey() == 8) {
                            int zoneId = typeObject.getInt("zoneId");
                            String zoneName = typeObject.optString("zoneName");
                            advertisementModel.setZoneId(zoneId);
                            advertisementModel.setZoneName(zoneName);
                        } else if (advertisementModel.getTypeKey() == 9) {
                            advertisementModel.setQaId(typeObject.optInt("qaId"));
                            advertisementModel.setQaName(JsonUtils.getString(typeObject, "qaName"));
                        }
                    } else if (advertisementModel.getTypeKey() == 7) {

                    }

                    // The dialog opens only when this ad id differs from the last stored one and
                    // the ad has a banner URL. The id is stored first, so the same ad does not
                    // open again until a different id arrives.
                    if (AppUtils2.getInstance().getAdId(mainActivity) != advertisementModel.getAdId() && !TextUtils.isEmpty(advertisementModel.getBannerUrl())) {
                        AppUtils2.getInstance().setAdId(mainActivity, advertisementModel.getAdId());
                        AdDialog adDialog = AdDialog.newInstance(advertisementModel);
                        FragmentTransaction transaction = mainActivity.getSupportFragmentManager().beginTransaction();
                        transaction.add(adDialog, "AdDialog");
                        // commitAllowingStateLoss avoids the exception a normal commit throws
                        // after the activity has saved its state.
                        transaction.commitAllowingStateLoss();
                        transaction.show(adDialog);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            // Network errors are ignored; no dialog is shown.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        RequestQueueManager.getInstance().add(advertRequest);
    }

    /**
     * Bound to the looper of the thread that creates the fragment; it receives banner lists from
     * showBanners and runs the 2 s delayed panel updates.
     */
    protected Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case bannerWhat:
                    // bannerView is null until initViews runs, so an earlier message is dropped.
                    if (bannerView != null) {
                        bannerView.setBanner((List<PressBanner>) msg.obj);
                    }

                    break;
            }
        }
    };
}
