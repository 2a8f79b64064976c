/*
 * Renders a bookstore shelf in which each list row is one group of up to three books, binding
 * cover, badges, lock icon, download state and title for each book slot. Row height is picked per
 * group: short when every title fits a measured width, tall otherwise. Taps on the cover or the
 * download control go to the adapter's single onClick, which reads the StoreBook stored as the
 * view's tag, ignores taps within 800 ms of the last accepted one, and hands off to the hosting
 * BooksActivity. The account type is read once at construction and decides how lock icons are
 * shown.
 */
package com.syviria.dreambook.adapter;

import android.graphics.Paint;
import android.support.v7.app.AppCompatActivity;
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
import com.syviria.dreambook.activity.BooksActivity;
import com.syviria.dreambook.bus.ImageLoader;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.StoreBook;
import com.syviria.dreambook.model.StoreBookGroup;
import com.syviria.dreambook.util.AnalyticsTracker;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.BookConverter;
import com.syviria.dreambook.util.account.BookActivationStore;
import com.syviria.dreambook.view.widget.TextProgressBar;

import java.util.ArrayList;
import java.util.List;

public class BookStoreAdapter extends RecyclerView.Adapter implements View.OnClickListener {

    protected AppCompatActivity activity = null;
    protected List<StoreBookGroup> groups;
    private LayoutInflater inflater = null;
    /**
     * Read once in the constructor, so this adapter keeps the account type it was built with.
     */
    private MXRConstant.ACCOUNT2_TYPE accountType = MXRConstant.ACCOUNT2_TYPE.UN_KNOW;
    /**
     * Time of the last accepted click, which onClick uses to drop taps less than 800 ms apart.
     */
    private long lastClickTime = 0;
    /**
     * Passed to onBookClick, and compared with 6 when a store book is opened.
     */
    private int type;
    private Paint textPaint;
    private float maxTitleWidth;
    private int shortRowHeight = 0;
    private int tallRowHeight = 0;

