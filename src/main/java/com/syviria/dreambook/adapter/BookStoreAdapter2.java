/*
 * Shows store books in a RecyclerView. Each row is sized by how wide its title measures, then
 * filled from a StoreBook with cover, lock, NEW badge, download state, category badge and title.
 * The account type is read once from the application when the adapter is built. Together with the
 * book's unlock type and activation record, it decides the lock icon, which is also written back
 * into the StoreBook. Clicks on the cover and on the download bar pass through each holder's 800
 * ms debounce, then reach an OnBookClickListener with the row's layout position.
 */
package com.syviria.dreambook.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syviria.dreambook.MainApplication;
import com.syviria.dreambook.R;
import com.syviria.dreambook.bus.ImageLoader;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.model.StoreBook;
import com.syviria.dreambook.util.account.BookActivationStore;
import com.syviria.dreambook.view.widget.RoundedImageView;
import com.syviria.dreambook.view.widget.TextProgressBar;

import java.util.List;

public class BookStoreAdapter2 extends RecyclerView.Adapter<BookStoreAdapter2.BookHolder> {

    /**
     * Cached at construction, so a later change of account in the application is not seen by this
     * adapter.
     */
    private MXRConstant.ACCOUNT2_TYPE accountType = MXRConstant.ACCOUNT2_TYPE.UN_KNOW;
    private Context context;
    private List<StoreBook> books;
    private OnBookClickListener listener;
    /**
     * Paint used only to measure titles, at a text size of 13dp converted to pixels for the
     * current display.
     */
    private Paint textPaint;
    /**
     * A title measuring wider than this (95dp in pixels) counts as long; on a 2.0 density screen
     * the limit is 190 px and the paint size 26 px.
     */
    private float maxTextWidth;
    /**
     * Row heights for short and long titles, read from dimension resources and truncated to whole
     * pixels.
     */
    private int minHeight;
    private int maxHeight;

