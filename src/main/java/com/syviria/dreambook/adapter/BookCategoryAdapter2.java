/*
 * Shows each CategoryGroup as one row of up to three book covers, reusing the line and cover
 * holders from BookStoreAdapter. When a row is bound, its height is chosen by measuring every
 * title against a 95dp width at 13dp text size: the small height if all titles fit, the large one
 * otherwise. Each cover carries its BookCategory as a view tag. A tap on a cover is debounced,
 * then sends that category's id to BooksActivity.selectTabById. The Context passed in must
 * therefore be a BooksActivity for clicks to work.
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

import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.BooksActivity;
import com.syviria.dreambook.model.BookCategory;
import com.syviria.dreambook.model.CategoryGroup;
import com.syviria.dreambook.bus.ImageLoader;

import java.util.List;

public class BookCategoryAdapter2 extends RecyclerView.Adapter implements View.OnClickListener {

    protected List<CategoryGroup> categoryGroups;
    protected Context context = null;
    private LayoutInflater inflater = null;

    /**
     * One timestamp shared by every cover this adapter binds, so a tap on any cover within 800 ms
     * of the last accepted tap is dropped.
     */
    private long lastClickTime = 0;
    /**
     * Row heights in pixels, truncated to int from dimension resources; bindLine uses
     * largeItemHeight only when some title in the row is too wide to fit.
     */
    private int smallItemHeight = 0;
    private int largeItemHeight = 0;
    private Paint textPaint;
    private float maxTextWidth;

    public BookCategoryAdapter2(Context context, List<CategoryGroup> categoryGroups) {
        this.context = context;
        this.categoryGroups = categoryGroups;
        smallItemHeight = (int) context.getResources().getDimension(R.dimen.login_register_185);
        largeItemHeight = (int) context.getResources().getDimension(R.dimen.login_register_200);
        inflater = LayoutInflater.from(context);

        // This Paint is used only to measure titles, never to draw. Its size must match the title
        // text for the fit test to mean anything; at density 2.0, 13dp becomes 26px text and 95dp
        // becomes a 190px limit.
        textPaint = new Paint();
        textPaint.setTextSize(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 13,
                context.getResources().getDisplayMetrics()));
        maxTextWidth = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 95,
                context.getResources().getDisplayMetrics());
    }

    /**
     * Fills one cover slot: loads the icon URL if present, else a fixed disabled cover, and hides
     * the download and type badges this adapter never uses.
     */
    private void bindBookCover(BookStoreAdapter.BookViewHolder holder, BookCategory book) {
        if (holder == null) {
            return;
        }

        if (!TextUtils.isEmpty(book.getIcon())) {
            ImageLoader.getInstance().loadImage(book.getIcon(), holder.cover);
        } else {
            holder.cover.setImageResource(R.drawable.book_disable_cover);
        }

        holder.downloadState.setVisibility(View.GONE);
        holder.typeIcon.setVisibility(View.GONE);
        holder.title.setText(book.getName());
        // A title that fits on one measured line is centred; a longer one is left-aligned so its
        // wrapped lines start flush.
        holder.title.setGravity(fitsInWidth(book.getName()) ? Gravity.CENTER : Gravity.LEFT);

        // The tag carries the model to onClick, which reads the category id from it instead of
        // looking up a position.
        holder.cover.setTag(book);
        holder.cover.setOnClickListener(this);
    }

    private boolean fitsInWidth(String str) {
        return textPaint.measureText(str) <= maxTextWidth;
    }

    /**
     * Stops at the first title wider than maxTextWidth; an empty list has no such title and
     * returns true.
     */
    private boolean allTitlesFit(List<BookCategory> books) {
        for (BookCategory r : books)
            if (!fitsInWidth(r.getName()))
                return false;
        return true;
    }

    public BookStoreAdapter.BookLineViewHolder createLineHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.bookstore_line_item, parent, false);
        return new BookStoreAdapter.BookLineViewHolder(view);
    }

    public void bindLine(BookStoreAdapter.BookLineViewHolder holder, int index) {
        ViewGroup.LayoutParams params = holder.line.getLayoutParams();
        List<BookCategory> books = categoryGroups.get(index).getBookCategoryList();

        // A null list, an empty list, or one whose titles all fit gives the small height, so one
        // long title makes the whole row taller.
        params.height = (books == null || allTitlesFit(books)) ? smallItemHeight : largeItemHeight;
        holder.line.setLayoutParams(params);

        if (books == null || books.size() <= 0)
            return;
        int num = books.size();
        BookStoreAdapter.BookViewHolder bookViewHolder = null;
        // Book i goes into slot i of the line holder, which is made visible again in case a
        // recycled row had hidden it.
        for (int i = 0; i < num; i++) {
            bookViewHolder = holder.bookHolders.get(i);
            bookViewHolder.root.setVisibility(View.VISIBLE);
            bindBookCover(bookViewHolder, books.get(i));
        }

        // Leftover slots up to three use INVISIBLE rather than GONE, so they still take their
        // space and the shown covers keep their positions; e.g. two books leave slot 2 invisible.
        if (num < 3) {
            for (int i = num; i < 3; i++) {
                bookViewHolder = holder.bookHolders.get(i);
                bookViewHolder.root.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return categoryGroups.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindLine((BookStoreAdapter.BookLineViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createLineHolder(parent, viewType);
    }

    @Override
    public void onClick(View v) {
        // Debounce: compares against the last accepted tap, so fast repeated taps open the tab
        // only once.
        if (System.currentTimeMillis() - lastClickTime < 800) {
            return;
        }
        lastClickTime = System.currentTimeMillis();
        switch (v.getId()) {
            case R.id.iv_book_store_cover:
                // The cast requires the adapter's Context to be a BooksActivity.
                BookCategory book = (BookCategory) v.getTag();
                ((BooksActivity) this.context).selectTabById(book.getId());
                break;
            default:
                break;
        }
    }
}
