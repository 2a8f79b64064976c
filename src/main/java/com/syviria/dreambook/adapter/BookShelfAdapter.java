/*
 * Drives a RecyclerView shelf of Book items: it binds each row's cover, title, checkbox and
 * progress widget from the book's load type, load state and download percent, and turns taps into
 * download, pause, update, upload or open actions. Clicks arrive through onClick, which throttles
 * them. In edit mode a click toggles the row checkbox; otherwise handleItemClick sends it to the
 * upload, download or open path, and each networked path checks for a connection and asks for
 * confirmation when the connection is not Wi-Fi. Shared state is the caller's books list
 * (reordered in place by drag callbacks and saved per sortMode on drop), the selectedBooks map
 * keyed by GUID, which is read without a null check and so must be supplied through
 * setSelectedBooks before edit-mode binding or checkbox changes, and the static
 * ShelfFragment.editMode flag. The touching flag defers full refreshes while a row is held or
 * dragged.
 */
package com.syviria.dreambook.adapter;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.MainApplication;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.MainManageActivity;
import com.syviria.dreambook.bus.ImageLoader;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.fragment.ShelfFragment;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.util.AnalyticsTracker;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.BitmapCache;
import com.syviria.dreambook.util.BitmapRounder;
import com.syviria.dreambook.util.DialogHelper;
import com.syviria.dreambook.util.FileUtils;
import com.syviria.dreambook.util.LogUtil;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.ResponseDecoder;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.account.ShelfBookQuery;
import com.syviria.dreambook.util.network.DataServiceFacade;
import com.syviria.dreambook.util.network.MxrJsonRequest;
import com.syviria.dreambook.util.network.ResponseChecker;
import com.syviria.dreambook.util.request.DownloadCacheManager;
import com.syviria.dreambook.util.request.DownloadManager2;
import com.syviria.dreambook.util.upload.BookUploadManager;
import com.syviria.dreambook.view.itemtouch.DragStateListener;
import com.syviria.dreambook.view.itemtouch.ItemHolderCallback;
import com.syviria.dreambook.view.itemtouch.ShelfAdapter;
import com.syviria.dreambook.view.widget.BookProgressGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 书架适配器(上传、下载等书籍状况)
 */
public class BookShelfAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener, CompoundButton.OnCheckedChangeListener, ShelfAdapter{
    /**
     * 列表GRID视图风格
     */
    private static final int VIEW_STYLE_GRID = 0;

    /**
     * 列表LIST视图风格
     */
    private static final int VIEW_STYLE_LIST = 1;

    /**
     * View type for a book row; getItemViewType returns it for every position except the trailing
     * add tile.
     */
    private static final int ITEM_TYPE_BOOK = 0;

    /**
     * createHolder builds a FolderViewHolder with four cover slots for this type, using the list
     * or grid folder layout.
     */
    private static final int ITEM_TYPE_FOLDER = 0x01;//存在多个书籍的目录

    /**
     * View type of the add tile that getItemCount appends after the last book.
     */
    private static final int ITEM_TYPE_ADD = 0x02;//菜单项的"添加"

    /**
     * Minimum gap in milliseconds between accepted clicks; onClick drops a second tap arriving
     * within 500 ms of the last accepted one.
     */
    private static final int CLICK_INTERVAL_TIME = 500;

    /**
     * Host activity, used for resources, dialogs, the network lookup, update and memory dialogs,
     * and switching to the bookstore.
     */
    protected MainManageActivity activity;

    /**
     * The list passed in by the caller, kept by reference; onItemMove and onItemRemove change it
     * in place, so the caller's list sees reordering and removal.
     */
    private List<Book> books;

    /**
     * Books ticked in edit mode, keyed by GUID; written by onCheckedChanged and onLongClick and
     * read by bindBook to restore checkbox state on recycled rows.
     */
    private HashMap<String, Book> selectedBooks;

    private LayoutInflater inflater;

    /**
     * Drag helper that onTouch informs of the touched holder on ACTION_DOWN.
     */
    private ItemHolderCallback dragCallback;

    /**
     * Receives download, selection and edit-mode events; stays null until setListener is called.
     */
    private BookShelfListener listener;

    /**
     * 排序方式
     */
    private int sortMode;

    /**
     * Time of the last accepted click in epoch milliseconds; starts at 0, so the first click is
     * never throttled.
     */
    private long lastClickTime = 0;

    /**
     * 视图风格
     */
    private int viewStyle = VIEW_STYLE_GRID;

    /**
     * Paint whose text size the constructor converts from 13 dip to pixels.
     */
    private Paint textPaint;

    /**
     * True while a finger is down on a row or a drag is active; while set, flushPendingRefresh
     * records the refresh request instead of running it.
     */
    private boolean touching = false;

    /**
     * Set when a refresh was requested during touching; onDragEnd replays it and clears the flag.
     */
    private boolean refreshPending = false;

    /**
     * When true, outside edit mode and with at least one book, an add tile is appended after the
     * last book.
     */
    protected boolean showAddItem = false;

     /**
      * When false, handleItemClick shows a wait toast instead of acting on the tap.
      */
     private boolean clickEnabled = true;


