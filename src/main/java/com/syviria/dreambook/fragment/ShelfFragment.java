/*
 * Shows the books of one shelf type in a three-column grid and lets the user select and delete
 * them. Books are read through ShelfBookQuery on an io thread, then copied into shelfBooks on the
 * main thread. Download callbacks change progress on that same list under a lock, while upload,
 * hub, event-bus and broadcast callbacks trigger a reload. Edit mode and the selection map, which
 * is also handed to the adapter, drive the delete bar, the activity's tab view and the parent
 * ShelfPageFragment. Listeners are registered in onViewCreated and released in onDestroyView, and
 * viewActive makes the progress, update-flag and queue callbacks return early outside that span.
 */
package com.syviria.dreambook.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.MainManageActivity;
import com.syviria.dreambook.adapter.BookShelfAdapter;
import com.syviria.dreambook.bus.EventBus;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.BusLoadShelfBooks;
import com.syviria.dreambook.model.BusShelfChange;
import com.syviria.dreambook.model.IDownloadListener;
import com.syviria.dreambook.model.LoadInfor;
import com.syviria.dreambook.model.UploadInfo;
import com.syviria.dreambook.util.AnalyticsTracker;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.ObserverHub;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.account.ShelfBookQuery;
import com.syviria.dreambook.util.bookstatus.BookStatusManager;
import com.syviria.dreambook.util.request.DownloadCacheManager;
import com.syviria.dreambook.util.request.DownloadManager2;
import com.syviria.dreambook.util.upload.BookUploadManager;
import com.syviria.dreambook.util.upload.UploadStateListener;
import com.syviria.dreambook.view.itemtouch.ItemHolderCallback;
import com.syviria.dreambook.view.itemtouch.ShelfTouchCallback;
import com.syviria.dreambook.view.widget.SpaceItemDecoration;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * One instance serves as adapter listener, download listener, hub observer, upload state listener
 * and drag callback; registerListeners hooks up four of these, and the adapter and drag roles are
 * wired in initRecyclerView.
 */
public class ShelfFragment extends Fragment implements View.OnClickListener, BookShelfAdapter.BookShelfListener, IDownloadListener, ObserverHub.Observer, UploadStateListener, ItemHolderCallback {

