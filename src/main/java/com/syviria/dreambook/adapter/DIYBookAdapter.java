/*
 * Binds a user's DIY books to a RecyclerView as card rows plus an optional trailing footer, and
 * turns taps on each row into download, upload, open, delete and take-down actions.
 * onBindViewHolder reads each DIYBook's load state, existence state, book status and read and
 * unloaded flags to set labels, icons, enabled flags and alpha, and stores the row position as the
 * tag of every clickable view. onClick parses that tag back to an index into the shared books list
 * and dispatches by view id to helpers that call DownloadManager2, BookUploadManager or Volley
 * POST requests. Server success handlers change the DIYBook or the list and call
 * notifyDataSetChanged, and the pendingCancel flag links the delete dialog to the cancel-coin
 * response.
 */
package com.syviria.dreambook.adapter;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v7.widget.RecyclerView.Adapter;
import android.support.v7.widget.RecyclerView.ViewHolder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request.Method;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.BooksActivity;
import com.syviria.dreambook.activity.DIYUploadActivity;
import com.syviria.dreambook.activity.EditBooksActivity;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.bus.EventBus;
import com.syviria.dreambook.bus.ImageLoader;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.BusShelfChange;
import com.syviria.dreambook.model.DIYBook;
import com.syviria.dreambook.util.AnalyticsTracker;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.BookConverter;
import com.syviria.dreambook.util.DialogHelper;
import com.syviria.dreambook.util.LogUtil;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.account.ShelfBookQuery;
import com.syviria.dreambook.util.request.DownloadManager2;
import com.syviria.dreambook.util.network.DataServiceFacade;
import com.syviria.dreambook.util.network.MxrJsonRequest;
import com.syviria.dreambook.util.network.ResponseChecker;
import com.syviria.dreambook.util.upload.BookUploadManager;
import com.syviria.dreambook.view.widget.BookItemDrawable;
import com.syviria.dreambook.view.widget.CircleProgress;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class DIYBookAdapter extends Adapter<ViewHolder> implements OnClickListener {

    /**
     * Used for strings, dialogs, inflation and manager singletons; some paths cast it to
     * BooksActivity, EditBooksActivity or Activity, so it must be the matching activity type for
     * the actions that reach those casts.
     */
    private Context context = null;
    /**
     * Held by reference, not copied: removals in deleteDiyBook and removeBook change the caller's
     * list, and every position this adapter uses is an index into it.
     */
    private List<DIYBook> books = null;
    /**
     * Read only when binding the footer: true shows the no-more layout, false the loading layout.
     */
    private boolean noMore = true;
    // 是否展示底部栏
    private boolean footerVisible = false;
    /**
     * Set while the delete dialog is built for an upload that is running or paused (load type 2,
     * load state 2 or 1), before the user confirms. It is cleared by a successful cancel-coin
     * response, either in cancelUploadCoin after removing the row or in clearPendingCancel, or by
     * closing the delete dialog without confirming. While
     * it is set, the cancel-coin success handler deletes the row instead of marking the book
     * finished.
     */
    private boolean pendingCancel = false;
    /**
     * Set just before DIYUploadActivity is started for a row and exposed through getSelectedBook.
     */
    private DIYBook selectedBook;

    /**
     * Login user id read once in the constructor; unloadBook and deleteDiyBook send it as a
     * string, while the two cancel-coin requests read the id from DatabaseHelper again each time.
     */
    private int userId;

    public DIYBook getSelectedBook() {
        return selectedBook;
    }

    public void setSelectedBook(DIYBook selectedBook) {
        this.selectedBook = selectedBook;
    }

    /**
     * Keeps the context and list and caches the logged-in user's id; a later change of login is
     * not seen by the requests that send userId.
     */
    public DIYBookAdapter(Context context, List<DIYBook> books) {
        this.context = context;
        this.books = books;
        userId = DatabaseHelper.getInstance(context).getLoginUserId();
    }

    /**
     * Only sets the flag that makes getItemCount add one row; nothing is redrawn until the caller
     * notifies the adapter.
     */
    public void showFooter() {
        footerVisible = true;
    }

    /**
     * Starts or pauses the download of the book at position. States 0 and 1 (shown as waiting and
     * paused) become 2 and the GUID goes to DownloadManager2, at once on Wi-Fi or after
     * confirmation on another connected network; state 2 becomes 1 and the book is paused. Any
     * other state, an empty list, an index at or past the end, or a null entry does nothing. No
     * redraw is made here.
     */
    public void startDownload(int position) {

        if (books.isEmpty()) {
            return;
        }

        if (position >= books.size()) {
            return;
        }

        final DIYBook book = books.get(position);
        if (book == null) {
            return;
        }

        switch (book.getLoadState()) {
            case 0:
            case 1:
                // The state is set to 2 before the network is checked, so it stays 2 even when the
                // offline toast is shown and nothing is handed to the manager.
                book.setLoadState(2);
                // A null result is treated as offline; it is the only connectivity check made
                // before acting.
                NetworkInfo network = DataServiceFacade.getInstance().findConnectedNetwork(context);
                if (network == null) {
                    AppUtils2.getInstance().showCustomToast(context, context.getString(R.string.network_error),
                            Toast.LENGTH_SHORT);
                } else if (network.getType() == ConnectivityManager.TYPE_WIFI) {
                    // On Wi-Fi the book is handed to DownloadManager2 without asking.
                    DownloadManager2.getInstance(context).removeBookFromQueue(book.getBookGUID(), true);
                } else {
                    ((BooksActivity) context).dismissUpdateDialog();
                    // On any other network the hosting BooksActivity's update dialog is dismissed
                    // first, then the user picks download now, which repeats the Wi-Fi call, or
                    // later, which only closes the dialog and leaves the state at 2.
                    DialogHelper.plainDialog(context).getBuilder().content(context.getString(R.string.network_2g_3g))
                            .positiveText(context.getString(R.string.download_now)).onPositive(new MaterialDialog.SingleButtonCallback() {

                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            dialog.dismiss();
                            DownloadManager2.getInstance(context).removeBookFromQueue(book.getBookGUID(), true);
                        }
                    }).negativeText(context.getString(R.string.download_later)).onNegative(new MaterialDialog.SingleButtonCallback() {

                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            dialog.dismiss();
                        }
                    }).show();
                }
                break;
            case 2:
                // Tapping a running download pauses it; the row label changes only on the next
                // redraw.
                book.setLoadState(1);
                DownloadManager2.getInstance(context).pauseBook(book.getBookGUID(), true);
                break;
        }
    }


    /**
     * Resumes or pauses the upload of the book at position, with the same guards as startDownload.
     * For states 0 and 1 it retries the upload through BookUploadManager, directly on Wi-Fi and
     * after confirmation otherwise, without changing the local state. For state 2 it pauses first
     * and then asks whether to cancel the upload or carry on.
     */
    private void toggleUpload(final int position) {
        if (books.isEmpty()) {
            return;
        }

        if (position >= books.size()) {
            return;
        }

        final DIYBook book = books.get(position);
        if (book == null) {
            return;
        }

        switch (book.getLoadState()) {
            case 0:
            case 1:
                NetworkInfo network = DataServiceFacade.getInstance().findConnectedNetwork(context);
                if (network == null) {
                    AppUtils2.getInstance().showCustomToast(context, context.getString(R.string.network_error),
                            Toast.LENGTH_SHORT);
                    // Unlike startDownload, nothing changes when offline; the method returns right
                    // after the toast.
                    return;
                }
                if (network.getType() == ConnectivityManager.TYPE_WIFI) {
                    BookUploadManager.getInstance().retryUpload(book.getBookGUID());
                } else {
                    ((BooksActivity) context).dismissUpdateDialog();
                    DialogHelper.plainDialog(context).getBuilder().content(context.getString(R.string.network_2g_3g))
                            .positiveText(context.getString(R.string.download_now)).onPositive(new MaterialDialog.SingleButtonCallback() {

                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            dialog.dismiss();
                            BookUploadManager.getInstance().retryUpload(book.getBookGUID());
                        }
                    }).negativeText(context.getString(R.string.download_later)).onNegative(new MaterialDialog.SingleButtonCallback() {

                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            dialog.dismiss();
                        }
                    }).show();
                }
                break;
            case 2:
                // The row is marked paused and redrawn before the dialog appears, so it shows the
                // paused state while the user decides.
                book.setLoadState(1);
                BookUploadManager.getInstance().pauseUpload(book.getBookGUID());
                notifyDataSetChanged();
                // Tapping outside does not close this dialog; the positive button cancels through
                // cancelUploadCoin and the negative one restarts the paused upload.
                MaterialDialog uploadDialog = new MaterialDialog.Builder(context).canceledOnTouchOutside(false).content(R.string.upload_content_cancel).contentColor(context
                        .getResources().getColor(R.color.black_1)).positiveText(context.getResources()
                        .getText(R.string.upload_cancel)).positiveColor(context.getResources().getColor(R.color.black_1)).onPositive(new MaterialDialog.SingleButtonCallback() {
                    /* 删除本地上传记录  */
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // pendingCancel is normally false on this path, so a successful response
                        // marks the row finished (state 3, 100 percent) instead of removing it;
                        // position is the index captured when the dialog was built.
                        cancelUploadCoin(book.getBookGUID(), position);
                    }
                }).negativeText(context.getResources().getString(R.string.upload_pause)).negativeColor(context.getResources().getColor(
                        R.color.black_1)).onNegative(new MaterialDialog.SingleButtonCallback() {

                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {

                        // Calls retryUpload for the same GUID, so the upload paused just above
                        // starts again.
                        BookUploadManager.getInstance().retryUpload(book.getBookGUID());
                    }
                }).build();

                uploadDialog.show();

                break;
        }
    }


    /**
     * Asks the server to take a published book down. Needs a connection; the POST body carries
     * bookGUID and the cached userId as a string. On a non-error response the book's status
     * becomes 0 and the list is redrawn, which for existence state 2 without a take-down disables
     * the take-down button. An error response shows a toast; a transport failure is only logged.
     */
    private void unloadBook(final DIYBook book) {
        NetworkInfo network = DataServiceFacade.getInstance().findConnectedNetwork(context);
        if (network == null) {
            AppUtils2.getInstance().showCustomToast(context, context.getString(R.string.network_error),
                    Toast.LENGTH_LONG);
            return;
        }

        MxrJsonRequest request = new MxrJsonRequest(Method.POST, URLS.UNLOAD_DIYBOOK, null, new Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                if (ResponseChecker.isErrorResponse(jsonObject)) {
                    AppUtils2.getInstance().showCustomToast(context, context.getString(R.string.get_resource_error),
                            Toast.LENGTH_SHORT);
                    return;
                }
                book.setBookStatus(0);
                notifyDataSetChanged();
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                LogUtil.logDebug("error");
            }
        }) {
            // The body is built from a fresh map each time Volley asks for it and encoded by
            // MxrJsonRequest.encodeBody.
            @Override
            public byte[] getBody() {
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("bookGUID", book.getBookGUID());
                params.put("userID", String.valueOf(userId));
                return encodeBody(params);
            }
        };


        RequestQueueManager.getInstance().addRequest(request);
    }


    /**
     * Deletes the book on the server and, once the server accepts, locally. The row at position is
     * then dropped, the hosting activity's empty state is shown when no rows remain, the list is
     * redrawn and a BusShelfChange is posted. Error responses show a toast; transport failures are
     * only logged and the row stays.
     */
    private void deleteDiyBook(final DIYBook book, final int position) {
        NetworkInfo network = DataServiceFacade.getInstance().findConnectedNetwork(context);
        if (network == null) {
            AppUtils2.getInstance().showCustomToast(context, context.getString(R.string.network_error),
                    Toast.LENGTH_LONG);
            return;
        }

        MxrJsonRequest request = new MxrJsonRequest(Method.POST, URLS.DELETE_DIYBOOK, null, new Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                if (ResponseChecker.isErrorResponse(jsonObject)) {
                    AppUtils2.getInstance().showCustomToast(context, context.getString(R.string.get_resource_error),
                            Toast.LENGTH_SHORT);
                    return;
                }
                // Existence state 3 books also lose their shelf entry and downloaded files; other
                // states only lose the row.
                if (book.getExistence_state() == 3) {
                    ShelfBookQuery.getInstance().removeFromShelf(context, book.getBookGUID());
                    DownloadManager2.getInstance(context).deleteBookFiles(book.getBookGUID(), false);
                }
                // position was captured when the delete dialog was built, so the list must still
                // hold this book at that index when the response arrives.
                books.remove(position);
                if (books.size() == 0) {
                    ((EditBooksActivity) context).showEmptyState();
                }
                notifyDataSetChanged();
                // Other shelf views learn of the removal through the app's event bus.
                EventBus.getInstance().post(new BusShelfChange());
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                LogUtil.logDebug("error");
            }
        }) {
            @Override
            public byte[] getBody() {
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("bookGUID", book.getBookGUID());
                params.put("userID", String.valueOf(userId));
                return encodeBody(params);
            }
        };


        RequestQueueManager.getInstance().addRequest(request);
    }


    /**
     * Opens the book at position after the usual bounds and null guards. It marks the book read,
     * stamps the current time as its create time on the object and in the database, converts it to
     * a Book and hands it to openBookWithCheck. Being read changes the next bind, e.g. the
     * start-read badge of a state 3 row disappears.
     */
    public void openBook(int position) {

        if (books.isEmpty()) {
            return;
        }

        if (position >= books.size()) {
            return;
        }

        DIYBook book = books.get(position);
        if (book == null) {
            return;
        }
        book.setHasRead(true);
        String createTime = AppUtils2.getInstance().getCurrentTime();
        book.setBookCreateTime(createTime);
        DatabaseHelper.getInstance(context).updateCreateDate(book.getBookGUID(), createTime);
        Book normalBook = BookConverter.toBook(book);
        AppUtils.getInstance().openBookWithCheck(normalBook, context);
    }


    /**
     * Local-only removal, with no server call: clears the shelf entry and downloaded files for the
     * GUID, removes the row at position, shows the EditBooksActivity empty state when none remain,
     * redraws and posts a BusShelfChange.
     */
    private void removeBook(String bookGuid, int position) {
        ShelfBookQuery.getInstance().removeFromShelf(context, bookGuid);
        DownloadManager2.getInstance(context).deleteBookFiles(bookGuid, false);
        books.remove(position);
        if (books.size() == 0) {
            ((EditBooksActivity) context).showEmptyState();
        }
        notifyDataSetChanged();
        EventBus.getInstance().post(new BusShelfChange());
    }

    /**
     * Converts the DIY book to a Book and starts its download through DownloadManager2 with false
     * and 0 as passed.
     */
    private void addToShelf(final DIYBook diyBook) {
        Book book = BookConverter.toBook(diyBook);
        DownloadManager2.getInstance(context).startBookDownload(book, false, 0);
    }


    /**
     * Posts to the DIY upload cancel-coin URL and, on a non-error response, cancels the upload in
     * BookUploadManager. If pendingCancel is set the row is removed through removeBook and the
     * flag cleared; otherwise the row is marked finished. Error responses and transport failures
     * change nothing, and pendingCancel keeps its value. Offline, only a toast is shown.
     */
    private void cancelUploadCoin(final String bookGuid, final int position) {
        NetworkInfo network = DataServiceFacade.getInstance().findConnectedNetwork(context);
        if (network == null) {
            AppUtils2.getInstance().showCustomToast(context, context.getString(R.string.network_error),
                    Toast.LENGTH_LONG);
            return;
        }

        MxrJsonRequest request = new MxrJsonRequest(Method.POST, URLS.DIY_UPLOAD_CANCEL_COIN, null,
                new Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        if (ResponseChecker.isErrorResponse(jsonObject)) {
                            return;
                        }
                        // The upload is cancelled locally only after the server accepts, so a
                        // failed request leaves it as it was.
                        BookUploadManager.getInstance().cancelUpload(bookGuid);
                        if (pendingCancel) {
                            removeBook(bookGuid, position);
                            pendingCancel = false;
                        } else {
                            // The row is looked up by index when the response arrives, e.g. a book
                            // at index 2 becomes state 3 at 100 percent, which the next bind draws
                            // as finished.
                            books.get(position).setLoadState(3);
                            books.get(position).setDownloadPercent(100);
                            notifyDataSetChanged();
                        }
                    }
                }, new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                LogUtil.logDebug("error");
            }
        }) {
            @Override
            public byte[] getBody() {
                HashMap<String, Object> params = new HashMap<String, Object>();

                // The login id is read again here and put in as is, unlike the
                // String.valueOf(userId) sent by the other requests.
                params.put("userID", DatabaseHelper.getInstance(context).getLoginUserId());
                params.put("bookGUID", bookGuid);

                return encodeBody(params);
            }
        };

        RequestQueueManager.getInstance().addRequest(request);
    }


    /**
     * Sends the same cancel-coin request for a book that is being deleted on the server, and on
     * success only clears pendingCancel; it neither cancels the upload in BookUploadManager nor
     * touches the list, leaving row removal to deleteDiyBook, which the delete dialog sends right
     * after it.
     */
    private void clearPendingCancel(final DIYBook book) {
        NetworkInfo network = DataServiceFacade.getInstance().findConnectedNetwork(context);
        if (network == null) {
            AppUtils2.getInstance().showCustomToast(context, context.getString(R.string.network_error),
                    Toast.LENGTH_LONG);
            return;
        }

        MxrJsonRequest request = new MxrJsonRequest(Method.POST, URLS.DIY_UPLOAD_CANCEL_COIN, null,
                new Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        if (ResponseChecker.isErrorResponse(jsonObject)) {
                            return;
                        }
                        pendingCancel = false;
                    }
                }, new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                LogUtil.logDebug("error");
            }
        }) {
            @Override
            public byte[] getBody() {
                HashMap<String, Object> params = new HashMap<String, Object>();

                params.put("userID", DatabaseHelper.getInstance(context).getLoginUserId());
                params.put("bookGUID", book.getBookGUID());

                return encodeBody(params);
            }
        };

        RequestQueueManager.getInstance().addRequest(request);
    }

    /**
     * One extra row is counted for the footer when shown, e.g. 5 books with the footer visible
     * give 6 rows, the last at index 5.
     */
    @Override
    public int getItemCount() {
        if (footerVisible) {
            return books.size() + 1;
        } else {
            return books.size();
        }
    }


    /**
     * The index equal to books.size() only exists when the footer is counted, so it is type 1, the
     * footer; every other index is a book row of type 0, matching the two branches of
     * onCreateViewHolder.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == books.size()) {
            return 1;
        }
        return 0;
    }

    /**
     * Book rows are drawn in passes that override one another: text fields, then a switch on load
     * state for progress, badge and icons, then a switch on existence state that sets the
     * download, edit and take-down controls and may replace earlier labels and the gray overlay.
     * Any holder that is not a BookViewHolder is treated as the footer.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (holder instanceof BookViewHolder) {
            BookViewHolder itemHolder = (BookViewHolder) holder;

            DIYBook book = books.get(position);

            itemHolder.titleText.setText(book.getBookName());
            // The size is read as a byte count only when it is all digits, e.g. 2097152 / 1024² =
            // 2.0, shown as 2.00MB; any other value leaves the text as it was.
            if (!TextUtils.isEmpty(book.getBookSize()) && TextUtils.isDigitsOnly(book.getBookSize())) {
                itemHolder.sizeText.setText(String.format("%.2f", Double.parseDouble(book.getBookSize()) / (Math.pow
                        (1024, 2))) + "MB");
            }
            itemHolder.publisherText.setText(book.getBookPublisherName());
            if (!TextUtils.isEmpty(book.getBookDesc())) {
                itemHolder.descText.setText(book.getBookDesc());
            } else {
                itemHolder.descText.setText(context.getResources().getString(R.string.default_diy_desc));
            }

            // A complete transfer is forced to state 3 on the model itself, except in state -4,
            // which keeps its own display; e.g. 100 percent in state 2 becomes 3 here.
            if (book.getDownloadPercent() >= 100 && book.getLoadState() != -4) {
                book.setLoadState(3);
            }

            // States 0 and 1 show the progress circle, gray overlay and an arrow for download
            // (type 1) or upload (type 2); 2 shows the running label for its type; 3, -1, -4 and
            // -5 hide the progress circle. A state not listed sets none of these views.
            switch (book.getLoadState()) {
                case 0:
                    itemHolder.uploadProgressLayout.setVisibility(View.VISIBLE);
                    itemHolder.progressBar.setProgress(book.getDownloadPercent());
                    itemHolder.stateText.setText(context.getString(R.string.state_waiting));
                    itemHolder.downloadButton.setText(context.getString(R.string.state_waiting));
                    itemHolder.stateIcon.setImageResource(R.drawable.icon_wait_blue);
                    itemHolder.stateText.setVisibility(View.VISIBLE);
                    itemHolder.grayBg.setVisibility(View.VISIBLE);
                    if (book.getLoadType() == 1) {
                        itemHolder.loadTypeIcon.setImageResource(R.drawable.icon_down);
                    } else if (book.getLoadType() == 2) {
                        itemHolder.loadTypeIcon.setImageResource(R.drawable.icon_up);
                    }
                    itemHolder.loadTypeIcon.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    itemHolder.uploadProgressLayout.setVisibility(View.VISIBLE);
                    itemHolder.progressBar.setProgress(book.getDownloadPercent());
                    itemHolder.stateText.setText(context.getString(R.string.state_paused));
                    itemHolder.downloadButton.setText(context.getString(R.string.state_paused));
                    itemHolder.stateIcon.setImageResource(R.drawable.icon_pause_blue);
                    itemHolder.stateText.setVisibility(View.VISIBLE);
                    itemHolder.grayBg.setVisibility(View.VISIBLE);
                    if (book.getLoadType() == 1) {
                        itemHolder.loadTypeIcon.setImageResource(R.drawable.icon_down);
                    } else if (book.getLoadType() == 2) {
                        itemHolder.loadTypeIcon.setImageResource(R.drawable.icon_up);
                    }
                    itemHolder.loadTypeIcon.setVisibility(View.VISIBLE);
                    break;

                case 2:
                    itemHolder.uploadProgressLayout.setVisibility(View.VISIBLE);
                    itemHolder.progressBar.setProgress(book.getDownloadPercent());
                    itemHolder.stateText.setVisibility(View.VISIBLE);
                    itemHolder.grayBg.setVisibility(View.VISIBLE);
                    if (book.getLoadType() == 1) {
                        itemHolder.stateText.setText(context.getString(R.string.state_downloading));
                        itemHolder.downloadButton.setText(context.getString(R.string.state_downloading));
                        itemHolder.loadTypeIcon.setImageResource(R.drawable.icon_down);
                        itemHolder.stateIcon.setImageResource(R.drawable.icon_download_blue);
                    } else if (book.getLoadType() == 2) {
                        itemHolder.stateText.setText(context.getString(R.string.state_uploading));
                        itemHolder.downloadButton.setText(context.getString(R.string.state_uploading));
                        itemHolder.loadTypeIcon.setImageResource(R.drawable.icon_up);
                        itemHolder.stateIcon.setImageResource(R.drawable.icon_up_load);
                    }
                    itemHolder.loadTypeIcon.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    itemHolder.uploadProgressLayout.setVisibility(View.GONE);
                    itemHolder.grayBg.setVisibility(View.GONE);
                    itemHolder.loadTypeIcon.setVisibility(View.GONE);
                    itemHolder.downloadButton.setText(context.getString(R.string.btn_download));
                    itemHolder.stateIcon.setImageResource(R.drawable.icon_download_blue);
                    // In state 3 the badge stays only as a start-read prompt for books not yet
                    // opened.
                    if (book.hasRead()) {
                        itemHolder.stateText.setVisibility(View.GONE);
                    } else {
                        itemHolder.stateText.setVisibility(View.VISIBLE);
                        itemHolder.stateText.setText(context.getString(R.string.start_read));
                        itemHolder.stateText.setBackgroundResource(R.drawable.book_state_unread_bg);
                    }
                    break;

                case -1:
                    itemHolder.uploadProgressLayout.setVisibility(View.GONE);
                    itemHolder.grayBg.setVisibility(View.GONE);
                    itemHolder.stateText.setVisibility(View.GONE);
                    itemHolder.loadTypeIcon.setVisibility(View.GONE);
                    itemHolder.downloadButton.setText(context.getString(R.string.bookdetail_download));
                    itemHolder.stateIcon.setImageResource(R.drawable.icon_download_blue);
                    break;

                case -4:
                    itemHolder.uploadProgressLayout.setVisibility(View.GONE);
                    itemHolder.stateText.setVisibility(View.VISIBLE);
                    itemHolder.loadTypeIcon.setVisibility(View.GONE);
                    itemHolder.grayBg.setVisibility(View.GONE);
                    itemHolder.downloadButton.setText(context.getString(R.string.btn_download));
                    itemHolder.stateIcon.setImageResource(R.drawable.icon_download_blue);
                    // State -4 always shows the badge: the audit label once the book has been
                    // read, the start-read prompt before that.
                    if (book.hasRead()) {
                        itemHolder.stateText.setText(context.getString(R.string.state_audit));
                        itemHolder.stateText.setBackgroundResource(R.drawable.book_state_bg);
                    } else {
                        itemHolder.stateText.setText(context.getString(R.string.start_read));
                        itemHolder.stateText.setBackgroundResource(R.drawable.book_state_unread_bg);
                    }
                    break;
                case -5:
                    itemHolder.uploadProgressLayout.setVisibility(View.GONE);
                    itemHolder.stateText.setVisibility(View.VISIBLE);
                    itemHolder.grayBg.setVisibility(View.GONE);
                    itemHolder.loadTypeIcon.setVisibility(View.GONE);
                    itemHolder.downloadButton.setText(context.getString(R.string.state_zip));
                    itemHolder.stateIcon.setImageResource(R.drawable.icon_download_blue);
                    itemHolder.stateText.setText(context.getString(R.string.state_zip));
                    break;
            }


            // Every clickable view gets this adapter as listener and the row index as tag, which
            // onClick parses back with Integer.parseInt; tags are set on every bind because
            // holders are reused for other positions.
            itemHolder.coverImage.setOnClickListener(this);
            itemHolder.coverImage.setTag(position);
            itemHolder.uploadProgressLayout.setOnClickListener(this);
            itemHolder.uploadProgressLayout.setTag(position);
            itemHolder.downloadLayout.setOnClickListener(this);
            itemHolder.downloadLayout.setTag(position);
            itemHolder.unloadLayout.setOnClickListener(this);
            itemHolder.unloadLayout.setTag(position);
            itemHolder.deleteLayout.setOnClickListener(this);
            itemHolder.deleteLayout.setTag(position);
            itemHolder.editLayout.setOnClickListener(this);
            itemHolder.editLayout.setTag(position);
            itemHolder.tipIcon.setOnClickListener(this);
            itemHolder.tipIcon.setTag(position);
            itemHolder.grayBg.setOnClickListener(this);
            itemHolder.grayBg.setTag(position);

            String coverUrl = book.getBookCoverURL();
            // A value without "http" is not loaded as a URL: a 68 by 96 BookItemDrawable draws the
            // title and publisher and loads the cover from that value; anything containing "http"
            // goes to ImageLoader.
            if (!coverUrl.contains("http")) {
                float width = 68;// 图片默认宽度
                float height = 96;// 图片默认高度
                BookItemDrawable drawable = new BookItemDrawable(context, width, height);
                drawable.setBookName(book.getBookName());
                drawable.setAuthorName(book.getBookPublisherName());
                drawable.loadCover(coverUrl);
                itemHolder.coverImage.setImageDrawable(drawable);
            } else {
                ImageLoader.getInstance().loadImage(coverUrl, itemHolder.coverImage);
            }

            // The take-down button doubles as the upload button: the R.id.tag_upload tag receives
            // the upload or unload label, and onClick compares it to choose the action.
            switch (book.getExistence_state()) {
                case 1:
                    //详情页点击不可用
                    itemHolder.downloadLayout.setEnabled(false);
                    itemHolder.downloadLayout.setAlpha(0.5f);
                    // In existence state 1 the button always reads upload and download is
                    // disabled; edit and upload are enabled only for load states 3, -4 and -3 and
                    // disabled for any other state.
                    itemHolder.unloadButton.setText(context.getString(R.string.upload));
                    itemHolder.unloadLayout.setTag(R.id.tag_upload, context.getString(R.string.upload));
                    itemHolder.unloadIcon.setImageResource(R.drawable.icon_up_load);
                    //不在下载队列中
                    switch (book.getLoadState()) {
                        case 3:
                        case -4:
                        case -3:
                            itemHolder.editLayout.setEnabled(true);
                            itemHolder.editLayout.setAlpha(1f);
                            itemHolder.unloadLayout.setEnabled(true);
                            itemHolder.unloadLayout.setAlpha(1f);
                            itemHolder.tipIcon.setVisibility(View.GONE);
                            break;
                        default:
                            itemHolder.editLayout.setEnabled(false);
                            itemHolder.editLayout.setAlpha(0.5f);
                            itemHolder.unloadLayout.setEnabled(false);
                            itemHolder.unloadLayout.setAlpha(0.5f);
                            itemHolder.tipIcon.setVisibility(View.GONE);
                            break;
                    }

                    break;
                case 2:

                    // Existence state 2 with no take-down yet: the button reads unload and is
                    // enabled, with its tag set, only when bookStatus is 1.
                    if (!book.hasUnload()) {
                        if (book.getBookStatus() == 1) {
                            itemHolder.unloadLayout.setEnabled(true);
                            itemHolder.unloadLayout.setAlpha(1f);
                            itemHolder.unloadLayout.setTag(R.id.tag_upload, context.getString(R.string.unload));
                        } else {
                            itemHolder.unloadLayout.setEnabled(false);
                            itemHolder.unloadLayout.setAlpha(.5f);
                        }

                        itemHolder.unloadButton.setText(context.getString(R.string.unload));
                        itemHolder.hasUnloadIcon.setVisibility(View.GONE);

                        itemHolder.tipIcon.setVisibility(View.GONE);
                    } else {
                        // After a take-down the button is disabled but kept at full alpha with the
                        // has-unload label; status 0 adds the has-unload mark and the gray
                        // overlay, replacing what the load-state switch set, and the tip icon
                        // leads to the reason dialog.
                        itemHolder.unloadLayout.setEnabled(false);
                        itemHolder.unloadLayout.setAlpha(1f);
                        itemHolder.unloadButton.setText(context.getString(R.string.has_unload));
                        if (book.getBookStatus() == 0) {
                            itemHolder.hasUnloadIcon.setVisibility(View.VISIBLE);
                            itemHolder.grayBg.setVisibility(View.VISIBLE);
                        } else {
                            itemHolder.hasUnloadIcon.setVisibility(View.GONE);
                        }

                        itemHolder.tipIcon.setVisibility(View.VISIBLE);
                    }
                    // For existence state 2 download is always enabled and edit always disabled,
                    // and the download label and icon replace what the load-state switch wrote.
                    itemHolder.unloadIcon.setImageResource(R.drawable.select_btn_diy_unload);
                    itemHolder.downloadLayout.setEnabled(true);
                    itemHolder.downloadLayout.setAlpha(1f);
                    itemHolder.editLayout.setEnabled(false);
                    itemHolder.editLayout.setAlpha(0.5f);
                    itemHolder.downloadButton.setText(context.getString(R.string.bookdetail_download));
                    itemHolder.stateIcon.setImageResource(R.drawable.icon_download_blue);
                    break;
                case 3:
                    // Existence state 3 with no take-down: while a transfer is in state 0, 1 or 2
                    // the button is left as bound before; otherwise it is enabled and reads unload
                    // only for bookStatus 1 on an unread book, upload in every other case.
                    if (!book.hasUnload()) {
                        switch (book.getLoadState()) {
                            case 0:
                            case 1:
                            case 2:
                                break;
                            default:
                                itemHolder.unloadLayout.setEnabled(true);
                                if (book.getBookStatus() != 1 || book.hasRead()) {
                                    itemHolder.unloadButton.setText(context.getString(R.string.upload));
                                    itemHolder.unloadIcon.setImageResource(R.drawable.icon_up_load);
                                    itemHolder.unloadLayout.setTag(R.id.tag_upload, context.getString(R.string.upload));
                                } else {
                                    itemHolder.unloadButton.setText(context.getString(R.string.unload));
                                    itemHolder.unloadIcon.setImageResource(R.drawable.select_btn_diy_unload);
                                    itemHolder.unloadLayout.setTag(R.id.tag_upload, context.getString(R.string.unload));
                                }

                                break;
                        }
                        itemHolder.hasUnloadIcon.setVisibility(View.GONE);
                        itemHolder.tipIcon.setVisibility(View.GONE);

                    } else {
                        // Existence state 3 after a take-down: a nonzero status offers upload;
                        // status 0 shows the has-unload mark and overlay and offers upload only
                        // once the book has been read.
                        switch (book.getLoadState()) {
                            case 0:
                            case 1:
                            case 2:
                                itemHolder.hasUnloadIcon.setVisibility(View.GONE);
                                break;
                            default:
                                if (book.getBookStatus() != 0) {
                                    itemHolder.unloadLayout.setEnabled(true);
                                    itemHolder.unloadButton.setText(context.getString(R.string.upload));
                                    itemHolder.unloadIcon.setImageResource(R.drawable.icon_up_load);
                                    itemHolder.unloadLayout.setTag(R.id.tag_upload, context.getString(R.string.upload));
                                    itemHolder.hasUnloadIcon.setVisibility(View.GONE);
                                } else {
                                    itemHolder.hasUnloadIcon.setVisibility(View.VISIBLE);
                                    itemHolder.grayBg.setVisibility(View.VISIBLE);
                                    if (!book.hasRead()) {
                                        itemHolder.unloadLayout.setEnabled(false);
                                        itemHolder.unloadButton.setText(context.getString(R.string.has_unload));
                                        itemHolder.unloadIcon.setImageResource(R.drawable.select_btn_diy_unload);
                                    } else {
                                        itemHolder.unloadLayout.setEnabled(true);
                                        itemHolder.unloadButton.setText(context.getString(R.string.upload));
                                        itemHolder.unloadIcon.setImageResource(R.drawable.icon_up_load);
                                        itemHolder.unloadLayout.setTag(R.id.tag_upload, context.getString(R.string
                                                .upload));
                                    }
                                }

                                break;
                        }
                        itemHolder.tipIcon.setVisibility(View.VISIBLE);
                    }

                    // Runs after both branches and can undo their enabled flags: load states other
                    // than -4, 3 and -1 disable take-down, edit and download at half alpha, e.g. a
                    // state 2 book has all three disabled even if enabled above; in those three
                    // states edit and download are enabled and take-down keeps its earlier enabled
                    // flag.
                    if (book.getLoadState() == -4 ||
                            book.getLoadState() == 3 ||
                            book.getLoadState() == -1) {
                        itemHolder.unloadLayout.setAlpha(1f);
                        itemHolder.editLayout.setEnabled(true);
                        itemHolder.editLayout.setAlpha(1f);
                        itemHolder.downloadLayout.setEnabled(true);
                        itemHolder.downloadLayout.setAlpha(1f);
                    } else {
                        itemHolder.unloadLayout.setEnabled(false);
                        itemHolder.unloadLayout.setAlpha(.5f);
                        itemHolder.editLayout.setEnabled(false);
                        itemHolder.editLayout.setAlpha(.5f);
                        itemHolder.downloadLayout.setEnabled(false);
                        itemHolder.downloadLayout.setAlpha(.5f);
                    }

                    // States -4 and 3 count as downloaded and show the go-read icon; the others
                    // show the plain download label.
                    if (book.getLoadState() == -4 || book.getLoadState() == 3) {
                        itemHolder.downloadButton.setText(context.getString(R.string.state_downloaded));
                        itemHolder.stateIcon.setImageResource(R.drawable.icon_go_read_blue);
                    } else {
                        itemHolder.downloadButton.setText(context.getString(R.string.btn_download));
                        itemHolder.stateIcon.setImageResource(R.drawable.icon_download_blue);
                    }

                    break;
            }

        } else {
            FooterViewHolder footerHolder = (FooterViewHolder) holder;
            // The footer shows either the loading layout or the no-more layout, never both.
            if (noMore) {
                footerHolder.loadingLayout.setVisibility(View.GONE);
                footerHolder.noMoreLayout.setVisibility(View.VISIBLE);
            } else {
                footerHolder.loadingLayout.setVisibility(View.VISIBLE);
                footerHolder.noMoreLayout.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Dispatches a tap by the row index stored in the view's tag and by the view's id. Before
     * dispatch the book's publisher id is set to the logged-in user id on every tap, whichever
     * control was hit.
     */
    @Override
    public void onClick(View v) {

        final int position = Integer.parseInt(v.getTag().toString());
        final DIYBook book = books.get(position);
        String publisherId = String.valueOf(DatabaseHelper.getInstance(context).getLoginUserId());
        book.setBookPublisherID(publisherId);

        switch (v.getId()) {
            case R.id.book_icon:
            case R.id.view_gray_bg:
            case R.id.fl_upload_progress:
                // A transfer below 100 percent is toggled instead of opened: type 1 goes to
                // startDownload, any other type to toggleUpload; at 100 percent or more the book
                // opens.
                if (book.getDownloadPercent() < 100) {
                    if (book.getLoadType() == 1) {
                        startDownload(position);
                    } else {
                        toggleUpload(position);
                    }
                    return;
                }
                openBook(position);
                return;
            case R.id.ll_download:
                AnalyticsTracker.getInstance(context).trackPressDownload();
                // 处理点击“去下载”、“下载”、“暂停”按钮，以及点击“去阅读”
                float downloadPercent = book.getDownloadPercent();
                // 0 percent means nothing is downloaded: the book is marked existence state 3 and
                // its download starts. Any other percent falls through to the edit case and opens
                // the book, as no break or return ends this case.
                if (downloadPercent == 0) {
                    book.setExistence_state(3);
                    addToShelf(book);
                    return;
                }
            // Reached directly from the edit control and by fall-through from the download
            // control.
            case R.id.ll_edit:
                openBook(position);
                return;
            case R.id.iv_tip:
                // The dialog shows the book's under-cause text, or an empty message when none is
                // set; cancelable(false) means only its buttons close it.
                String cause = "";
                if (!TextUtils.isEmpty(book.getBookUnderCause())) {
                    cause = book.getBookUnderCause();
                }

                MaterialDialog contactDialog = DialogHelper.defaultDialog(context);
                contactDialog.getBuilder().cancelable(false).title(context.getResources()
                        .getString(R.string.contact_title)).titleGravity(GravityEnum.CENTER).content(cause).positiveText(context.getResources().getString
                        (R.string.detail)).onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // The positive button starts a CALL intent for a fixed tel URI; if no
                        // activity handles it the exception is only printed.
                        try {
                            Intent intent = new Intent("android.intent.action.CALL", Uri.parse("tel:000-00000000"));
                            context.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }).negativeText(context.getResources().getString(R.string.cancel_message)).onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                }).show();
                break;
            case R.id.ll_del:

                // The dialog is shown first and filled in afterwards; its message depends on the
                // load state: audit text for -4, uploading or paused text for type 2 transfers in
                // state 2 or 1, the generic delete question otherwise.
                final MaterialDialog deleteDialog = DialogHelper.defaultDialog(context);
                deleteDialog.show();
                // Back or a tap outside closes the dialog without a choice.
                deleteDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Clearing the flag here keeps a later cancel-coin response from removing a
                    // row the user chose to keep.
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingCancel = false;
                    }
                });
                switch (book.getLoadState()) {
                    case -4:
                        deleteDialog.setContent(R.string.del_audit);
                        deleteDialog.setActionButton(DialogAction.POSITIVE, context.getResources().getString(R.string.delete));
                        deleteDialog.setActionButton(DialogAction.NEGATIVE, context.getResources().getString(R.string.cancel_message));
                        break;
                    case 2:
                        if (book.getLoadType() == 2) {
                            deleteDialog.setContent(R.string.del_uploading);
                            deleteDialog.setActionButton(DialogAction.POSITIVE, context.getResources().getString(R.string.delete));
                            deleteDialog.setActionButton(DialogAction.NEGATIVE, context.getResources().getString(R.string.cancel_message));
                            pendingCancel = true;
                        } else {
                            deleteDialog.setContent(R.string.new_delete_message);
                            deleteDialog.setActionButton(DialogAction.POSITIVE, context.getResources().getString(R.string.delete_yes));
                            deleteDialog.setActionButton(DialogAction.NEGATIVE, context.getResources().getString(R.string.delete_no));
                        }
                        break;
                    case 1:
                        if (book.getLoadType() == 2) {
                            deleteDialog.setContent(R.string.del_pause);
                            deleteDialog.setActionButton(DialogAction.POSITIVE, context.getResources().getString(R.string.delete));
                            deleteDialog.setActionButton(DialogAction.NEGATIVE, context.getResources().getString(R.string.cancel_message));
                            pendingCancel = true;
                        } else {
                            deleteDialog.setContent(R.string.new_delete_message);
                            deleteDialog.setActionButton(DialogAction.POSITIVE, context.getResources().getString(R.string.delete_yes));
                            deleteDialog.setActionButton(DialogAction.NEGATIVE, context.getResources().getString(R.string.delete_no));
                        }
                        break;
                    default:
                        deleteDialog.setContent(R.string.new_delete_message);
                        deleteDialog.setActionButton(DialogAction.POSITIVE, context.getResources().getString(R.string.delete_yes));
                        deleteDialog.setActionButton(DialogAction.NEGATIVE, context.getResources().getString(R.string.delete_no));
                        break;
                }

                // The positive action depends on where the book lives: existence state 1 is
                // deleted locally, states 2 and 3 through the server; for any other existence
                // state no click listeners are attached here.
                switch (book.getExistence_state()) {
                    case 1:
                        //删除本地缓存的征稿作为发行书籍资源
                        deleteDialog.getActionButton(DialogAction.POSITIVE).setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // A paused or running upload is first cancelled through
                                // cancelUploadCoin, which removes the row only after the server
                                // answers; otherwise the row is removed at once.
                                if (pendingCancel) {
                                    cancelUploadCoin(book.getBookGUID(), position);
                                } else {
                                    removeBook(book.getBookGUID(), position);
                                }

                                deleteDialog.dismiss();
                            }
                        });
                        deleteDialog.getActionButton(DialogAction.NEGATIVE).setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                pendingCancel = false;
                                deleteDialog.dismiss();
                            }
                        });
                        break;
                    case 2:
                    case 3:
                        deleteDialog.getActionButton(DialogAction.POSITIVE).setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Both requests go out together, clearPendingCancel for the upload
                                // and deleteDiyBook for the row, and their responses may arrive in
                                // either order.
                                if (pendingCancel) {
                                    clearPendingCancel(book);
                                }
                                deleteDiyBook(book, position);
                                deleteDialog.dismiss();
                            }
                        });
                        deleteDialog.getActionButton(DialogAction.NEGATIVE).setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                pendingCancel = false;
                                deleteDialog.dismiss();
                            }
                        });
                        break;
                }

                break;
            case R.id.ll_unload:


                // The tag set during bind picks the action: the upload label opens the upload
                // screen, anything else, including no tag, asks to take the book down.
                if (context.getString(R.string.upload).equals(v.getTag(R.id.tag_upload))) {

                    NetworkInfo network = DataServiceFacade.getInstance().findConnectedNetwork(context);
                    if (network == null) {
                        AppUtils2.getInstance().showToast(context, context.getString(R.string.network_error));
                        return;
                    }

                    // The shelf copy of the book from the database is what the upload screen
                    // receives; a shelf load state of -4 blocks upload with a 3000 ms toast.
                    Book shelfBook = DatabaseHelper.getInstance(context).getBookByGuid(book.getBookGUID());
                    if (shelfBook.getLoadState() == -4) {
                        AppUtils2.getInstance().showToast(context, context.getString(R.string.audit_no_upload), 3000);
                        return;
                    }
                    // Before launch the row is remembered as selectedBook and switched to load
                    // type 2, so later taps on its cover or progress are routed to toggleUpload;
                    // the result comes back to the hosting activity with request code 1.
                    Intent intent = new Intent(context, DIYUploadActivity.class);
                    intent.putExtra("book_data", shelfBook);
                    setSelectedBook(book);
                    book.setLoadType(2);
                    ((Activity) context).startActivityForResult(intent, 1);
                } else {
                    // Confirming sends unloadBook only when bookStatus is 1; for any other status
                    // the dialog just closes.
                    final MaterialDialog unloadDialog = DialogHelper.defaultDialog(context);
                    unloadDialog.setContent(R.string.unload_book);
                    unloadDialog.setActionButton(DialogAction.POSITIVE, context.getResources().getString(R.string.unload));
                    unloadDialog.getActionButton(DialogAction.POSITIVE).setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (book.getBookStatus() == 1) {
                                unloadBook(book);
                            }
                            unloadDialog.dismiss();
                        }
                    });
                    unloadDialog.setActionButton(DialogAction.NEGATIVE, context.getResources().getString(R.string.cancel_message));
                    unloadDialog.getActionButton(DialogAction.NEGATIVE).setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            unloadDialog.dismiss();
                        }
                    });
                    unloadDialog.show();
                }

        }
    }


    /**
     * Layouts are inflated with a null parent, so the root's XML layout params are dropped; the
     * footer is given match-parent width and wrap-content height explicitly. viewType 1 is the
     * footer, as returned by getItemViewType.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == 1) {
            View view = LayoutInflater.from(context).inflate(R.layout.search_foot_item, null);
            view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            return new FooterViewHolder(view);
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.edit_book_list_item, null);
            return new BookViewHolder(view);
        }

    }

    /**
     * Holds the two footer layouts that onBindViewHolder switches between by noMore.
     */
    class FooterViewHolder extends ViewHolder {

        public ViewGroup loadingLayout;
        public ViewGroup noMoreLayout;

        public FooterViewHolder(View view) {
            super(view);
            loadingLayout = (ViewGroup) view.findViewById(R.id.rl_loading);
            noMoreLayout = (ViewGroup) view.findViewById(R.id.rl_noMore);
        }
    }

    /**
     * Caches every view of a book row that onBindViewHolder sets or onClick listens to; the
     * enclosing adapter reads these private fields directly.
     */
    public class BookViewHolder extends ViewHolder {
        private ImageView coverImage = null;// 封面
        private TextView titleText = null;
        private TextView sizeText = null;
        private TextView publisherText = null;
        private TextView descText = null;
        private LinearLayout downloadLayout = null;// 点击下载
        private ImageView stateIcon = null;// 下载状态前面的icon
        private Button downloadButton = null;
        private CircleProgress progressBar = null;
        private FrameLayout uploadProgressLayout = null;
        private TextView stateText = null;

        private Button unloadButton = null;
        private ImageView unloadIcon = null;
        /**
         * Its R.id.tag_upload tag holds the upload or unload label that onClick compares.
         */
        private LinearLayout unloadLayout = null;
        private LinearLayout deleteLayout = null;
        private LinearLayout editLayout = null;
        /**
         * Made visible only after a take-down; tapping it opens the reason dialog.
         */
        private ImageView tipIcon = null;
        private ImageView hasUnloadIcon = null;
        /**
         * Dims the cover while a transfer is in state 0, 1 or 2 or after a take-down with status
         * 0, and is a tap target that acts like the cover.
         */
        private View grayBg = null;
        private ImageView loadTypeIcon = null;

        public BookViewHolder(View v) {
            super(v);

            coverImage = (ImageView) v.findViewById(R.id.book_icon);
            titleText = (TextView) v.findViewById(R.id.scan_book_title);
            sizeText = (TextView) v.findViewById(R.id.scan_book_size);
            publisherText = (TextView) v.findViewById(R.id.scan_book_press);
            descText = (TextView) v.findViewById(R.id.scan_book_desc);

            // Covers fill the view and are cropped rather than letterboxed.
            coverImage.setScaleType(ScaleType.CENTER_CROP);

            downloadLayout = (LinearLayout) v.findViewById(R.id.ll_download);
            downloadButton = (Button) v.findViewById(R.id.btn_download);
            uploadProgressLayout = (FrameLayout) v.findViewById(R.id.fl_upload_progress);
            progressBar = (CircleProgress) v.findViewById(R.id.progressBar);
            stateText = (TextView) v.findViewById(R.id.tv_book_state);

            unloadLayout = (LinearLayout) v.findViewById(R.id.ll_unload);

            stateIcon = (ImageView) v.findViewById(R.id.iv_book_state);
            unloadButton = (Button) v.findViewById(R.id.btn_unload);
            unloadIcon = (ImageView) v.findViewById(R.id.iv_unload);
            deleteLayout = (LinearLayout) v.findViewById(R.id.ll_del);
            editLayout = (LinearLayout) v.findViewById(R.id.ll_edit);
            tipIcon = (ImageView) v.findViewById(R.id.iv_tip);
            hasUnloadIcon = (ImageView) v.findViewById(R.id.iv_has_unload);
            grayBg = v.findViewById(R.id.view_gray_bg);
            loadTypeIcon = (ImageView) v.findViewById(R.id.iv_loadtype);
        }
    }
}