    public BookStoreAdapter(AppCompatActivity pActivity, List<StoreBookGroup> pGroups, int type) {
        activity = pActivity;
        groups = pGroups;
        this.type = type;
        accountType = ((MainApplication) activity.getApplicationContext()).getAccountType();
        shortRowHeight = (int) activity.getResources().getDimension(R.dimen.login_register_157);
        tallRowHeight = (int) activity.getResources().getDimension(R.dimen.login_register_174);
        inflater = LayoutInflater.from(activity);

        textPaint = new Paint();
        // Sized like a 13dp title and used only to measure titles against a maxTitleWidth of 95dp;
        // both values are converted to pixels for the current screen density.
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 13, activity.getResources().getDisplayMetrics()));
        maxTitleWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 95, activity.getResources()
                .getDisplayMetrics());
    }

    private void bindBookItem(final BookViewHolder holder, StoreBook book) {
        if (holder == null) {
            return;
        }
        // Lock state is set first; this call also records on the StoreBook whether the lock is
        // shown.
        updateLockState(holder, book);

        // Emptiness is tested on the cover path, but the image is loaded from getBookIconRealPath.
        if (!TextUtils.isEmpty(book.getCoverImagePath())) {
            ImageLoader.getInstance().loadImage(book.getBookIconRealPath(), holder.cover);
        } else {
            holder.cover.setImageResource(R.drawable.book_disable_cover);
        }
        if (book.isNew()) {
            holder.newIcon.setVisibility(View.VISIBLE);
        } else {
            holder.newIcon.setVisibility(View.GONE);
        }
        // Maps the load state to the progress bar's state type. A state of 4 is shown like -1,
        // states -2 through 3 pass through unchanged, and any other value leaves the bar's current
        // state as it is.
        switch (book.getLoadState()) {
            case -2:
                holder.downloadState.setStateType(-2);
                break;
            case -1:
            case 4:
                holder.downloadState.setStateType(-1);
                break;
            case 0:
                holder.downloadState.setStateType(0);
                break;
            case 1:
                holder.downloadState.setStateType(1);
                break;
            case 2:
                holder.downloadState.setStateType(2);
                break;
            case 3:
                holder.downloadState.setStateType(3);
                break;
            default:
                break;
        }
        holder.downloadState.setProgress(book.getDownloadPercent());
        // Categories 1 to 5 each get their own badge; any other value clears the background.
        switch (book.getBookCategory()) {
            case 1:
                holder.typeIcon.setBackgroundResource(R.drawable.type_color_egg);
                break;
            case 2:
                holder.typeIcon.setBackgroundResource(R.drawable.type_rzk);
                break;
            case 3:
                holder.typeIcon.setBackgroundResource(R.drawable.type_magic_glasses);
                break;
            case 4:
                holder.typeIcon.setBackgroundResource(R.drawable.type_ar_book);
                break;
            case 5:
                holder.typeIcon.setBackgroundResource(R.drawable.type_some_read);
                break;
            default:
                holder.typeIcon.setBackgroundDrawable(null);
                break;
        }
        holder.title.setText(book.getBookName());
        // Titles too wide for the measured width are left-aligned, and shorter ones are centred.
        if (!fitsInTitleWidth(book.getBookName())) {
            holder.title.setGravity(Gravity.LEFT);
        } else {
            holder.title.setGravity(Gravity.CENTER);
        }
        // The StoreBook is stored as the tag of both clickable views so that onClick can get it
        // back; the adapter itself is the listener.
        holder.downloadState.setTag(book);
        holder.downloadState.setOnClickListener(this);
        holder.downloadState.setEnabled(true);
        holder.cover.setTag(book);
        holder.cover.setOnClickListener(this);
    }

    private void openBook(Book book) {
        AppUtils.getInstance().openBook(book, activity);
        // Refreshes the list after opening the book so that the bound state is redrawn.
        notifyDataSetChanged();
    }


    private boolean fitsInTitleWidth(String title) {
        float titleWidth = textPaint.measureText(title);
        // A width equal to the limit counts as fitting, e.g. a title measuring exactly
        // maxTitleWidth returns true.
        return !(titleWidth > maxTitleWidth);
    }

    /**
     * Returns true for an empty list and stops at the first title that does not fit.
     */
    private boolean allTitlesFit(List<StoreBook> books) {
        for (StoreBook book : books) {
            boolean fit = fitsInTitleWidth(book.getBookName());
            if (!fit) {
                return false;
            }
        }
        return true;
    }

    private void updateLockState(BookViewHolder holder, StoreBook book) {
        // Both ECNU account types always end with the lock hidden: unlock type 3 breaks out
        // directly, and any other unlock type falls through to the UN_KNOW check, fails it and
        // breaks. Under UN_KNOW the lock shows only for unlock-type-3 books that are not activated
        // for their GUID. Any other account type returns early, leaving the icon and the book's
        // flag unchanged.
        switch (accountType) {
            case ECNU_ACCOUNT:
            case ECNU_RELATE_ACCOUNT:
                if (book.getUnlockType() == 3) {
                    break;
                }
            case UN_KNOW:
                if (book.getUnlockType() == 3 && !BookActivationStore.getInstance().isActivated(activity, book.getGUID())) {
                    holder.lockIcon.setVisibility(View.VISIBLE);
                    book.setShowLockIcon(true);
                    return;
                }
                break;
            default:
                return;
        }
        holder.lockIcon.setVisibility(View.GONE);
        book.setShowLockIcon(false);
    }

    public BookLineViewHolder createLineHolder(ViewGroup parent, int viewType) {
        View root = inflater.inflate(R.layout.bookstore_line_item, parent, false);
        return new BookLineViewHolder(root);
    }

    public void bindLine(BookLineViewHolder holder, int position) {
        List<StoreBook> books = groups.get(position).getStoreBooks();
        ViewGroup.LayoutParams params = holder.line.getLayoutParams();
        // Height is chosen before the books are bound, and all slots share the row, so one long
        // title makes the whole row tall.
        params.height = allTitlesFit(books) ? shortRowHeight : tallRowHeight;
        holder.line.setLayoutParams(params);
        // Expects at most three books per group, one for each slot holder; a null or empty group
        // leaves the slots as they were last bound.
        if (books != null && books.size() > 0) {
            int i = 0;
            for (; i < books.size(); i++) {
                BookViewHolder bookHolder = holder.bookHolders.get(i);
                bookHolder.root.setVisibility(View.VISIBLE);
                bindBookItem(bookHolder, books.get(i));
            }
            // hide the unused slots of a line of three books
            for (; i < 3; i++) {
                holder.bookHolders.get(i).root.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        BookLineViewHolder lineHolder = (BookLineViewHolder) holder;
        bindLine(lineHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createLineHolder(parent, viewType);
    }

    @Override
    public void onClick(final View v) {

        long currentTime = System.currentTimeMillis();
        // Example: after a click accepted at 10000 ms, a tap at 10500 ms has a gap of 500 and is
        // dropped, while a tap at 10800 ms is accepted.
        if ((currentTime - lastClickTime) < 800) {
            return;
        }
        lastClickTime = System.currentTimeMillis();

        switch (v.getId()) {
            case R.id.cp_book_store_download_state:
                if (v.getTag() == null) {
                    return;
                }
                StoreBook book1 = (StoreBook) v.getTag();
                if (book1 != null) {
                    try {
                        // An app update with a download path takes priority over the book action;
                        // otherwise onBookClick receives the book and this adapter's type. The
                        // activity must be a BooksActivity.
                        if (book1.isAppNeedUpdate() && !TextUtils.isEmpty(book1.getAppDownloadPath())) {
                            ((BooksActivity) activity).showUpdateDialog(book1.getAppDownloadPath(),
                                    null, false);
                        } else {
                            ((BooksActivity) activity).onBookClick(book1, type);
                        }
                    } catch (Exception e) {
                    }
                }
                break;
            case R.id.iv_book_store_cover:
                if (v.getTag() != null && v.getTag() instanceof StoreBook) {
                    // Analytics are recorded before the code decides what the tap does, so taps
                    // that lead to an update prompt are counted too.
                    AnalyticsTracker.getInstance(activity).trackPressItemBookCoverButton();
                    StoreBook storeBook = (StoreBook) v.getTag();
                    if (storeBook != null) {
                        if (storeBook.isAppNeedUpdate() && !TextUtils.isEmpty(storeBook.getAppDownloadPath())) {
                            ((BooksActivity) activity).showUpdateDialog(storeBook.getAppDownloadPath(),
                                    null, false);
                            return;
                        }

                        // A true tag_downloaded value on the cover converts the StoreBook and
                        // opens it locally. If the value is missing or false, the store entry
                        // opens with mode 8 when type is 6, and with 16 otherwise.
                        Boolean downloaded = (Boolean) v.getTag(R.id.tag_downloaded);
                        if (downloaded != null && downloaded) {
                            Book book = BookConverter.toBook(storeBook);
                            openBook(book);
                        } else {
                            if (type == 6) {
                                ((BooksActivity) activity).openStoreBook(storeBook, 8);
                            } else {
                                ((BooksActivity) activity).openStoreBook(storeBook, 16);
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Plain holder for one book slot inside a row, not a RecyclerView holder; each row holder
     * creates three of them.
     */
    public static class BookViewHolder {

        public View root;

        public ImageView cover = null;

        private ImageView newIcon = null;

        public ImageView typeIcon;

        private View lockIcon = null;

        public TextView title = null;

        public TextProgressBar downloadState = null;

        public BookViewHolder(View root) {
            super();
            this.root = root;
            cover = (ImageView) root.findViewById(R.id.iv_book_store_cover);
            newIcon = (ImageView) root.findViewById(R.id.iv_new_icon);
            typeIcon = (ImageView) root.findViewById(R.id.iv_book_type);
            lockIcon = root.findViewById(R.id.iv_lock);
            title = (TextView) root.findViewById(R.id.tv_book_title);
            downloadState = (TextProgressBar) root.findViewById(R.id.cp_book_store_download_state);
        }

    }

    public static class BookLineViewHolder extends RecyclerView.ViewHolder {

        public ViewGroup line;

        public List<BookViewHolder> bookHolders;

        public BookLineViewHolder(View view) {
            super(view);
            // The row layout must have at least three children, one per slot, and each must
            // contain the book views looked up by BookViewHolder.
            line = (LinearLayout) view.findViewById(R.id.ll_book_line);
            bookHolders = new ArrayList<>();
            for (int i = 0; i < 3; i++) {
                BookViewHolder holder = new BookViewHolder(line.getChildAt(i));
                bookHolders.add(holder);
            }
        }
    }
}
