/*
 * Shows one page of a bookshelf: a window of up to three books from a shared list, starting at
 * page * 3, with a cover and a delete button per slot. Covers and delete buttons carry their Book
 * as a tag and route taps to onClick, which debounces them by one second. A cover tap shows a
 * status dialog or opens and reports the book. A delete tap removes the book from the shared list
 * and notifies a BookDeleteListener. A long press on a cover asks the shelf listener to enter edit
 * mode. ShelfFragment.editMode decides at bind time whether delete buttons show, and page is 0
 * until setPage is called.
 */
package com.syviria.dreambook.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.bus.ImageLoader;
import com.syviria.dreambook.fragment.ShelfFragment;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.util.AnalyticsTracker;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.BitmapCache;
import com.syviria.dreambook.util.BitmapRounder;
import com.syviria.dreambook.util.DialogHelper;

import java.util.List;

public class ShelfBookAdapter extends RecyclerView.Adapter implements
        View.OnClickListener,
        View.OnLongClickListener {

    private final int columns = 3;
    private final int clickIntervalMs = 1000;
    private List<Book> books;
    private Context context;
    private BookDeleteListener deleteListener;
    private BookShelfAdapter.BookShelfListener clickListener;
    private int page;
    private long lastClickTime = 0;

    public ShelfBookAdapter(Context context, List<Book> books) {
        this.context = context;
        this.books = books;
    }

    /**
     * Three cases: with no cover path the default image is shown; a book whose tag list equals
     * "10000" and whose path does not start with http reads a locally saved cover; anything else
     * goes through ImageLoader. cancelLoad in the first two cases stops an earlier request for a
     * recycled view from overwriting the image set here.
     */
    private void loadCover(ImageView view, Book book, int defaultRid) {
        if (TextUtils.isEmpty(book.getCoverImagePath())) {
            ImageLoader.getInstance().cancelLoad(view);
            view.setImageResource(defaultRid);
        } else {
            //标签为10000且不是网络地址时，只从本地图片加载
            if (book.getBookTagList().equals(String.valueOf(10000)) && !book.getCoverImagePath().startsWith("http")) {
                ImageLoader.getInstance().cancelLoad(view);
                view.setImageBitmap(loadBitmap(AppUtils.getInstance().getUserPicturePath(book.getGUID()) + "bookCover.png"));
                return;
            }
            ImageLoader.getInstance().loadImage(book.getBookIconRealPath(), view);
        }
    }

    /**
     * Checks the bitmap cache first, then reads the file and rounds its corners with a radius from
     * a dimension resource; the result, null included, is stored under the path, so later calls go
     * through the cache.
     */
    public Bitmap loadBitmap(String imageUrl) {
        Bitmap bitmap = BitmapCache.getInstance().getBitmap(imageUrl);
        if (bitmap == null) {
            bitmap = AppUtils.getInstance().loadBitmapFromFile(imageUrl);
            if (bitmap != null) {
                bitmap = new BitmapRounder(context.getResources().getDimension(R.dimen.login_register_5)).transform(bitmap);
            }
            BitmapCache.getInstance().putBitmap(imageUrl, bitmap);
        }
        return bitmap;
    }

    public ShelfViewHolder createShelfHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.shelf_header_item, null);
        return new ShelfViewHolder(itemView);
    }

    public void setPage(int page) {
        this.page = page;
    }

    public void setShelfListener(BookShelfAdapter.BookShelfListener listener) {
        this.clickListener = listener;
    }

    public void setClickListener(BookDeleteListener listener) {
        this.deleteListener = listener;
    }

    public void bindRow(ShelfViewHolder holder, int position) {
        // Maps the page-relative slot to the shared list: page 1, slot 2 gives 1 * 3 + 2 = 5.
        int index = page * columns + position;
        Book book = books.get(index);

        loadCover(holder.cover, book, R.drawable.book_shelf_cover);

        holder.cover.setTag(book);
        // editMode is read only here, so switching modes needs a rebind to show or hide the
        // buttons.
        holder.deleteButton.setVisibility(ShelfFragment.editMode ? View.VISIBLE : View.GONE);
        holder.deleteButton.setTag(book);
        // The slot position is stored under a separate tag key, so the delete handler can rebuild
        // the book's list index without searching.
        holder.deleteButton.setTag(R.id.tag_position, position);
    }

    @Override
    public int getItemCount() {
        int count;
        // The last page may be partial: with 7 books, page 2 gives 7 - 6 = 1 item, while page 0 or
        // 1 gives 3.
        if (page * columns + columns > books.size()) {
            count = books.size() - page * columns;
        } else {
            count = columns;
        }
        return count;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindRow((ShelfViewHolder) holder, position);
    }

    @Override
    public void onClick(View v) {
        long currentTimeMillis = System.currentTimeMillis();
        // One timestamp covers the covers and delete buttons of this page, so any tap within 1000
        // ms of the last accepted one is dropped.
        if (currentTimeMillis - lastClickTime < clickIntervalMs) {
            return;
        }
        lastClickTime = currentTimeMillis;
        Book book = (Book) v.getTag();
        switch (v.getId()) {
            case R.id.iv_content:
                // When a status dialog is shown the tap ends here; otherwise the book is opened
                // and the listener is told about it.
                if (DialogHelper.showBookStatusDialog(context, book, clickListener)) {
                    return;
                }
                AppUtils.getInstance().openBookWithCheck(book, context);
                if (clickListener != null) {
                    clickListener.onBookDownload(book);
                }
                break;
            case R.id.delete_book:
                int position = (int) v.getTag(R.id.tag_position);
                // Removes from the shared list at page * 3 + position, notifies the page-relative
                // slot and rebinds the later slots so that their position tags follow the shift.
                books.remove(position + page * columns);
                this.notifyItemRemoved(position);
                this.notifyItemRangeChanged(position, getItemCount() - position);
                if (deleteListener != null) {
                    deleteListener.onBookDeleted(book);
                }
                break;
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createShelfHolder(viewGroup, viewType);
    }

    @Override
    public boolean onLongClick(View v) {
        AnalyticsTracker.getInstance(context).trackLongpressBookEditor();
        if (clickListener != null) {
            clickListener.onEditModeChanged(true);
        }
        // Returning true consumes the long press, so no click follows on release.
        return true;
    }

    public static interface BookDeleteListener {
        public void onBookDeleted(Book book);
    }

    class ShelfViewHolder extends RecyclerView.ViewHolder {
        private ImageView cover;
        private ImageView deleteButton;

        public ShelfViewHolder(View header) {
            super(header);
            cover = (ImageView) header.findViewById(R.id.iv_content);
            deleteButton = (ImageView) header.findViewById(R.id.delete_book);
            cover.setOnClickListener(ShelfBookAdapter.this);
            cover.setOnLongClickListener(ShelfBookAdapter.this);
            deleteButton.setOnClickListener(ShelfBookAdapter.this);
        }
    }
}
