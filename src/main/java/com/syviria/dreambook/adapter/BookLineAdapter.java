/*
 * Lays out a list of books as rows of three in a RecyclerView. Each row holds three
 * cover/name/download slots, row r shows books 3r to 3r+2, and slots past the end of the list are
 * hidden. Taps on a cover or a download control are turned into a book number and passed to the
 * OnBookLineClickListener set through setOnBookLineClickListener.
 */
package com.syviria.dreambook.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.view.widget.TextProgressBar;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class BookLineAdapter extends RecyclerView.Adapter {


    private Context context;
    private List<Book> books;
    private OnBookLineClickListener clickListener;


    public BookLineAdapter(Context context, List<Book> books) {
        this.context = context;
        this.books = books;
    }

    /**
     * Inflates with the parent for layout params but without attaching, since RecyclerView
     * attaches the row view itself.
     */
    public LineViewHolder createRowHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.book_line_item, parent, false);
        return new LineViewHolder(view);
    }

    public void bindRow(LineViewHolder holder, int position) {
        final List<BookItemHolder> items = holder.bookItems;

        for (int i = 0; i < items.size(); i++) {
            // Flat index of this slot in the book list: row 2, slot 1 gives 2 * 3 + 1 = 7.
            int index = position * 3 + i;
            if (index < books.size()) {
                items.get(i).cover.setVisibility(View.VISIBLE);
                items.get(i).downloadView.setVisibility(View.VISIBLE);
                items.get(i).nameView.setVisibility(View.VISIBLE);
                final int j = i;
                // The line count is only known after the text has been laid out, so gravity is
                // chosen in a posted task that runs after this bind and the setText below; a
                // single-line name is centered and a wrapped one is left-aligned.
                items.get(i).nameView.post(new Runnable() {
                    @Override
                    public void run() {
                        //一行的时候居中，否则居左
                        int lineCount = items.get(j).nameView.getLineCount();
                        if (lineCount == 1) {
                            items.get(j).nameView.setGravity(Gravity.CENTER_HORIZONTAL);
                        } else {
                            items.get(j).nameView.setGravity(Gravity.LEFT);
                        }
                    }
                });
                items.get(i).nameView.setText(books.get(index).getBookName());
                // Picasso loads covers asynchronously and shows the default book image until the
                // load finishes.
                Picasso.with(context).load(books.get(index).getBookIconRealPath()).placeholder(R.drawable.book_defalt).into(items.get(i).cover);
            } else {
                // INVISIBLE rather than GONE keeps the space of empty slots, so a short last row
                // keeps the same column positions as full rows.
                items.get(i).cover.setVisibility(View.INVISIBLE);
                items.get(i).downloadView.setVisibility(View.INVISIBLE);
                items.get(i).nameView.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void setOnBookLineClickListener(OnBookLineClickListener listener) {
        clickListener = listener;
    }

    @Override
    public int getItemCount() {
        int count = 0;
        // Rounds the row count up: 9 books give 3 rows, and 10 books give 10 / 3 + 1 = 4.
        if ((books.size() % 3) == 0) {
            count = books.size() / 3;
        } else {
            count = books.size() / 3 + 1;
        }
        return count;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindRow((LineViewHolder) holder, position);
    }

    class BookItemHolder {
        ImageView cover;
        TextView nameView;
        TextProgressBar downloadView;
        int index;
    }

    class LineViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout bookLine;
        public List<BookItemHolder> bookItems = new ArrayList<BookItemHolder>();

        public LineViewHolder(View root) {
            super(root);
            bookLine = (LinearLayout) root.findViewById(R.id.ll_book_line);

            // The three book slots are taken from children 0, 2 and 4 of the row layout; children
            // 1 and 3 are skipped.
            for (int i = 0; i < 3; i++) {

                int index = 0;
                switch (i) {
                    case 0:
                        index = 0;
                        break;
                    case 1:
                        index = 2;
                        break;
                    case 2:
                        index = 4;
                        break;
                }
                View itemView = bookLine.getChildAt(index);
                final BookItemHolder holder = new BookItemHolder();
                holder.cover = (ImageView) itemView.findViewById(R.id.iv_book_item);
                holder.nameView = (TextView) itemView.findViewById(R.id.tv_book_name);
                holder.downloadView = (TextProgressBar) itemView.findViewById(R.id.tv_download);
                holder.index = i;

                // The book number is the holder's position minus 2, times 3, plus the slot, so
                // position 4 slot 1 gives (4 - 2) * 3 + 1 = 7; the listener must be set before any
                // tap, since it is called directly.
                holder.cover.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickListener.onBookClick((getPosition() - 2) * 3 + holder.index);
                    }
                });
                holder.downloadView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickListener.onDownloadClick((getPosition() - 2) * 3 + holder.index);
                    }
                });
                bookItems.add(holder);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createRowHolder(parent, viewType);
    }


    /**
     * Receives the computed book number for either a cover tap or a download tap.
     */
    public static interface OnBookLineClickListener {
        public void onBookClick(int position);

        public void onDownloadClick(int position);
    }
}
