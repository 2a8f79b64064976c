/*
 * Builds the bookshelf screen: a toolbar with a two-tab TabLayout bound to a ShelfViewPager whose
 * pages are two ShelfFragment instances. onAttach keeps the host MainManageActivity. onViewCreated
 * then builds the page list, adapter, tabs and click listeners, and restores the page saved in
 * SharedPreferences; onPageSelected saves every later page change. Edit, menu, touch and reload
 * requests all go to whichever ShelfFragment sits at the pager's current item, looked up in
 * shelfFragments, which the adapter keeps in step with the instances the FragmentManager actually
 * attaches. The fragment registers with ObserverHub so onChanged2 can toggle the update dot and
 * reload the current shelf, and it unregisters in onDestroyView.
 */
package com.syviria.dreambook.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.DIYBookActivity;
import com.syviria.dreambook.activity.MainManageActivity;
import com.syviria.dreambook.activity.PurchaseHistoryActivity;
import com.syviria.dreambook.util.AnalyticsTracker;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.ObserverHub;
import com.syviria.dreambook.util.bookstatus.BookStatusManager;
import com.syviria.dreambook.view.widget.ShelfMenuPopup;
import com.syviria.dreambook.view.widget.ShelfViewPager;
import com.syviria.react.UserInfoActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Bookshelf page: a toolbar with tabs above a pager of shelf fragments.
 */