    private View emptyView, emptyButton;
    private RecyclerView recyclerView;
    /**
     * The same map is given to the adapter in initRecyclerView; removeSelectedBooks and
     * clearSelection empty it, and its emptiness decides whether the delete bar shows.
     */
    private HashMap<String, Book> selectedBooks = new HashMap<>();
    private BookShelfAdapter adapter;
    private ItemTouchHelper itemTouchHelper;
    private int type; // 0-最近阅读, 2-我喜欢
    /**
     * Set true in onViewCreated and false in onDestroyView; the progress, update-flag and queue
     * callbacks return at once while it is false.
     */
    private boolean viewActive = false;
    private ShelfChangeReceiver receiver;
    private MainManageActivity activity;
    /**
     * Backing list handed to the adapter; loadBooks and the download callbacks lock it while
     * changing its contents, and the callbacks post adapter refreshes through runOnUiThread.
     */
    private ArrayList<Book> shelfBooks = new ArrayList<>();
    private ArrayList<Book> pendingBooks = new ArrayList<>();
    private ImageView deleteImage;
    private ViewGroup deleteContainer;
    //需同步状态的书籍
    private List<Book> books;
    private ShelfPageFragment pageFragment;
    /**
     * Static, so every ShelfFragment instance reads and writes the same flag; onDestroyView resets
     * it to false.
     */
    public static boolean editMode;
    /**
     * Carries the delayed reload posted by setUserVisibleHint; hiding the page clears every
     * callback queued on it.
     */
    Handler handler = new Handler();
    /**
     * Keeps the empty placeholder in step with shelfBooks after full, insert and remove
     * notifications; it is registered in setupAdapter.
     */
    private RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            updateEmptyView();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            super.onItemRangeInserted(positionStart, itemCount);
            updateEmptyView();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            super.onItemRangeRemoved(positionStart, itemCount);
            updateEmptyView();
        }
    };

    /**
     * The type goes into the fragment arguments and is read back in onViewCreated, so it survives
     * fragment recreation.
     */
    public static ShelfFragment newInstance(int type) {
        ShelfFragment fragment = new ShelfFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        fragment.setArguments(bundle);
        return fragment;
    }

    //删除书籍警告提示框
    private void showDeleteDialog(int res, MaterialDialog.SingleButtonCallback callback) {

        new MaterialDialog.Builder(activity)
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .content(getResources().getString(res))
                .contentColor(activity.getResources().getColor(R.color.text_normal_color))
                .positiveText(activity.getResources().getString(R.string.delete_book))
                .positiveColor(activity.getResources().getColorStateList(R.color.dialog_button_color_selector))
                .onPositive(callback)
                .negativeText(activity.getResources().getString(R.string.cancel))
                .negativeColor(activity.getResources().getColor(R.color.text_assistant_color))
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .build().show();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a MainManageActivity, otherwise this cast throws.
        activity = (MainManageActivity) context;
        // Found by tag at attach time, so it can be null if that fragment is not yet in the
        // manager.
        pageFragment = (ShelfPageFragment) activity.getSupportFragmentManager().findFragmentByTag(
                "ShelfPageFragment");
    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();
        switch (vId) {
            case R.id.empty_button:
                activity.switchToBookstore();
                break;
            // The delete tap is tracked per shelf type before asking for confirmation, and the
            // confirm tap is tracked again inside the dialog callback.
            case R.id.tv_delete:
                switch (type) {
                    case 0:
                        AnalyticsTracker.getInstance(activity).trackPressDeleteInBookshelfLastestReading();
                        break;
                    case 1:
                        AnalyticsTracker.getInstance(activity).trackPressDeleteInBookshelfDownloaded();
                        break;
                    case 2:
                        AnalyticsTracker.getInstance(activity).trackPressDeleteInBookshelfLike();
                        break;
                }
                showDeleteDialog(R.string.tip_delete_book, new MaterialDialog.SingleButtonCallback() {

                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        switch (type) {
                            case 0:
                                AnalyticsTracker.getInstance(activity).trackPressDeleteOKInBookshelfLastestReading();
                                break;
                            case 1:
                                AnalyticsTracker.getInstance(activity).trackPressDeleteOKInBookshelfDownloaded();
                                break;
                            case 2:
                                AnalyticsTracker.getInstance(activity).trackPressNoLikeDeleteInBookshelfLike();
                                break;
                        }
                        // Storage is updated first, then the BusShelfChange post reaches
                        // updateShelf, which reloads with loadBooks(true) and so shows the
                        // shortened shelf.
                        removeSelectedBooks();
                        EventBus.getInstance().post(new BusShelfChange());
                    materialDialog.dismiss();
                }  });
                break;
        }
    }
    @Override
    public void onItemHolderChanged(RecyclerView.ViewHolder viewHolder) {
        // Starts a drag for whatever holder the adapter hands over through ItemHolderCallback.
        itemTouchHelper.startDrag(viewHolder);
    }

    /**
     * Reloads the shelf when the ".change_percent" broadcast arrives.
     */
    private class ShelfChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (".change_percent".equals(intent.getAction())) {
                reloadBooks();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_shelf, container, false);
        receiver = new ShelfChangeReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(".change_percent");
        // Registered with the highest priority on each view creation; onDestroyView unregisters
        // it.
        filter.setPriority(Integer.MAX_VALUE);
        getActivity().registerReceiver(receiver, filter);
        return view;
    }

    @Override
    public void onDestroyView() {
        viewActive = false;
        editMode = false;
        unregisterListeners();
        // unregisterReceiver throws when the receiver is not registered; that failure is swallowed
        // so the rest of the teardown still runs.
        try {
            getActivity().unregisterReceiver(receiver);
        } catch (Exception e) {
        }
        super.onDestroyView();
    }

    @Override
    public void onBookDownload(Book book) {

    }

    /**
     * Clamps the cached byte count to the book size and caps the result at 99.9, so only
     * onDownloadSuccessful shows 100. Example: size 1000 with 250 cached gives 25.0; 1200 cached
     * is clamped to 1000, giving 100, then capped to 99.9.
     */
    @Override
    public void onDownLoading(LoadInfor load) {
        if (!viewActive) {
            return;
        }
        if (load != null) {
            float progress = 0;
            long totalProgress = DownloadCacheManager.getInstance().getProgress(load.getBookGUID());
            if (totalProgress > load.getBookSize()) {
                totalProgress = load.getBookSize();
            }
            progress = totalProgress * 100.0f / load.getBookSize();
            if (progress > 99.9f) {
                progress = 99.9f;
            }
            synchronized (shelfBooks) {
                updateDownloadProgress(shelfBooks.iterator(), load.getBookGUID(), progress);
            }
        }
    }

    /**
     * For each book whose GUID matches, stores the percent and load state 2, fills a missing cover
     * path from the database, and posts one adapter refresh per match; the database read runs on
     * the caller's thread while the caller holds the list lock.
     */
    private void updateDownloadProgress(Iterator<Book> iterator, String guid, float progress) {
        while (iterator.hasNext()) {
            Book item = iterator.next();
            if (item.getGUID().equals(guid)) {
                item.setDownloadPercent(progress);
                item.setLoadState(2);
                if (TextUtils.isEmpty(item.getCoverImagePath())) {
                    Book bookData = DatabaseHelper.getInstance(activity).getBookByGuid(item.getGUID());
                    if (bookData != null) {
                        item.setCoverImagePath(bookData.getCoverImagePath());
                    }

                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.flushPendingRefresh();
                    }
                });
            }
        }
    }

    @Override
    public void onProgress(String id, long progress, long fileSize, boolean onPause) {
        if (!viewActive) {
            return;
        }
        // The cast before dividing keeps the fraction: 300 of 1200 gives 25.0 rather than integer
        // 0. Unlike onDownLoading, no clamp or 99.9 cap is applied here.
        float itemProgress = (float) progress / fileSize * 100.0f;
        synchronized (shelfBooks) {
            updateDownloadProgress(shelfBooks.iterator(), id, itemProgress);
        }
    }

    /**
     * Marks every matching book as fully downloaded with load state 3, then refreshes the adapter
     * on the UI thread.
     */
    @Override
    public void onDownloadSuccessful(LoadInfor load) {
        if (!viewActive) {
            return;
        }
        if (load != null) {
            synchronized (shelfBooks) {
                for (Book item : shelfBooks) {
                    if (item.getGUID().equals(load.getBookGUID())) {
                        item.setDownloadPercent(100f);
                        item.setLoadState(3);
                    }
                }
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.flushPendingRefresh();
                }
            });
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The type must be read before initEmptyView and initRecyclerView, since both branch on
        // it; loadBooks(true) then loads even if the page is not yet visible to the user.
        viewActive = true;
        type = getArguments().getInt("type");
        initEmptyView(view);
        initRecyclerView(view);
        registerListeners();
        loadBooks(true);
    }

    /**
     * 刷新书籍
     */
    @Subscribe
    public void refreshShelfBooks(BusLoadShelfBooks books) {
        reloadBooks();
    }
    private void initEmptyView(View layout) {
        emptyView = layout.findViewById(R.id.empty_view);
        emptyButton = layout.findViewById(R.id.empty_button);
        ImageView image = (ImageView) layout.findViewById(R.id.empty_image);
        TextView text = (TextView) layout.findViewById(R.id.empty_text);
        emptyButton.setOnClickListener(this);
        // Type 0 hides the go-to-bookstore button, type 2 swaps in the liked-shelf image and text,
        // and type 1 keeps the layout's defaults.
        switch (type) {
            case 0:
                text.setText(getResources().getString(R.string.no_recent_read));
                emptyButton.setVisibility(View.GONE);
                break;
            case 2:
                image.setImageResource(R.drawable.icon_not_like);
                text.setText(getResources().getString(R.string.not_like_book));
                break;
            case 1:
                break;
        }
    }

    private void setupAdapter(RecyclerView recyclerView, RecyclerView.Adapter adapter) {
        recyclerView.setAdapter(adapter);
        adapter.registerAdapterDataObserver(dataObserver);
        // Called right away because registering the observer reports nothing about the current
        // contents.
        updateEmptyView();
    }

    private void initRecyclerView(View layout) {
        deleteContainer = (ViewGroup) layout.findViewById(R.id.shelf_delete);
        deleteImage = (ImageView) layout.findViewById(R.id.tv_delete);
        recyclerView = (RecyclerView) layout.findViewById(R.id.recyclerView);
        // The adapter is built on shelfBooks itself, so reloads change that list in place and then
        // notify.
        adapter = new BookShelfAdapter(activity, shelfBooks, this);
        adapter.setSelectedBooks(selectedBooks);
        adapter.setSortMode(type);
        adapter.setListener(this);
        // Three books per row.
        GridLayoutManager layoutManager = new GridLayoutManager(activity,3);
        recyclerView.setLayoutManager(layoutManager);
        setupAdapter(recyclerView, adapter);
        ShelfTouchCallback callback = new ShelfTouchCallback(adapter);
        callback.setDragEnabled(false);
        itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
        int l = getResources().getDimensionPixelSize(R.dimen.login_register_10);
        recyclerView.addItemDecoration(new SpaceItemDecoration(l));
        deleteImage.setOnClickListener(this);
    }

    /**
     * Each registration here is undone in unregisterListeners, which onDestroyView calls.
     */
    private void registerListeners() {
        EventBus.getInstance().register(this);
        BookUploadManager.getInstance().addStateListener(this);
        DownloadManager2.getInstance(activity).registerDownloadListener(this);
        ObserverHub.getInstance().addObserver(this);
    }

    private void unregisterListeners() {
        EventBus.getInstance().unregister(this);
        BookUploadManager.getInstance().removeStateListener(this);
        // The download manager and the hub are released by this instance's toString() key rather
        // than by the object.
        DownloadManager2.getInstance(activity).unregisterDownloadListener(this.toString());
        ObserverHub.getInstance().removeObserver(this.toString());
    }

    private void updateEmptyView() {
        emptyView.setVisibility(shelfBooks.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Deletes each selected book from shelf storage and drops it through the iterator, which
     * avoids a concurrent-modification error; the map is empty afterwards.
     */
    private void removeSelectedBooks() {
        Iterator<Map.Entry<String, Book>> iterator = selectedBooks.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Book> entry = iterator.next();
            Book book = entry.getValue();
            ShelfBookQuery.getInstance().removeBook(activity, book.getGUID());
            iterator.remove();
        }
    }

    @Override
    public void onUpdateQueueView() {
        if (!viewActive) {
            return;
        }
        reloadBooks();
    }

    /**
     * Passing false makes loadBooks give up while this page is not visible to the user.
     */
    public void reloadBooks() {
        loadBooks(false);
    }

    /**
     * 同步书籍状态
     */
    private void syncBookStatus() {
        // Status 1 is cleared once the shelf copy no longer needs an update. Other statuses are
        // copied onto the shelf book together with ExtStr2.
        // A copy, because clearing a status below removes it from the manager's list.
        books = new ArrayList<Book>(BookStatusManager.getInstance(activity).getBooks());

        // Nothing to sync when the manager holds no books, so the adapter refresh is skipped too.
        if (books.size() == 0)
            return;
        // Compares every status book with every shelf book by GUID. Example: a status-1 entry
        // whose shelf book no longer needs an update is removed from the manager, while a status-3
        // entry has 3 and its ExtStr2 copied onto the shelf book.
        for (final Book statusBook : books) {
            for (final Book book : shelfBooks) {
                if (statusBook.getGUID().equals(book.getGUID())) {
                    int status = statusBook.getBookStatus();
                    if (status == 1) {
                        if (!book.isNeedUpdate()) {
                            BookStatusManager.getInstance(activity).removeBook(statusBook.getGUID());
                        }
                    } else {
                        book.setBookStatus(status);
                        book.setExtStr2(statusBook.getExtStr2());
                    }
                }
            }
        }
        // One refresh after all statuses are applied.
        adapter.flushPendingRefresh();
    }

    /**
     * With the flag false, the load checks getUserVisibleHint before the query, after it and again
     * on the main thread, and drops out if the page is hidden at any of these points.
     */
    public void loadBooks(final boolean clearPendingStopLoading) {
        Observable.create(new Observable.OnSubscribe<ArrayList<Book>>() {
            @Override
            public void call(Subscriber<? super ArrayList<Book>> subscriber) {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                if (!clearPendingStopLoading && !getUserVisibleHint()) {
                    return;
                }
                ArrayList<Book> pgBooks = null;
                // Type 1 leaves pgBooks null; the main-thread callback then returns, so that shelf
                // keeps its current contents.
                switch (type) {
                    case 1:
                        break;
                    case 2:
                        pgBooks = ShelfBookQuery.getInstance().getBooksByType(activity, type);
                        break;
                    case 0:
                        List<Book> recentBooks = ShelfBookQuery.getInstance().getBooksByType(activity, 0);
                        // The recent books are copied into a new ArrayList to match the emitted
                        // type.
                        pgBooks = new ArrayList<>();
                        pgBooks.addAll(recentBooks);
                            break;

                }
                if (!clearPendingStopLoading && !getUserVisibleHint()) {
                    return;
                }
                subscriber.onNext(pgBooks);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<ArrayList<Book>>() {
            @Override
            public void call(ArrayList<Book> books) {
                if (books == null) {
                    return;
                }
                if(!clearPendingStopLoading&&!getUserVisibleHint()){
                    return;
                }
                // Replaced under the same lock the download callbacks hold, so progress updates
                // never see a half-filled list.
                synchronized (shelfBooks) {
                    shelfBooks.clear();
                    shelfBooks.addAll(books);
                }
                // The adapter exists only after initRecyclerView; status sync needs the refreshed
                // list, so it runs after the notify.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    syncBookStatus();
                }
                // When the current page ends up with no books, it leaves edit mode.
                // The liked shelf (type 2) is page 0 and the recent one (type 0) page 1.
                if (shelfBooks.isEmpty() && pageFragment.isCurrentPage(type == 2 ? 0 : 1)) {
                    onEditModeChanged(false);
                }
                // Re-syncs the delete bar with the selection, which may still hold books from
                // before the reload.
                onSelectionChanged(selectedBooks);
            }
        });
    }

    public boolean isShelfEmpty() {
        return shelfBooks.isEmpty();
    }

    /**
     * Falls back to getActivity when onAttach has not yet set activity. Entering edit mode shows
     * the delete bar only if something is already selected; leaving always hides it. Paging
     * between shelves is disabled while editing.
     */
    @Override
    public void onEditModeChanged(boolean editMode) {
        if (activity == null) {
            if (getActivity() == null) {
                return;
            } else
                activity = (MainManageActivity) getActivity();
        }
        if (editMode) {
            // Assigns the static flag that all instances share, not the parameter.
            this.editMode = true;
            activity.hideTabView();
            if (!selectedBooks.isEmpty()) {
                deleteContainer.setVisibility(View.VISIBLE);
            }
            adapter.flushPendingRefresh();
            if (pageFragment != null) {
                pageFragment.showFinishButton();
            }
        } else {
            this.editMode = false;
            activity.showTabView();
            deleteContainer.setVisibility(View.GONE);
            adapter.flushPendingRefresh();
            if (pageFragment != null) {
                pageFragment.showMenuButton();
            }
        }
        pageFragment.setSwipeEnabled(!editMode);
        pageFragment.updateTabColors(editMode);
    }

    @Override
    public void onSelectionChanged(HashMap<String, Book> selectedBooks) {
        // The delete bar is found in initRecyclerView, so calls made before the view exists are
        // ignored.
        if (deleteContainer == null) {
            return;
        }
        deleteContainer.setVisibility(selectedBooks.isEmpty() ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onChanged2(final List<String> guids) {
        if (!viewActive) {
            return;
        }
        // Runs on the UI thread; GUIDs are flagged as needing an update only while a network is
        // available, and otherwise the call has no effect.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boolean hasNetwork = AppUtils2.getInstance().hasNetwork(activity);
                if (hasNetwork) {
                    for (String guid : guids) {
                        for (Book item : shelfBooks) {
                            if (item.getGUID().equals(guid)) {
                                item.setIsNeedUpdate(true);
                            }
                        }
                    }
                    adapter.flushPendingRefresh();
                }
            }
        });
    }

    @Subscribe
    public void updateShelf(BusShelfChange busShelfChange) {
        // Passes true so the reload happens even when this page is not the visible one.
        loadBooks(true);
    }

    public boolean interceptTouch(MotionEvent event) {
        // Always reports the touch as intercepted, whatever the event.
        return true;
    }

    @Override
    public void onQueueUpdated(List<UploadInfo> list) {
        if (!viewActive) {
            return;
        }
        reloadBooks();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Becoming visible re-syncs the delete bar and schedules a reload 80 ms later; becoming
        // hidden cancels that reload and anything else queued on the handler.
        if (isVisibleToUser) {
            onSelectionChanged(selectedBooks);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    reloadBooks();
                }
            }, 80);
        } else {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Clears only the map; the adapter and the delete bar are not refreshed here.
     */
    public void clearSelection() {
        selectedBooks.clear();
    }

    @Override
    public void onBookUpdated(Book book) {
        // Drops the book from the status manager and from shelf storage, then the BusShelfChange
        // post makes updateShelf reload the shelf.
        BookStatusManager.getInstance(activity).removeBook(book.getGUID());
        ShelfBookQuery.getInstance().removeBook(activity, book.getGUID());
        EventBus.getInstance().post(new BusShelfChange());
    }

    public void notifyAdapterEditMode(boolean editModel) {
        if(adapter!=null) {
            // Sets clickability on the adapter, then rebinds every item.
            adapter.setClickEnabled(editModel);
            adapter.notifyDataSetChanged();
        }
    }

    public interface ShelfEditListener{
        void onEditClick();
        void onRefreshClick();
        void onPurchaseHistoryClick();
        void onDiyBookClick();
    }
}