    /**
     * @param activity
     * @param books
     * @param dragCallback
     */
    public BookShelfAdapter(MainManageActivity activity, List<Book> books, ItemHolderCallback dragCallback) {
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
        this.books = books;
        this.dragCallback = dragCallback;
        // The dip value is scaled by the display density, for example 13 dip becomes 26 px at
        // density 2.0.
        textPaint = new Paint();
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 13.0f, activity.getResources()
                .getDisplayMetrics()));

    }

    /**
     * Binds one book row in a fixed order: cover, edit-mode checkbox, title and tags, then either
     * the upload progress path (load type 2) or the subtitle path, then the update badge and
     * collect icon. The update block runs after bindProgressState and bindSubTitle, so its state
     * -2 badge overrides whatever progress state they set.
     */
    private void bindBook(BookViewHolder holder, Book book) {
        /**加载图片*/
        loadCover(holder.coverImage, book, R.drawable.book_shelf_cover);

        // The checkbox is shown only in edit mode and only for books whose load state is neither
        // -5 nor 4; all other rows hide it.
        if (ShelfFragment.editMode && -5 != book.getLoadState() && 4 != book.getLoadState()) {
            holder.checkBox.setVisibility(View.VISIBLE);
            // The tag is set before setChecked because setChecked fires onCheckedChanged when the
            // state flips, and that listener reads the tag; since the checked value mirrors
            // selectedBooks, the resulting put or remove leaves the map unchanged.
            holder.checkBox.setTag(book);
            if (selectedBooks.get(book.getGUID()) != null) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }
        } else {
            holder.checkBox.setVisibility(View.GONE);
        }

        holder.titleText.setText(book.getBookName());
        // The plain tag holds the book that onClick and onLongClick read; add-tile rows are never
        // bound, so their tag stays null.
        holder.itemView.setTag(book);
        holder.itemView.setTag(R.id.tag_position, book);

        // Load type 2 is the same value handleItemClick treats as an upload, so these rows get the
        // upload progress display.
        if (book.getLoadType() == 2) {
            bindProgressState(holder, book);
        } else {
            bindSubTitle(holder, book);
        }

        // For a book needing an update, a running download (state 2) is first switched to 1 and
        // paused through DownloadManager2, then the state is set to -2 and the badge shows that
        // state.
        if (book.isNeedUpdate()) {
            if (book.getLoadState() == 2) {
                book.setLoadState(1);
                DownloadManager2.getInstance(activity).pauseBook(book.getGUID(), true);
            }
            book.setLoadState(-2);
            holder.progressGroup.setVisibility(View.VISIBLE);
            holder.progressGroup.updateProgress(-2, book.getLoadType());
        }

        /**设置收藏标识*/
        if (book.getDownloadPercent() == 0) {
            // The collect icon appears only when the download percent is exactly 0.
            holder.collectIcon.setVisibility(View.VISIBLE);
        } else {
            holder.collectIcon.setVisibility(View.GONE);
        }

    }

    /**
     *  点击未下载完成的书籍(更新、继续或暂停下载)
     *  @param  imgView 点击的书籍项
     *  @param book 当前操作的书籍
     */
    private void handleBookTap(View imgView, Book book) {
        // An update takes priority over the load state. With no network a toast is shown; on a
        // non-Wi-Fi connection a confirm dialog wraps showShelfUpdateDialog; on Wi-Fi the update
        // dialog opens at once. handleBookAction and openBookEntry repeat this pattern.
        if (book.isNeedUpdate()) {
            NetworkInfo network = DataServiceFacade.getInstance().findConnectedNetwork(activity);

            if (network == null) {
                AppUtils2.getInstance().showCustomToast(activity,
                        activity.getString(R.string.network_error), Toast.LENGTH_SHORT);
                return;
            }

            // Any dialog the activity is showing is dismissed before the mobile-data confirmation
            // is built.
            if (network.getType() != ConnectivityManager.TYPE_WIFI) {
                activity.dismissDialog();
                DialogHelper.plainDialog(activity).getBuilder().content(activity.getString(R.string.network_2g_3g))
                        .positiveText(activity.getString(R.string.download_now)).onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                        activity.showShelfUpdateDialog(book);
                    }
                }).negativeText(activity.getString(R.string.download_later)).onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();

                    }
                }).show();
            } else {
                activity.showShelfUpdateDialog(book);
            }
            return;
        }
        // States 0 and 1 go to startDownload. State 2 is paused in place: it is switched to 1,
        // this row's widget is updated, and DownloadManager2 is told. State 4 goes to
        // confirmDownload when nothing is downloaded yet (percent 0 or less) and to startDownload
        // otherwise. Other states are ignored.
        switch (book.getLoadState()) {
            case 0:
            case 1:
                startDownload(book);
                break;
            case 2:
                book.setLoadState(1);
                // The progress widget is looked up inside the tapped view, so imgView must be the
                // row root that contains R.id.book_progress.
                BookProgressGroup progressGroup = (BookProgressGroup) imgView.findViewById(R.id.book_progress);
                progressGroup.updateProgress(1, book.getLoadType());
                DownloadManager2.getInstance(activity).pauseBook(book.getGUID(), true);
                break;
            case 4:
                if (book.getDownloadPercent() <= 0) {
                    confirmDownload(book);
                } else {
                    startDownload(book);
                }
                break;
            default:
                break;
        }
        return;

    }

    /**
     * Handles rows that are not uploads. Below 100 percent the progress widget shows the percent
     * and the subtitle is hidden. At 100 the subtitle shows either the state_audit text or the
     * read progress.
     */
    private void bindSubTitle(BookViewHolder holder, Book book) {
        float percent = book.getDownloadPercent();

        int hasReadedPercent;
        String readText = "";

        holder.progressGroup.setLoadType(1);
        if (percent < 100) {
            holder.progressGroup.setVisibility(View.VISIBLE);
            holder.subTitleText.setVisibility(View.INVISIBLE);
            holder.progressGroup.setProgress(percent);
            holder.progressGroup.updateProgress(book.getLoadState(), book.getLoadType());
        } else {
            if (book.getHotPoints() == 0) {
                hasReadedPercent = 0;
            } else {
                // Read percent is readed hot points times 100 over total hot points, truncated;
                // for example 3 of 8 gives 37.5, stored as 37. A zero total is handled separately,
                // so the division never sees a zero divisor.
                hasReadedPercent = (int) (book.getReadedHotPoints() * 100.0f / book.getHotPoints());
            }

            // State -2, which bindBook assigns to books needing an update, keeps the progress
            // badge visible even on a finished download.
            if (book.getLoadState() == -2) {
                holder.progressGroup.setVisibility(View.VISIBLE);
                holder.progressGroup.updateProgress(book.getLoadState(), book.getLoadType());
            } else {
                holder.progressGroup.setVisibility(View.GONE);
            }

            holder.subTitleText.setVisibility(View.VISIBLE);
            // A read book in state -4 shows the state_audit text instead of its read percent.
            if (book.getLoadState() == -4 && book.hasRead()) {
                holder.titleText.setText(book.getBookName());
                readText = activity.getString(R.string.state_audit);
            } else {
                if (book.hasRead()) {

                    // For read books, only book types "0" and "5" keep the subtitle visible; other
                    // types hide it even though its text is still set below.
                    if ("0".equals(book.getBookType()) || "5".equals(book.getBookType())) {
                        holder.subTitleText.setVisibility(View.VISIBLE);
                    } else {
                        holder.subTitleText.setVisibility(View.INVISIBLE);
                    }
                    holder.titleText.setText(book.getBookName());
                    // The read_finish string is followed by the percent, for example read_finish
                    // plus "37%".
                    readText = activity.getString(R.string.read_finish) + hasReadedPercent + "%";
                } else {
                    readText = activity.getString(R.string.not_read);
                }
            }
            holder.subTitleText.setText(readText);
        }

    }

    /**
     * 检查网络和磁盘空间后下载书籍
     * @param book
     */
    private void confirmDownload(final Book book) {

        // Runs the same checks as startDownload, but calls deleteBook with an extra true argument;
        // in both the Wi-Fi and the confirmed path the listener is notified before
        // DownloadManager2 is called.
        NetworkInfo network = DataServiceFacade.getInstance().findConnectedNetwork(activity);

        if (network == null) {
            AppUtils2.getInstance().showCustomToast(activity,
                    activity.getString(R.string.network_error), Toast.LENGTH_SHORT);
            return;
        }

        // Low disk space blocks the download with an info dialog; the network type is checked only
        // when space is sufficient.
        if (FileUtils.isLowDiskSpace()) {
            DialogHelper.defaultDialog(activity).getBuilder().content(R.string.out_of_disk_space)
                    .positiveText(activity.getResources().getString(R.string.i_see)).onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    dialog.dismiss();
                }
            }).show();
        } else {
            // On Wi-Fi the download starts at once; any other connection needs the positive button
            // of the dialog.
            if (network.getType() == ConnectivityManager.TYPE_WIFI) {
                if (listener != null) {
                    listener.onBookDownload(book);//下载
                }
                DownloadManager2.getInstance(activity).deleteBook(book.getGUID(), true, 1, true);//通知下载书籍
            } else {
                activity.dismissDialog();

                DialogHelper.plainDialog(activity).getBuilder().content(activity.getString(R.string.network_2g_3g))
                        .positiveText(activity.getString(R.string.download_now)).onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();

                        if (listener != null) {
                            listener.onBookDownload(book);
                        }
                        DownloadManager2.getInstance(activity).deleteBook(book.getGUID(), true, 1, true);
                    }
                }).negativeText(activity.getString(R.string.download_later)).onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                }).show();
            }
        }
    }

