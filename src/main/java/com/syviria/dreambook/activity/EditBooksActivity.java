package com.syviria.dreambook.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.syviria.dreambook.R;
import com.syviria.dreambook.adapter.DIYBookAdapter;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.DIYBook;
import com.syviria.dreambook.model.UploadInfo;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.account.ShelfBookQuery;
import com.syviria.dreambook.util.upload.BookUploadManager;
import com.syviria.dreambook.util.upload.UploadStateListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's DIY books on this device (shelf books with the DIY tag "10000" or an upload, load
 * type 2), to upload, download, open or delete through DIYBookAdapter. "title_type" 1 titles it
 * the cloud shelf, 0 the DIY book editor. Rows follow their uploads, and the upload screen's
 * result (request code 1) for the book that DIYBookAdapter selected.
 */
public class EditBooksActivity extends ToolbarActivity implements UploadStateListener {

    private View emptyView;
    private List<DIYBook> books = new ArrayList<DIYBook>();
    private DIYBookAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_books);
        int titleType = getIntent().getIntExtra("title_type", 0);
        toolbar.setTitle(titleType == 1 ? R.string.my_cloud_shelf : R.string.my_diybook);
        emptyView = findViewById(R.id.empty_view);
        for (Book book : ShelfBookQuery.getInstance().getBooks(this)) {
            String tags = book.getBookTagList();
            if (book.getLoadType() == 2 || (tags != null && tags.contains("10000"))) {
                books.add(toDIYBook(book));
            }
        }
        RecyclerView list = (RecyclerView) findViewById(R.id.rv_diy_books);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new DIYBookAdapter(this, books);
        list.setAdapter(adapter);
        if (books.isEmpty()) {
            showEmptyState();
        }
        BookUploadManager.getInstance().addStateListener(this);
    }

    @Override
    protected void onDestroy() {
        BookUploadManager.getInstance().removeStateListener(this);
        super.onDestroy();
    }

    /** The upload screen saved the selected book's name and may have queued its upload. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK && adapter.getSelectedBook() != null) {
            refresh(adapter.getSelectedBook());
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onQueueUpdated(List<UploadInfo> queue) {
        for (DIYBook row : books) {
            refresh(row);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onProgress(String guid, long totalSize, long progress, boolean finished) {
        for (DIYBook row : books) {
            if (row.getBookGUID().equals(guid) && !finished) {
                row.setDownloadPercent(progress * 100f / totalSize);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /** The row takes its book's name, load state and percent from the shelf record again. */
    private void refresh(DIYBook row) {
        Book book = DatabaseHelper.getInstance(this).getBookByGuid(row.getBookGUID());
        if (book != null) {
            row.setBookName(book.getBookName());
            row.setLoadState(book.getLoadState());
            row.setDownloadPercent(book.getDownloadPercent());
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