public class ShelfPageFragment extends Fragment implements TabLayout.OnTabSelectedListener, ViewPager.OnPageChangeListener,
        View.OnClickListener, ShelfFragment.ShelfEditListener, ObserverHub.Observer {

    /**
     * SharedPreferences file and key for the last selected page index, written by savePageNum and
     * read back by getSavedPage.
     */
    private final String PREFS_NAME = "share_pre_shelf";
    private final String PAGE_NUM = "page_num";

    private int tabMarginTop = 0;
    private final int TAB_INDEX_START = 0;
    /**
     * Milliseconds the finish button stays highlighted before highlightHandler restores its normal
     * image.
     */
    private final int HANDLER_DELAY_TIME = 500;
    /**
     * Message codes for highlightHandler: START shows the highlighted image and END restores the
     * normal one.
     */
    private final int START = 0, END = 1;

    private MainManageActivity activity;
    private Toolbar toolbar;

    private ImageView updatePoint;
    private ImageView finishButton;
    private ImageView meButton;
    private ViewGroup menuContainer;
    private ShelfMenuPopup menuPopup;

    /**
     * Static, so it is shared by every instance; it is set true in onViewCreated and false in
     * onDestroyView.
     */
    public static boolean isActive;


    /**
     * Index last reported by onPageSelected, used by updateTabColors to decide which tab to leave
     * alone; setCurrentPage only changes it through that pager callback.
     */
    private int currentPage;

    private TabLayout tabLayout;
    private ShelfViewPager viewPager;
    private ShelfPagerAdapter pagerAdapter;

    /**
     * Time in milliseconds of the last click onClick accepted; any click within 800 ms of it is
     * dropped.
     */
    private long lastClickTime;

    /**
     * Page fragments indexed by pager position, filled by initFragments and overwritten by the
     * adapter's instantiateItem with the attached instances.
     */
    private ArrayList<ShelfFragment> shelfFragments = new ArrayList<ShelfFragment>();


    private int statusBarHeight = 0;

    /**
     * A Handler built with no Looper argument is bound to the thread that creates the fragment, so
     * handleMessage touches finishButton on that thread.
     */
    private Handler highlightHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case START:
                    // Cancelling a pending END lets a second START restart the timer: with starts
                    // at 0 ms and 300 ms, the highlight ends at 800 ms rather than at 500 ms.
                    highlightHandler.removeMessages(END);
                    finishButton.setImageResource(R.drawable.shelf_edit_finish_highlight);
                    highlightHandler.sendEmptyMessageDelayed(END, HANDLER_DELAY_TIME);
                    break;
                case END:
                    finishButton.setImageResource(R.drawable.shelf_edit_finish);
                    break;
            }
        }
    };

    /**
     * Finds the toolbar's title TextView by matching each TextView child's text against
     * getTitle(), then sets the tab layout's left margin to that view's x so the tabs start under
     * the title. It detaches itself at the end, whether or not the title was found, so it runs on
     * one layout pass only.
     */
    private ViewTreeObserver.OnGlobalLayoutListener titleAlignListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            int count = toolbar.getChildCount();
            TextView tv = null;
            for (int i = 0; i < count; i++) {
                View view = toolbar.getChildAt(i);
                if ((view instanceof TextView) && toolbar.getTitle() != null) {
                    if (toolbar.getTitle().equals(((TextView) view).getText().toString())) {
                        tv = (TextView) view;
                        break;
                    }
                }
            }
            if (tv != null) {
                // The cast requires the TabLayout's parent to be a LinearLayout; any other parent
                // type throws ClassCastException here.
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tabLayout.getLayoutParams();
                layoutParams.setMargins((int) tv.getX(), 0, 0, 0);
                tabLayout.setLayoutParams(layoutParams);
                tabLayout.invalidate();
            }
            toolbar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }
    };

    /**
     * commit() writes to disk synchronously, so the saved index is in place before this returns.
     */
    private void savePageNum(int index) {
        SharedPreferences preferences = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(PAGE_NUM, index);
        editor.commit();
    }

    /**
     * Requires the tab to carry the custom view from createTabView; a tab without one makes view
     * null and findViewById throws.
     */
    private void updateTabStyle(TabLayout.Tab tab, boolean isSelected) {
        View view = tab.getCustomView();
        TextView tv = (TextView) view.findViewById(R.id.tab_title);
        if (isSelected) {
            tv.setTypeface(Typeface.DEFAULT_BOLD);
            tv.setTextColor(getResources().getColor(R.color.bookshelf_case_typeface_select));
        } else {
            tv.setTypeface(Typeface.DEFAULT);
            tv.setTextColor(getResources().getColor(R.color.bookshelf_case_typeface_nor));
        }
    }

    /**
     * Tab 0 starts in the selected style because the first tab is the one selected when the tabs
     * are created, before the saved page is restored.
     */
    private View createTabView(int index) {
        View view = LayoutInflater.from(activity).inflate(R.layout.shelfpage_tab_item, null);
        TextView tv = (TextView) view.findViewById(R.id.tab_title);
        tv.setText(getTabTitle(index));
        if (index == 0) {
            tv.setTypeface(Typeface.DEFAULT_BOLD);
            tv.setTextColor(getResources().getColor(R.color.bookshelf_case_typeface_select));
        } else {
            tv.setTypeface(Typeface.DEFAULT);
            tv.setTextColor(getResources().getColor(R.color.bookshelf_case_typeface_nor));
        }
        return view;
    }

    public static ShelfPageFragment newInstance() {
        ShelfPageFragment shelfPageFragment = new ShelfPageFragment();

        return shelfPageFragment;
    }

    /**
     * Only indices 0 and 1 have titles; any other index yields null.
     */
    private String getTabTitle(int index) {
        switch (index) {
            case 0:
                return getResources().getString(R.string.shelf_like);
            case 1:
                return getResources().getString(R.string.shelf_last_read);
            default:
                return null;
        }
    }

    /**
     * Defaults to 0 and clamps to the last page, so a stored 3 with a count of 2 gives 1. The
     * adapter must already be set on viewPager.
     */
    private int getSavedPage() {
        SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        int page = prefs.getInt(PAGE_NUM, 0);
        if (page >= viewPager.getAdapter().getCount()) {
            page = viewPager.getAdapter().getCount() - 1;
        }
        return page;
    }

    @Override
    public void onTabSelected(final TabLayout.Tab tab) {
        updateTabStyle(tab, true);
    }

    /**
     * The insertion order fixes the pager positions: position 0 gets ShelfFragment.newInstance(2)
     * and position 1 gets newInstance(0).
     */
    private void initFragments() {
        shelfFragments.add(ShelfFragment.newInstance(2));
        shelfFragments.add(ShelfFragment.newInstance(0));
    }

    /**
     * Returns null only before onViewCreated has set viewPager; after that it is the list entry at
     * the pager's current item.
     */
    private ShelfFragment getCurrentFragment() {
        if (viewPager == null) {
            return null;
        }
        int current = viewPager.getCurrentItem();
        return shelfFragments.get(current);
    }

    /**
     * Logs the edit press, then puts the current shelf into edit mode; it does nothing to any
     * shelf before the view exists.
     */
    @Override
    public void onEditClick() {
        AnalyticsTracker.getInstance(activity).trackPressEditButton();
        ShelfFragment fragment = getCurrentFragment();
        if (fragment == null) {
            return;
        }
        fragment.onEditModeChanged(true);
    }

    /**
     * Ignored before the view exists or when the index is 2 or more. When the page actually
     * changes, setCurrentItem fires onPageSelected, which records and saves the index.
     */
    public void setCurrentPage(final int pageIndex) {
        if (viewPager == null) {
            return;
        }
        if (pageIndex >= pagerAdapter.getCount()) {
            return;
        }
        viewPager.setCurrentItem(pageIndex);
    }

    @Override
    public void onTabUnselected(final TabLayout.Tab tab) {
        updateTabStyle(tab, false);
    }

    @Override
    public void onTabReselected(final TabLayout.Tab tab) {

    }

    /**
     * Fixed two-page adapter. getItem hands out the prebuilt instances from shelfFragments instead
     * of creating new ones.
     */
    private class ShelfPagerAdapter extends FragmentPagerAdapter {

        public ShelfPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            return shelfFragments.get(position);
        }

        /**
         * FragmentPagerAdapter reuses a fragment already held by the FragmentManager under its
         * tag, for example after the activity is recreated, so the returned instance can differ
         * from the list entry. Writing it back keeps getCurrentFragment pointing at the fragment
         * actually on screen.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ShelfFragment fragment = (ShelfFragment) super.instantiateItem(container, position);
            shelfFragments.set(position, fragment);
            return fragment;
        }
    }

    /**
     * Drops the book's update record and hides the dot once BookStatusManager has no books left.
     */
    public void clearUpdateRecord(String bookId){
        BookStatusManager.getInstance(activity).removeBook(bookId);
        if(BookStatusManager.getInstance(getContext()).getBooks().isEmpty()){
            updatePoint.setVisibility(View.GONE);
        }
    }

    /**
     * ObserverHub callback. Views are touched only inside runOnUiThread. A non-empty list shows
     * the dot and reloads the current shelf, and an empty list hides the dot.
     */
    @Override
    public void onChanged2(final List<String> bookIds) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!bookIds.isEmpty() && updatePoint != null) {
                    updatePoint.setVisibility(View.VISIBLE);
                    getCurrentFragment().reloadBooks();
                } else {
                    updatePoint.setVisibility(View.GONE);
                }
            }
        });
    }


    /**
     * The cast requires the host to be a MainManageActivity. On API 21 and above it hides the
     * status bar when the fragment attaches.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (MainManageActivity) context;
        if(activity!=null&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            activity.setStatusBarVisible(false);
        }
    }

    /**
     * One 800 ms debounce covers all three buttons, so a tap on any of them blocks the others for
     * that time.
     */
    @Override
    public void onClick(View v) {
        if (System.currentTimeMillis() - lastClickTime < 800) {
            return;
        }
        lastClickTime = System.currentTimeMillis();
        switch (v.getId()) {
            // Leaving edit mode also clears whatever books were selected on the current shelf.
            case R.id.tv_finish:
                ShelfFragment fragment = getCurrentFragment();
                if (fragment == null) {
                    return;
                }
                fragment.onEditModeChanged(false);
                fragment.clearSelection();
                break;
            case R.id.shelf_menu:
                AnalyticsTracker.getInstance(activity).trackBookshelfTopRightMenuClick();
                if (menuPopup.isShowing()) {
                    return;
                }
                // The popup is anchored top-right: its x offset is measured from the right edge,
                // and its y offset is the status bar height plus a dimension resource.
                menuPopup.showAtLocation(menuContainer, Gravity.RIGHT | Gravity.TOP,
                        activity.getResources().getDimensionPixelOffset(R.dimen.login_register_10),
                        AppUtils.getInstance().getStatusBarHeight(getContext()) +
                                activity.getResources().getDimensionPixelOffset(R.dimen.login_register_40));
                // The popup's edit entry is enabled only when a current shelf exists and is not
                // empty.
                fragment = getCurrentFragment();
                if (fragment != null && !fragment.isShelfEmpty()) {
                    menuPopup.setEditEnabled(true);
                } else {
                    menuPopup.setEditEnabled(false);
                }
                break;
            case R.id.iv_me:
                Intent intent = new Intent(activity, UserInfoActivity.class);
                startActivity(intent);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_shelf_page, container, false);
    }

    /**
     * Clears the static flag and unregisters from ObserverHub before the views go away, so
     * onChanged2 stops arriving for this view.
     */
    @Override
    public void onDestroyView() {
        isActive = false;
        ObserverHub.getInstance().removeObserver(this.toString());
        super.onDestroyView();
    }

    /**
     * A hide/show cycle does not call onAttach again, so the status bar is hidden again here each
     * time the fragment becomes visible on API 21 and above.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden && activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.setStatusBarVisible(false);
        }
    }

    /**
     * The order of steps matters. initFragments runs before the adapter is set because getItem
     * reads shelfFragments. Custom tab views are installed after setupWithViewPager because that
     * call rebuilds the tabs from the adapter. setCurrentPage runs last because getSavedPage reads
     * the adapter's count.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        statusBarHeight = AppUtils.getInstance().getStatusBarHeight(activity);
        isActive = true;
        initFragments();
        menuPopup = new ShelfMenuPopup(getContext(), this);
        updatePoint = (ImageView) view.findViewById(R.id.point_update);
        menuContainer = (ViewGroup) view.findViewById(R.id.shelf_menu);
        finishButton = (ImageView) view.findViewById(R.id.tv_finish);
        meButton = (ImageView) view.findViewById(R.id.iv_me);
        tabLayout = (TabLayout) view.findViewById(R.id.tablayout);
        viewPager = (ShelfViewPager) view.findViewById(R.id.shelf_page);
        pagerAdapter = new ShelfPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.setShelfPageFragment(this);
        viewPager.addOnPageChangeListener(this);
        // With two pages, a limit of 1 keeps both shelves alive whichever page is shown.
        viewPager.setOffscreenPageLimit(1);
        toolbar.setNavigationIcon(null);

        tabLayout.setupWithViewPager(viewPager);
        tabLayout.addOnTabSelectedListener(this);
        // Two iterations, matching the adapter's fixed count of 2.
        for (int i = 0; i < 2; i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                tab.setCustomView(createTabView(i));
            }
        }


        finishButton.setOnClickListener(this);
        meButton.setOnClickListener(this);
        menuContainer.setOnClickListener(this);
        ObserverHub.getInstance().addObserver(this);
        // Shows the update dot right away if book status records already exist when the view is
        // built.
        if (!BookStatusManager.getInstance(getContext()).getBooks().isEmpty()) {
            updatePoint.setVisibility(View.VISIBLE);
        }

        setCurrentPage(getSavedPage());
    }

    public void onEditModeChanged(boolean isEdit) {

    }

    @Override
    public void onDiyBookClick() {
        AnalyticsTracker.getInstance(activity).trackPressDIYbookButton();
        Intent intent = new Intent(getActivity(), DIYBookActivity.class);
        getActivity().startActivity(intent);
    }

    /**
     * Resets every tab except the current page to the unselected style.
     */
    public void updateTabColors(boolean visible) {
        // Each tab must already carry a custom view with R.id.tab_title, which onViewCreated
        // installs.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TextView tv = (TextView) tabLayout.getTabAt(i).getCustomView().findViewById(R.id.tab_title);
            if (i != currentPage) {
                tv.setTypeface(Typeface.DEFAULT);
                tv.setTextColor(getResources().getColor(R.color.bookshelf_case_typeface_nor));
            }
        }
    }

    @Override
    public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {

    }

    /**
     * Saving the index here means the next onViewCreated reopens on this page; each of the two
     * pages then logs its own analytics event.
     */
    @Override
    public void onPageSelected(final int position) {
        currentPage = position;
        savePageNum(currentPage);
        switch (position) {
            case 0:
                AnalyticsTracker.getInstance(activity).trackPressBookshelfLikeButton();
                break;
            case 1:
                AnalyticsTracker.getInstance(activity).trackPressBookshelfLastestReadingButton();
                break;
            case 2:
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(final int state) {

    }

    public void onRefresh() {
    }

    /**
     * Each call restarts the highlight through highlightHandler, as traced in its START case.
     */
    public void startHighlight() {
        highlightHandler.sendEmptyMessage(START);
    }

    /**
     * showMenuButton and showFinishButton swap the two controls, so after either call exactly one
     * of them is visible.
     */
    public void showMenuButton() {
        finishButton.setVisibility(View.GONE);
        menuContainer.setVisibility(View.VISIBLE);
    }

    public void showFinishButton() {
        menuContainer.setVisibility(View.GONE);
        finishButton.setVisibility(View.VISIBLE);
    }

    public void onShelfShown() {
    }

    @Override
    public void onRefreshClick() {
        AnalyticsTracker.getInstance(activity).trackPressRenewbooks();
        activity.showShelfUpdateAllDialog();
    }

    /**
     * The TabLayout's first child is taken as the LinearLayout holding the tab views. Turning off
     * pager scrolling and tab clicks together keeps the user from changing pages by either route.
     */
    public void setSwipeEnabled(boolean enable) {
        viewPager.setScrollEnable(enable);
        LinearLayout ll = (LinearLayout) tabLayout.getChildAt(0);
        for (int i = 0; i < ll.getChildCount(); i++) {
            View view = ll.getChildAt(i);
            if(view == null){
                continue;
            }
            view.setClickable(enable);
        }
    }

    /**
     * check if this is the active page.
     */
    public boolean isCurrentPage(int position) {
        return position == viewPager.getCurrentItem();
    }

    /**
     * Started from the activity with request code 1, so the result reaches the activity's
     * onActivityResult rather than this fragment's.
     */
    @Override
    public void onPurchaseHistoryClick() {
        AnalyticsTracker.getInstance(activity).trackMyBuyHistory();
        Intent intent = new Intent(activity, PurchaseHistoryActivity.class);
        activity.startActivityForResult(intent, 1);
    }

    /**
     * Reports the event as consumed when there is no current shelf; otherwise the shelf's
     * interceptTouch decides.
     */
    public boolean onShelfTouch(MotionEvent event) {
        ShelfFragment fragment = getCurrentFragment();
        if (fragment == null) {
            return true;
        }
        return fragment.interceptTouch(event);
    }

    /**
     * Passes the edit flag to the current shelf's adapter; it is a no-op before the view exists.
     */
    public void setEditable(boolean isEdit) {
        ShelfFragment fragment = getCurrentFragment();
        if (fragment != null) {
            fragment.notifyAdapterEditMode(isEdit);
        }
    }
}
