package com.syviria.dreambook.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.syviria.dreambook.R;
import com.syviria.dreambook.adapter.DIYBookAdapter;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.DIYBook;
import com.syviria.dreambook.util.account.ShelfBookQuery;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's DIY books on this device (shelf books with the DIY tag "10000" or an upload, load
 * type 2), to upload, download, open or delete through DIYBookAdapter. "title_type" 1 titles it
 * the cloud shelf, 0 the DIY book editor.
 */
public class EditBooksActivity extends ToolbarActivity {

    private View emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_books);
        int titleType = getIntent().getIntExtra("title_type", 0);
        toolbar.setTitle(titleType == 1 ? R.string.my_cloud_shelf : R.string.my_diybook);
        emptyView = findViewById(R.id.empty_view);
        List<DIYBook> books = new ArrayList<DIYBook>();
        for (Book book : ShelfBookQuery.getInstance().getBooks(this)) {
            String tags = book.getBookTagList();
            if (book.getLoadType() == 2 || (tags != null && tags.contains("10000"))) {
                books.add(toDIYBook(book));
            }
        }
        RecyclerView list = (RecyclerView) findViewById(R.id.rv_diy_books);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(new DIYBookAdapter(this, books));
        if (books.isEmpty()) {
            showEmptyState();
        }
    }

    private DIYBook toDIYBook(Book book) {
        DIYBook diyBook = new DIYBook();
        diyBook.setBookGUID(book.getGUID());
        diyBook.setBookName(book.getBookName());
        // A DIY book's maker is its publisher.
        diyBook.setBookPublisherName(book.getBookAuthor());
        diyBook.setBookCoverURL(book.getCoverImagePath());
        diyBook.setBookCreateTime(book.getCreateDate());
        diyBook.setBookSize(String.valueOf(book.getBookSize()));
        diyBook.setBookTagList(book.getBookTagList());
        diyBook.setLoadType(book.getLoadType());
        diyBook.setLoadState(book.getLoadState());
        diyBook.setDownloadPercent(book.getDownloadPercent());
        // Kept on this device only, so the row offers the upload.
        diyBook.setExistence_state(1);
        return diyBook;
    }

    public void showEmptyState() {
        emptyView.setVisibility(View.VISIBLE);
    }
}
