/*
 * Lists the books on the shelf from the local database and lets the user narrow them by typing
 * part of a name. Every text change rebuilds the shown list from the full shelf list and refreshes
 * the adapter, which binds each shown book's name and cover. Tapping a row returns that book as
 * the result and closes the screen.
 */
package com.syviria.dreammoments.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.syviria.dreambook.activity.ToolbarActivity;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.util.DefaultCoverHolder;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.mxrcorp.dzyj.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Picks the book a new post is about: the books on the shelf, narrowed by the typed name. The
 * chosen book goes back as "book" with result code 105.
 */
public class BookSearchActivity extends ToolbarActivity {
    /**
     * Filled once in onCreate; filter reads it and never changes it.
     */
    private final List<Book> shelfBooks = new ArrayList<>();
    /**
     * The adapter's data. filter rebuilds it in place, so the adapter keeps the same list object.
     */
    private final List<Book> shownBooks = new ArrayList<>();
    private BookListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_search);
        toolbar.setTitle(R.string.choose_book);
        shelfBooks.addAll(DatabaseHelper.getInstance(this).getBooksByOrder());
        RecyclerView list = (RecyclerView) findViewById(R.id.rv_books);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new BookListAdapter();
        list.setAdapter(adapter);
        EditText input = (EditText) findViewById(R.id.et_book_search);
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trimming makes spaces alone count as empty, which shows every book.
                filter(s.toString().trim());
            }
        });
        // Shows the whole shelf before anything is typed.
        filter("");
    }

    private void filter(String keyword) {
        shownBooks.clear();
        for (Book book : shelfBooks) {
            // The match is a case-sensitive substring test. "Sea" matches "Deep Sea" but not
            // "sea", and books with no name appear only while the keyword is empty.
            if (TextUtils.isEmpty(keyword) || (book.getBookName() != null && book.getBookName().contains(keyword))) {
                shownBooks.add(book);
            }
        }
        adapter.notifyDataSetChanged();
        // The no-book text shows when nothing matches, including an empty shelf.
        findViewById(R.id.tv_no_book).setVisibility(shownBooks.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void choose(Book book) {
        Intent data = new Intent();
        data.putExtra("book", book);
        setResult(105, data);
        finish();
    }

    private class BookListAdapter extends RecyclerView.Adapter<BookViewHolder> {
        @Override
        public BookViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new BookViewHolder(LayoutInflater.from(BookSearchActivity.this)
                    .inflate(R.layout.book_search_item, parent, false));
        }

        @Override
        public void onBindViewHolder(BookViewHolder holder, int position) {
            final Book book = shownBooks.get(position);
            holder.nameView.setText(book.getBookName());
            String cover = book.getBookIconRealPath();
            if (TextUtils.isEmpty(cover)) {
                // Cancelling any earlier load for a recycled row keeps an old request from putting
                // another book's cover here later.
                Picasso.with(BookSearchActivity.this).cancelRequest(holder.coverView);
                holder.coverView.setImageDrawable(DefaultCoverHolder.getInstance(BookSearchActivity.this).getDefaultCover());
            } else {
                (cover.startsWith("http") ? Picasso.with(BookSearchActivity.this).load(cover)
                        : Picasso.with(BookSearchActivity.this).load(new File(cover)))
                        .placeholder(DefaultCoverHolder.getInstance(BookSearchActivity.this).getDefaultCover())
                        .into(holder.coverView);
            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each binding sets a new listener holding that binding's book, so a reused
                    // row returns the book it now shows.
                    choose(book);
                }
            });
        }

        @Override
        public int getItemCount() {
            return shownBooks.size();
        }
    }

    private static class BookViewHolder extends RecyclerView.ViewHolder {
        private final ImageView coverView;
        private final TextView nameView;

        BookViewHolder(View itemView) {
            super(itemView);
            coverView = (ImageView) itemView.findViewById(R.id.iv_book_cover);
            nameView = (TextView) itemView.findViewById(R.id.tv_bookname);
        }
    }
}