    public BookStoreAdapter2(Context context, List<StoreBook> books) {
        this.context = context;
        this.books = books;
        this.accountType = ((MainApplication) context.getApplicationContext()).getAccountType();
        minHeight = (int) context.getResources().getDimension(R.dimen.bookstore_min_height);
        maxHeight = (int) context.getResources().getDimension(R.dimen.bookstore_max_height);
        textPaint = new Paint();
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 13, context.getResources().getDisplayMetrics()));
        maxTextWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 95, context.getResources().getDisplayMetrics());
    }

    /**
     * Inflates a row without attaching it and gives the holder the listener current at this
     * moment, so setListener must come before rows are created to reach them.
     */
    public BookHolder createHolder(ViewGroup parent, int viewType) {
        BookHolder holder = null;
        View root = LayoutInflater.from(context).inflate(R.layout.label_book_item, parent, false);
        holder = new BookHolder(root, listener);
        return holder;
    }

    /**
     * A width exactly equal to the limit still counts as short: with a 190 px limit, a title
     * measuring 180 px is short and one measuring 200 px is long.
     */
    private boolean isShortTitle(String title) {
        float width = textPaint.measureText(title);
        return !(width > maxTextWidth);
    }

    /**
     * The container height is set on every bind, so a recycled tall row shrinks again for a short
     * title and the other way round.
     */
    public void bindBook(BookHolder holder, int position) {
        StoreBook book = books.get(position);
        ViewGroup.LayoutParams params = holder.container.getLayoutParams();
        int height = isShortTitle(book.getBookName()) ? minHeight : maxHeight;
        params.height = height;
        holder.container.setLayoutParams(params);
        fillBook(holder, book);
    }

    private void fillBook(BookHolder holder, StoreBook book) {
        if (null == holder) {
            return;
        }
        // 更新和显示封面锁icon
        updateLockState(holder, book);
        // 中图显示数据
        String path = book.getCoverImagePath();
        // The non-empty cover path decides the branch, while the image actually loaded comes from
        // the icon real path; an empty cover path shows the disabled cover drawable.
        if (!TextUtils.isEmpty(path)) {
            ImageLoader.getInstance().loadImage(book.getBookIconRealPath(), holder.cover);
        } else {
            holder.cover.setImageResource(R.drawable.book_disable_cover);
        }

        // 控制NEW图标
        if (book.isNew()) {
            holder.newIcon.setVisibility(View.VISIBLE);
        } else {
            holder.newIcon.setVisibility(View.GONE);
        }

        //设置下载状态
        switch (book.getLoadState()) {
            case -2:
                holder.downloadBar.setStateType(-2);
                break;
            // States -1 and 4 both show bar state -1, while -2 and 0 through 3 pass through
            // unchanged; any other value leaves the bar in the state it already had.
            case -1:
            case 4:
                holder.downloadBar.setStateType(-1);
                break;
            case 0:
                holder.downloadBar.setStateType(0);
                break;
            case 1:
                holder.downloadBar.setStateType(1);
                break;
            case 2:
                holder.downloadBar.setStateType(2);
                break;
            case 3:
                holder.downloadBar.setStateType(3);
                break;
        }
        // Progress is applied for every load state, not only while a download runs.
        holder.downloadBar.setProgress(book.getDownloadPercent());

        // 书籍类型
        switch (book.getBookCategory()) {
            case 1:
                holder.bookType.setBackgroundResource(R.drawable.type_color_egg);
                break;
            case 2:
                holder.bookType.setBackgroundResource(R.drawable.type_rzk);
                break;
            case 3:
                holder.bookType.setBackgroundResource(R.drawable.type_magic_glasses);
                break;
            case 4:
                holder.bookType.setBackgroundResource(R.drawable.type_ar_book);
                break;
            case 5:
                holder.bookType.setBackgroundResource(R.drawable.type_some_read);
                break;
            // Categories outside 1 to 5 clear the badge so a recycled row shows none.
            default:
                holder.bookType.setBackgroundDrawable(null);
                break;
        }

        //设置名称
        holder.title.setText(book.getBookName());
        // The same measurement that chose maxHeight left-aligns long titles so they wrap, and
        // centres short ones.
        boolean isShortTitle = isShortTitle(book.getBookName());
        if (!isShortTitle) {
            holder.title.setGravity(Gravity.LEFT);
        } else {
            holder.title.setGravity(Gravity.CENTER);
        }
        holder.downloadBar.setEnabled(true);
    }

    /**
     * Writes the result to the book's showLockIcon flag as well as the lock view. For both ECNU
     * account types, unlock type 3 hides the lock and other unlock types leave it as it was. For
     * UN_KNOW, the lock shows only when the unlock type is 3 and BookActivationStore has no
     * activation for the book's GUID; otherwise it is hidden. Any other account type changes
     * nothing.
     */
    private void updateLockState(BookHolder holder, StoreBook book) {
        switch (accountType) {
            case ECNU_ACCOUNT:
            case ECNU_RELATE_ACCOUNT:
                if (book.getUnlockType() == 3) {
                    holder.lock.setVisibility(View.GONE);
                    book.setShowLockIcon(false);
                }
                break;
            case UN_KNOW:
                if (book.getUnlockType() == 3 && !BookActivationStore.getInstance().isActivated(context, book.getGUID())) {
                    holder.lock.setVisibility(View.VISIBLE);
                    book.setShowLockIcon(true);
                    return;
                } else {
                    holder.lock.setVisibility(View.GONE);
                    book.setShowLockIcon(false);
                }
                break;
        }
    }

    public void setListener(OnBookClickListener listener) {
        this.listener = listener;
    }

    @Override
    public BookHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(BookHolder holder, int position) {
        bindBook(holder, position);
    }

    @Override
    public int getItemCount() {
        return books.size();
    }

    public static class BookHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private LinearLayout container;
        private RoundedImageView cover;
        private ImageView newIcon;
        private View lock;
        private ImageView bookType;
        private TextView title;
        private TextProgressBar downloadBar;
        private OnBookClickListener listener;
        /**
         * Time of the last accepted click on this row, shared by the cover and the download bar
         * but separate for each holder.
         */
        private long lastClickTime;

        public BookHolder(View itemView, OnBookClickListener listener) {
            super(itemView);
            this.listener = listener;
            container = (LinearLayout) itemView.findViewById(R.id.ll_container);
            cover = (RoundedImageView) itemView.findViewById(R.id.riv_book_cover);
            newIcon = (ImageView) itemView.findViewById(R.id.iv_new_icon);
            lock = itemView.findViewById(R.id.lock);
            bookType = (ImageView) itemView.findViewById(R.id.iv_book_type);
            title = (TextView) itemView.findViewById(R.id.tv_book_title);
            downloadBar = (TextProgressBar) itemView.findViewById(R.id.tpb_download_state);
            cover.setOnClickListener(this);
            downloadBar.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Clicks less than 800 ms after the last accepted one are dropped. With one accepted
            // at 1000 ms, a click at 1500 ms is ignored, while one at 1900 ms is accepted and
            // becomes the new reference.
            long now = System.currentTimeMillis();
            if (now - lastClickTime < 800) {
                return;
            }
            lastClickTime = now;
            // Reports getLayoutPosition, the row's position in the latest layout pass, and does
            // nothing when no listener was set at creation.
            switch (v.getId()) {
                case R.id.riv_book_cover:
                    if (null != listener) {
                        listener.onCoverClick(getLayoutPosition());
                    }
                    break;
                case R.id.tpb_download_state:
                    if (null != listener) {
                        listener.onDownloadClick(getLayoutPosition());
                    }
                    break;
            }

        }
    }

    public interface OnBookClickListener {
        void onCoverClick(int position);

        void onDownloadClick(int position);
    }
}