/**
 *<pre> 取消上传
 *</pre>
 */
    private void cancelUpload(final String guid) {

        // Without a connection a long toast is shown and no request is sent.
        if (DataServiceFacade.getInstance().findConnectedNetwork(activity) == null) {
            AppUtils2.getInstance().showCustomToast(activity,
                    activity.getString(R.string.network_error), Toast.LENGTH_LONG);
            return;
        }

        // The listener is untyped, so the response object is cast to JSONObject before it is
        // checked.
        MxrJsonRequest request = new MxrJsonRequest(Request.Method.POST, URLS.DIY_UPLOAD_CANCEL_COIN, null, new Response.Listener() {
            @Override
            public void onResponse(Object obj) {

                JSONObject response = (JSONObject) obj;

                // Error responses are dropped without a message, and the local upload is not
                // cancelled.
                if (ResponseChecker.isResponseError(response)) {

                    return;
                }
                // The "Body" field is an encoded string that ResponseDecoder turns into JSON text;
                // usedCoinNum defaults to 0 through optInt when absent and is placed into the
                // cancel message.
                String body = response.optString("Body");

                String decodeBodyString = ResponseDecoder.decode(body);

                try {

                    JSONObject bodyJson = new JSONObject(decodeBodyString);
                    int userCoinCount = bodyJson.optInt("usedCoinNum");
                    DialogHelper.defaultDialog(activity).getBuilder().content(activity.getResources().getString(R.string.cancel_upload_message, userCoinCount))
                            .positiveText(activity.getResources().getString(R.string.i_see)).onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            dialog.dismiss();
                        }
                    }).show();
                    //取消成功后才能取消书籍上传
                    BookUploadManager.getInstance().cancelUpload(guid);

                } catch (JSONException e) {
                    // A parse failure skips both the dialog and the local cancel, so the upload
                    // manager keeps the book as it was.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network errors are only logged; the user sees nothing.
                LogUtil.logDebug("error");
            }
        }) {
            @Override
            public byte[] getBody() {
                // Volley calls getBody when it sends the request, so the user ID is read at send
                // time; the map holds userID and bookGUID and is passed through encodeBody.
                HashMap<String, Object> body = new HashMap<>();
                body.put("userID", DatabaseHelper.getInstance(activity).getLoginUserId());
                body.put("bookGUID", guid);
                return encodeBody(body);
            }
        };
        // The request joins the shared queue; Volley delivers the listener callbacks on the main
        // thread, which the dialog code in them relies on.
        RequestQueueManager.getInstance().add(request);
    }

    /**
     * 绑定进度条
     * @param holder
     * @param book
     */
    private void bindProgressState(BookViewHolder holder, Book book) {
        // Handles upload rows. The subtitle is hidden first and only state -4 makes it visible
        // again, with the state_audit text; states -5 and -3 show the widget in that state. Any
        // other state shows the progress below 100 percent and hides the widget at 100.
        int state = book.getLoadState();
        float percent = book.getDownloadPercent();
        holder.subTitleText.setVisibility(View.INVISIBLE);
        holder.progressGroup.setLoadType(2);
        switch (state) {
            case -5:
                holder.progressGroup.setVisibility(View.VISIBLE);
                holder.progressGroup.updateProgress(-5, book.getLoadType());
                break;
            case -4:
                holder.progressGroup.setVisibility(View.VISIBLE);
                holder.progressGroup.updateProgress(-4, book.getLoadType());
                holder.subTitleText.setText(activity.getString(R.string.state_audit));
                holder.subTitleText.setVisibility(View.VISIBLE);
                break;
            case -3:
                holder.progressGroup.setVisibility(View.VISIBLE);
                holder.progressGroup.updateProgress(-3, book.getLoadType());
                break;
            default:
                if (percent < 100) {
                    holder.progressGroup.setVisibility(View.VISIBLE);
                    // A running (state 2) book needing an update is switched to state 1 and paused
                    // through DownloadManager2 before its progress is drawn.
                    if (book.getLoadState() == 2 && book.isNeedUpdate()) {
                        book.setLoadState(1);
                        DownloadManager2.getInstance(activity).pauseBook(book.getGUID(), true);
                    }

                    holder.progressGroup.setProgress(percent);
                    holder.progressGroup.updateProgress(book.getLoadState(), book.getLoadType());
                } else {
                    holder.progressGroup.setVisibility(View.GONE);
                    // At 100 percent the widget is hidden and its state is set to 3.
                    holder.progressGroup.updateProgress(3, book.getLoadType());
                }
        }
    }

    /**
     *  Handle upload book actions
     * @param imgView the onClick view
     * @param book
     */
    private void handleBookAction(View imgView, final Book book) {
        // Upload counterpart of handleBookTap: the update prompt comes first; then states 0 and 1
        // retry the upload (at once on Wi-Fi, after confirmation on other networks) and state 2
        // pauses it and offers to cancel.
        if (book == null) {
            return;
        }
        if (book.isNeedUpdate()) {
            NetworkInfo network = DataServiceFacade.getInstance().findConnectedNetwork(activity);
            if (network == null) {
                AppUtils2.getInstance().showCustomToast(activity,
                        activity.getString(R.string.network_error), Toast.LENGTH_SHORT);
                return;
            }

            if (network.getType() != ConnectivityManager.TYPE_WIFI) {
                activity.dismissDialog();
                DialogHelper.plainDialog(activity).getBuilder().content(activity.getString(R.string.network_2g_3g))
                        .positiveText(activity.getString(R.string.download_now)).onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                        activity.showShelfUpdateDialog(book);
                    }
                }).negativeText(activity.getString(R.string.download_later)).onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();

                    }
                }).show();
            } else {
                activity.showShelfUpdateDialog(book);
            }
            return;
        }
        switch (book.getLoadState()) {
            case 0:
            case 1:
                NetworkInfo network = DataServiceFacade.getInstance().findConnectedNetwork(activity);
                if (network == null) {
                    AppUtils2.getInstance().showCustomToast(activity,
                            activity.getString(R.string.network_error), Toast.LENGTH_SHORT);
                    return;
                }

                if (network.getType() != ConnectivityManager.TYPE_WIFI) {
                    activity.dismissDialog();
                    DialogHelper.plainDialog(activity).getBuilder().content(activity.getString(R.string.network_2g_3g))
                            .positiveText(activity.getString(R.string.download_now)).onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            dialog.dismiss();
                            BookUploadManager.getInstance().retryUpload(book.getGUID());
                        }
                    }).negativeText(activity.getString(R.string.download_later)).onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            dialog.dismiss();

                        }
                    }).show();
                } else {
                    BookUploadManager.getInstance().retryUpload(book.getGUID());
                }
                break;
            case 2:
                // The upload is paused before the dialog appears, so closing the dialog without a
                // button leaves it paused.
                book.setLoadState(1);
                BookUploadManager.getInstance().pauseUpload(book.getGUID());
                final MaterialDialog dialog = DialogHelper.defaultDialog(activity);
                dialog.setContent(R.string.upload_content_cancel);
                dialog.setActionButton(DialogAction.POSITIVE, activity.getResources().getText(R.string.upload_cancel));
                // Click listeners are set directly on the action buttons instead of builder
                // callbacks, so each one dismisses the dialog itself; the positive button goes
                // through cancelUpload, which needs the server to accept before the local upload
                // is cancelled.
                dialog.getActionButton(DialogAction.POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancelUpload(book.getGUID());
                        dialog.dismiss();
                    }
                });

                dialog.setActionButton(DialogAction.NEGATIVE, activity.getResources().getText(R.string.upload_pause));
                // The negative button pauses the upload again, which repeats the pause already
                // done above.
                dialog.getActionButton(DialogAction.NEGATIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BookUploadManager.getInstance().pauseUpload(book.getGUID());
                        dialog.dismiss();
                    }
                });
                dialog.show();
                break;
            default:
                break;

        }

    }

    /**
     * Same connection, disk space and network-type checks as confirmDownload, but deleteBook is
     * called with three arguments.
     */
    private void startDownload(Book book) {

        NetworkInfo network = DataServiceFacade.getInstance().findConnectedNetwork(activity);
        if (network == null) {
            AppUtils2.getInstance().showCustomToast(activity,
                    activity.getString(R.string.network_error), Toast.LENGTH_SHORT);
            return;
        }

        if (FileUtils.isLowDiskSpace()) {
            DialogHelper.defaultDialog(activity).getBuilder().content(R.string.out_of_disk_space)
                    .positiveText(activity.getResources().getString(R.string.i_see)).onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    dialog.dismiss();
                }
            }).show();
        } else {
            if (network.getType() == ConnectivityManager.TYPE_WIFI) {
                if (listener != null) {
                    listener.onBookDownload(book);//正在下载
                }
                DownloadManager2.getInstance(activity).deleteBook(book.getGUID(), true, 1);
            } else {
                activity.dismissDialog();

                DialogHelper.plainDialog(activity).getBuilder().content(activity.getString(R.string.network_2g_3g))
                        .positiveText(activity.getString(R.string.download_now)).onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();

                        if (listener != null) {
                            listener.onBookDownload(book);
                        }
                        DownloadManager2.getInstance(activity).deleteBook(book.getGUID(), true, 1);
                    }
                }).negativeText(activity.getString(R.string.download_later)).onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                }).show();
            }
        }
    }

    /**
     * True only for the index one past the last book, and only when the add tile is enabled and
     * edit mode is off; with 5 books that is position 5.
     */
    private boolean isAddItem(int position) {
        return showAddItem && !ShelfFragment.editMode && position == books.size();
    }

    /**
     * Below 100 percent, upload rows (load type 2) go to handleBookAction and other rows to
     * openBook; finished books go to openBookEntry whatever their load type.
     */
    private void handleItemClick(View v, final Book book) {
        if (clickEnabled) {
            if (book.getDownloadPercent() < 100) {
                if (book.getLoadType() == 2) {//上传书籍
                    handleBookAction(v, book);
                } else {
                    openBook(v, book);
                }
            } else {//下载完毕,点击打开书籍
                openBookEntry(book);
            }
        } else {
            // This text is shown for any tap while clicks are disabled.
            Toast.makeText(activity, "请稍等", Toast.LENGTH_SHORT).show();

        }

    }

    /**
     * bitmap操作
     * @param filePath
     * @return
     */
    public Bitmap loadBitmap(String filePath) {
        // Cache first: on a miss the file is decoded, its corners are rounded with the
        // login_register_5 dimension as radius, and the result is passed to putBitmap whether or
        // not decoding succeeded.
        Bitmap bitmap = BitmapCache.getInstance().getBitmap(filePath);
        if (bitmap == null) {
            //加载资源
            bitmap = AppUtils.getInstance().loadBitmapFromFile(filePath);
            if (bitmap != null) {
                //圆角
                BitmapRounder rounder = new BitmapRounder(activity.getResources().getDimension(R.dimen.login_register_5));
                bitmap = rounder.transform(bitmap);
            }
            BitmapCache.getInstance().putBitmap(filePath, bitmap);
        }
        return bitmap;
    }

    /**
     * The add type always uses the grid item layout: it hides text, progress and checkbox, shows
     * the add artwork, and removes the long-click listener so the tile cannot start edit mode.
     * Book and folder types pick the list or grid layout from viewStyle; an unrecognised type
     * returns null.
     */
    public ShelfViewHolder createHolder(ViewGroup parent, int type) {
        View itemView = null;
        ShelfViewHolder viewHolder = null;
        switch (type) {
            case ITEM_TYPE_ADD:
                itemView = inflater.inflate(R.layout.shelf_grid_item, parent, false);
                viewHolder = new BookViewHolder(itemView);
                viewHolder.titleText.setVisibility(View.INVISIBLE);
                viewHolder.subTitleText.setVisibility(View.INVISIBLE);
                viewHolder.progressGroup.setVisibility(View.GONE);
                viewHolder.checkBox.setVisibility(View.GONE);
                ((BookViewHolder) viewHolder).coverImage.setBackgroundResource(R.drawable.shelf_add);
                ((BookViewHolder) viewHolder).coverImage.setImageResource(R.drawable.translucent_background_model);
                viewHolder.itemView.setOnLongClickListener(null);
                break;
            case ITEM_TYPE_BOOK:
                itemView = viewStyle == VIEW_STYLE_LIST ? inflater.inflate(R.layout.shelf_list_item, parent, false) : inflater
                        .inflate(R.layout.shelf_grid_item, parent, false);
                viewHolder = new BookViewHolder(itemView);
                break;
            case ITEM_TYPE_FOLDER:
                itemView = viewStyle == VIEW_STYLE_LIST ? inflater.inflate(R.layout.shelf_list_folder_item, parent,
                        false) : inflater.inflate(R.layout.shelf_grid_folder_item, parent, false);
                viewHolder = new FolderViewHolder(itemView);
        }

        return viewHolder;
    }


    /**
     *<pre> 刷新
     *</pre>
     */
    public void flushPendingRefresh() {
        // While touching is set, the refresh is only recorded, so rows are not rebound under a
        // held or dragged item; onDragEnd replays it.
        if (!touching) {
            notifyDataSetChanged();
        } else {
            refreshPending = true;
        }
    }

    /**
     *<pre> 设置排序模式
     *</pre>
     */
    public void setSortMode(int sortMode) {
        // Selects which ShelfBookQuery save method onDragFinished uses: 0 by time, 1 default, 2
        // custom; other values save nothing.
        this.sortMode = sortMode;
    }


    /**
     *<pre> 获得记录并打开书籍
     *</pre>
     */
    public void openBook(final View imgView, final Book book) {
        // Books with activationFirstId 0 go straight to handleBookTap. Others are first recorded
        // through DownloadCacheManager and reach handleBookTap only on success; on failure the
        // message is shown as a toast using the application context.
        if (book == null) {
            return;
        }
        if (book != null && book.getActivationFirstId() == 0) {
            //不需要getDownloaddCacheManager进行下载激活
            handleBookTap(imgView, book);
            return;
        }

        DownloadCacheManager.getInstance().recordDownloadWithCallback(book, new DownloadCacheManager.RecordCallback() {
            @Override
            public void onSuccess() {
                handleBookTap(imgView, book);
            }

            @Override
            public void onFailure(String msgResponse) {
                Toast.makeText(MainApplication.getInstance(), msgResponse, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     *<pre> 设置监听
     *</pre>
     */
    public void setListener(BookShelfListener listener) {
        this.listener = listener;
    }


    /**
     * The add tile was fully set up in createHolder, so binding skips it. The new icon shows only
     * on unread, fully downloaded books outside edit mode.
     */
    public void bindItem(ShelfViewHolder holder, int position) {
        if (isAddItem(position)) {
            return;
        }
        Book book = books.get(position);
        bindBook((BookViewHolder) holder, book);
        if (!book.hasRead() && !ShelfFragment.editMode && book.getDownloadPercent() == 100) {
            holder.newIcon.setVisibility(View.VISIBLE);
        } else {
            holder.newIcon.setVisibility(View.GONE);
        }

    }

    /**
     *  Opens a fully downloaded book, offering its update first when one is needed
     * @param book
     */
    public void openBookEntry(final Book book) {
        // Checks run in order: update prompt, then edit mode (nothing happens), then the voice
        // check, then the status dialog, and only then the book is opened.
        if (book == null) {
            return;
        }
        if (book.isNeedUpdate()) {
            NetworkInfo network = DataServiceFacade.getInstance().findConnectedNetwork(activity);
            if (network == null) {
                AppUtils2.getInstance().showCustomToast(activity,
                        activity.getString(R.string.network_error), Toast.LENGTH_SHORT);
                return;
            }
            if (network.getType() != ConnectivityManager.TYPE_WIFI) {
                activity.dismissDialog();
                DialogHelper.plainDialog(activity).getBuilder().content(activity.getString(R.string.network_2g_3g))
                        .positiveText(activity.getString(R.string.download_now)).onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                        activity.showShelfUpdateDialog(book);
                    }
                }).negativeText(activity.getString(R.string.download_later)).onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();

                    }
                }).show();
            } else {
                activity.showShelfUpdateDialog(book);
            }
            return;
        }
        if(ShelfFragment.editMode){
            return;
        }
        // Book types "1" and "4" show the memory dialog instead of opening when voice is disabled
        // in the application and the default flag is set.
        if (("1".equals(book.getBookType()) || "4".equals(book.getBookType())) && !((MainApplication)activity.getApplicationContext()).isVoiceEnabled() &&AppUtils.getInstance().getDefaultFlag(activity)){
                activity.showMemoryNotEnoughDialog(book);
            return;
        }
        
        // A true result means the status dialog took over the book, so it is not opened here.
        if (DialogHelper.showBookStatusDialog(activity, book, listener)) {
            return;
        }
        AppUtils.getInstance().openBookWithCheck(book, activity);
        // The listener is used here without a null check, so setListener must have been called
        // before a finished book can be opened.
        listener.onBookDownload(book);
        // A full refresh after opening redraws rows whose state may have changed, such as the new
        // icon.
        notifyDataSetChanged();
    }

    /**
     * The map is kept by reference; the adapter writes selections into the caller's map.
     */
    public void setSelectedBooks(HashMap<String, Book> selectedBooks) {
        this.selectedBooks = selectedBooks;
    }

    /**
     *<pre> 设置书籍是否可点击(适用于编辑模式过程中,书籍不能点击)
     *</pre>
     */
    public void setClickEnabled(boolean isEnable) {
        // Checked only in handleItemClick; edit-mode checkbox toggling in onClick runs before it
        // and is not blocked.
        this.clickEnabled = isEnable;
    }

    /**
     * 书籍项的卡槽变化
     * @param fromPosition
     * @param toPosition
     * @return
     */
    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Remove then insert shifts the items in between by one; for example [A,B,C,D] moved from
        // 0 to 2 becomes [B,C,A,D]. The new order is saved only in onDragFinished.
        Book swipeBook = books.remove(fromPosition);
        books.add(toPosition, swipeBook);
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    /**
     *<pre> 完成拖拽保存排序
     *</pre>
     */
    @Override
    public void onDragFinished() {
        // Saves the whole current list with the method matching sortMode; an unknown mode leaves
        // the saved order unchanged.
        switch (sortMode) {
            case 0:
                ShelfBookQuery.getInstance().saveOrderByTime(activity, books);
                break;
            case 1:
                ShelfBookQuery.getInstance().saveOrderByDefault(activity, books);
                break;
            case 2:

                ShelfBookQuery.getInstance().saveOrderByCustom(activity, books);
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemRemove(int position) {
        // Removes the book from the shared list only; selectedBooks and stored data are untouched.
        books.remove(position);
        notifyItemRemoved(position);
    }


    @Override
    public int getItemCount() {
        // The add tile adds one position only outside edit mode and for a non-empty list; 5 books
        // give 6 items, an empty list gives 0.
        return showAddItem && !ShelfFragment.editMode && !books.isEmpty() ? books.size() + 1 : books.size();
    }
    @Override
    public int getItemViewType(int position) {
        // Only the book and add types are returned here.
        if (isAddItem(position)) {
            return ITEM_TYPE_ADD;
        } else {
            return ITEM_TYPE_BOOK;
        }
    }




    /**
     * Views common to book and folder rows. The checkbox listener and long-click listener point to
     * this adapter once at creation, so every row shares the same handlers and they tell books
     * apart by view tag; each layout must contain iv_check, because its listener is set
     * unconditionally.
     */
    public class ShelfViewHolder extends RecyclerView.ViewHolder {

        protected BookProgressGroup progressGroup;

        protected TextView titleText;

        protected TextView subTitleText;

        protected ImageView categoryIcon;

        protected ImageView newIcon;

        protected CheckBox checkBox;


        public ShelfViewHolder(View itemView) {
            super(itemView);
            titleText = (TextView) itemView.findViewById(R.id.tv_name);
            subTitleText = (TextView) itemView.findViewById(R.id.tv_sub_title);
            progressGroup = (BookProgressGroup) itemView.findViewById(R.id.book_progress);
            checkBox = (CheckBox) itemView.findViewById(R.id.iv_check);
            categoryIcon = (ImageView) itemView.findViewById(R.id.book_category);
            newIcon = (ImageView) itemView.findViewById(R.id.icon_new);
            checkBox.setOnCheckedChangeListener(BookShelfAdapter.this);
            itemView.setOnLongClickListener(BookShelfAdapter.this);
        }

    }

    /**
     * Book row with cover, collect and update views; it registers the adapter as click listener
     * and, through DragStateListener, scales the row to 105 percent and sets touching during a
     * drag.
     */
    public class BookViewHolder extends ShelfViewHolder implements DragStateListener{

        public ImageView coverImage;

        public ViewGroup contentLayout;

        private ImageView collectIcon;

        protected ImageView updateIcon;

        public BookViewHolder(View itemView) {
            super(itemView);
            collectIcon = (ImageView) itemView.findViewById(R.id.book_collect);
            contentLayout = (ViewGroup) itemView.findViewById(R.id.rl_content);
            coverImage = (ImageView) itemView.findViewById(R.id.iv_content);
            updateIcon = (ImageView) itemView.findViewById(R.id.iv_update);
            itemView.setOnClickListener(BookShelfAdapter.this);
        }

        @Override
        public void onDragStart() {
            itemView.setScaleX(1.05f);
            itemView.setScaleY(1.05f);
            touching = true;
        }

        @Override
        public void onDragEnd() {
            touching = false;
            itemView.setScaleX(1f);
            itemView.setScaleY(1f);
            // touching is already false here, so flushPendingRefresh notifies at once; the flag is
            // cleared afterwards.
            if (refreshPending) {

                flushPendingRefresh();
                refreshPending = false;
            }

        }

    }

    /**
     * Folder row with four cover slots, also collected in coverViews in fixed order 0 to 3 so they
     * can be filled by index.
     */
    public class FolderViewHolder extends ShelfViewHolder {

        public ViewGroup contentLayout;

        public ImageView coverView0;

        public ImageView coverView1;

        public ImageView coverView2;

        public ImageView coverView3;

        public ArrayList<ImageView> coverViews = new ArrayList<ImageView>();

        public FolderViewHolder(View itemView) {
            super(itemView);
            contentLayout = (ViewGroup) itemView.findViewById(R.id.rl_content);
            coverView0 = (ImageView) itemView.findViewById(R.id.iv_content_0);
            coverView1 = (ImageView) itemView.findViewById(R.id.iv_content_1);
            coverView2 = (ImageView) itemView.findViewById(R.id.iv_content_2);
            coverView3 = (ImageView) itemView.findViewById(R.id.iv_content_3);
            coverViews.add(coverView0);
            coverViews.add(coverView1);
            coverViews.add(coverView2);
            coverViews.add(coverView3);
            itemView.setOnClickListener(BookShelfAdapter.this);
        }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder this adapter creates is a ShelfViewHolder, so the cast holds for both book
        // and folder rows.
        bindItem((ShelfViewHolder) holder, position);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // The book comes from the tag set in bindBook; a checkbox without a tag is ignored. This
        // also fires for setChecked calls made during binding.
        Book book = (Book) buttonView.getTag();

        if (book != null) {
            if (isChecked && book != null) {
                selectedBooks.put(book.getGUID(), book);
            } else {
                selectedBooks.remove(book.getGUID());
            }

            if (listener != null) {
                listener.onSelectionChanged(selectedBooks);
            }
        }
    }
    @Override
    public void onClick(final View v) {
        // Math.abs means a clock set backwards gives a large gap rather than a negative one, so
        // clicks are not blocked indefinitely.
        if (Math.abs(System.currentTimeMillis() - lastClickTime) < CLICK_INTERVAL_TIME) {
            return;
        }

        lastClickTime = System.currentTimeMillis();
        switch (v.getId()) {
            // Only the row root id is handled. A null tag belongs to the add tile, which never
            // gets bound, and sends the user to the bookstore.
            case R.id.shelf_item_root:
                if (v.getTag() == null) {
                    AnalyticsTracker.getInstance(activity).trackGoToBookStore();
                    activity.switchToBookstore();
                } else {
                    final Book book = (Book) v.getTag();

                    if (ShelfFragment.editMode) {
                        CheckBox checkBox = (CheckBox) v.findViewById(R.id.iv_check);
                        // performClick toggles the checkbox, which runs onCheckedChanged and
                        // updates selectedBooks and the listener.
                        checkBox.performClick();

                        return;
                    } else {
                        handleItemClick(v, book);
                        return;
                    }
                }
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return createHolder(parent, viewType);
    }

    /**
     * Turns on edit mode for the whole shelf, preselects the pressed book, tells the listener, and
     * rebinds every row so checkboxes appear. The add tile's long-click listener was removed, so
     * the tag read here is a book.
     */
    @Override
    public boolean onLongClick(View v) {
        AnalyticsTracker.getInstance(activity).trackLongpressBookEditor();
        ShelfFragment.editMode = true;

        Book book = (Book) v.getTag();
        if (ShelfFragment.editMode) {
            selectedBooks.put(book.getGUID(), book);
        }
        if (listener != null) {
            listener.onEditModeChanged(ShelfFragment.editMode);
        }

        notifyDataSetChanged();

        return true;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Returns false in every case, so the touch still reaches click and long-click handling.
        if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
            touching = true;
            ShelfViewHolder holder = (ShelfViewHolder) v.getTag(R.id.tag_position);
            dragCallback.onItemHolderChanged(holder);
        } else if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_UP || MotionEventCompat
                .getActionMasked(event) == MotionEvent.ACTION_CANCEL) {
            touching = false;
        }
        return false;
    }

    /**
     * An empty cover path cancels any pending network load for this view and shows the default
     * drawable.
     */
    private void loadCover(ImageView imageView, Book book, int defaultResId) {
        if (!TextUtils.isEmpty(book.getCoverImagePath())) {
            // A cover path that does not start with "http" means the cover is read from a fixed
            // local file, not from the stored path: the DIY book's "bookCover.png" in its user
            // picture folder. A pending network load is cancelled first so it cannot overwrite a
            // recycled view.
            if (!book.getCoverImagePath().startsWith("http")) {
                ImageLoader.getInstance().cancelLoad(imageView);
                String coverPath = AppUtils.getInstance().getUserPicturePath(book.getGUID()) + "bookCover.png";
                imageView.setImageBitmap(loadBitmap(coverPath));
            } else {
                // Network covers load through ImageLoader from getBookIconRealPath, not from the
                // stored cover path itself.
                ImageLoader.getInstance().loadImage(book.getBookIconRealPath(), imageView);
            }
        } else {
            ImageLoader.getInstance().cancelLoad(imageView);
            imageView.setImageResource(defaultResId);
        }
    }

    /**
     * BookShelfAdapter Listener
     */
    public interface BookShelfListener {

        /**
         * Called before a download or upload starts in this adapter, and after a finished book is
         * opened.
         */
        public void onBookDownload(Book book);// 下载

        public void onBookUpdated(Book book);

        /**
         * Receives the live selectedBooks map, not a copy.
         */
        public void onSelectionChanged(HashMap<String, Book> selectedBooks);// 选择改变

        /**
         * Called from onLongClick with the new edit-mode value, which is always true there.
         */
        public void onEditModeChanged(boolean editMode);// 编辑模式改变

    }
}
