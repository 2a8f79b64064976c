/*
 * Lists StoreBook search results and passes a tap on a row's stub view to the hosting
 * SearchActivity. onBindViewHolder fills the title (parentheses trimmed by AppUtils), description
 * and ImageLoader icon, then stores the position as the stub's tag and registers the adapter
 * itself as its click listener. onClick reads that tag back to find the book and ignores taps that
 * come within 500 ms of the last accepted one. A book that needs an app update and has a download
 * path opens an update dialog; any other book is opened, with an adjusted praise count if the
 * activity lists its GUID as already searched.
 */
package com.syviria.dreambook.adapter;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.SearchActivity;
import com.syviria.dreambook.bus.ImageLoader;
import com.syviria.dreambook.model.StoreBook;
import com.syviria.dreambook.util.AppUtils;

import java.util.List;

public class SearchBookAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
    private AppCompatActivity activity = null;
    private List<StoreBook> books = null;
    /**
     * Time in milliseconds of the last click that passed the 500 ms filter. It is shared by all
     * rows, so a quick tap on a different row is dropped too.
     */
    private long lastClickTime = 0L;

    public SearchBookAdapter(AppCompatActivity activity, List<StoreBook> books) {
        this.activity = activity;
        this.books = books;
    }

    @Override
    public int getItemCount() {
        return books.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SearchBookViewHolder myholder = (SearchBookViewHolder) holder;
        StoreBook book = books.get(position);

        myholder.titleView.setText(AppUtils.getInstance().trimParentheses(book.getBookName()));
        if (!TextUtils.isEmpty(book.getBookDesc())) {
            // Literal "#r#n" markers are removed. An empty or null description sets blank text, so
            // a reused row does not keep the previous description.
            myholder.descView.setText(book.getBookDesc().replace("#r#n", ""));
        } else {
            myholder.descView.setText("");
        }
        // The position is stored as an Integer tag, and onClick recovers it with toString and
        // parseInt.
        myholder.stubView.setTag(position);
        myholder.stubView.setOnClickListener(this);
        ImageLoader.getInstance().loadImage(book.getBookIconRealPath(), myholder.iconView);
    }

    @Override
    public void onClick(View v) {
        //防止连续快速点击
        if (System.currentTimeMillis() - lastClickTime < 500) return;
        // Example: taps at 1000 ms and 1300 ms leave the second ignored and lastClickTime at 1000,
        // so a tap at 1600 ms is accepted.
        lastClickTime = System.currentTimeMillis();

        switch (v.getId()) {
            case R.id.stub_view://item
                // Only a tag made entirely of digits, as set in onBindViewHolder, is parsed; any
                // other tag is ignored.
                if (v.getTag() != null && TextUtils.isDigitsOnly(v.getTag().toString())) {
                    int index = Integer.parseInt(v.getTag().toString());
                    StoreBook book = books.get(index);
                    if (book != null) {
                        if (book.isAppNeedUpdate() && !TextUtils.isEmpty(book.getAppDownloadPath())) {
                            if (activity instanceof SearchActivity) {
                                ((SearchActivity) activity).showUpdateDialog(book.getAppDownloadPath(), false);
                            }
                        } else {
                            if (activity instanceof SearchActivity) {
                                if (((SearchActivity) activity).getSearchedGuids().contains(book.getGUID())) {
                                    // The praise count is one higher only while openBook runs,
                                    // then restored. Example: a count of 10 is seen as 11 by
                                    // openBook and is back to 10 afterwards.
                                    book.setPraiseTimes(book.getPraiseTimes() + 1);
                                    ((SearchActivity) activity).openBook(book, 9);
                                    book.setPraiseTimes(book.getPraiseTimes() - 1);
                                } else {
                                    ((SearchActivity) activity).openBook(book, 9);
                                }
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.search_book_item, parent, false);
        return new SearchBookViewHolder(view);
    }

    public class SearchBookViewHolder extends RecyclerView.ViewHolder {
        public ImageView iconView;
        public TextView titleView;
        public TextView descView;
        public View stubView;

        public SearchBookViewHolder(View view) {
            super(view);
            iconView = (ImageView) view.findViewById(R.id.scan_book_icon);
            titleView = (TextView) view.findViewById(R.id.scan_book_title);
            descView = (TextView) view.findViewById(R.id.scan_book_desc);
            stubView = view.findViewById(R.id.stub_view);
            // Icons are centre-cropped to fill the image view.
            iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
    }
}
