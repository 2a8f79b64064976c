/*
 * Shows the book's reviews newest first, starting from an empty list that fills only with reviews
 * posted while the screen is open. onBookComment receives each new review from EventBus, prepends
 * it and, when it is marked as a cache, appends it to the pending-comment file; onCommentsBound,
 * from CommentBusProvider, gives cached rows their server id. Both subscriptions are registered in
 * onCreate and removed in onDestroy.
 */
package com.syviria.dreambook.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.syviria.dreambook.R;
import com.syviria.dreambook.adapter.BookCommentAdapter;
import com.syviria.dreambook.bus.CommentBusProvider;
import com.syviria.dreambook.bus.EventBus;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.model.BookComment;
import com.syviria.dreambook.model.BookCommentBind;
import com.syviria.dreambook.model.BusBookCommentBind;
import com.syviria.dreambook.util.BookJsonBuilder;
import com.syviria.dreambook.view.dialog.EditCommentFragment;
import com.syviria.dreammoments.util.DynamicJsonParser;
import com.syviria.dreammoments.util.TextFileUtil;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A book's reviews written here ("bookGUID"). A review is written in EditCommentFragment, which
 * posts it on EventBus; one that could not be sent is queued in the unuploaded book comment file
 * for UploadBookCommentBroadcastReceiver, whose binds later give it its server id.
 */
public class BookCommentActivity extends ToolbarActivity implements View.OnClickListener {

    private String bookGuid;
    /**
     * Shared with the adapter by reference, so changes here show after notifyDataSetChanged.
     */
    private List<BookComment> comments = new ArrayList<>();
    private BookCommentAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_comment);
        toolbar.setTitle(R.string.book_comments);
        bookGuid = getIntent().getStringExtra("bookGUID");
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rv_book_comment);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new BookCommentAdapter(this, comments);
        recyclerView.setAdapter(adapter);
        findViewById(R.id.tv_write_comment).setOnClickListener(this);
        EventBus.getInstance().register(this);
        CommentBusProvider.getInstance().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getInstance().unregister(this);
        CommentBusProvider.getInstance().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_write_comment) {
            EditCommentFragment fragment = EditCommentFragment.newInstance();
            Bundle args = new Bundle();
            args.putString("guid", bookGuid);
            // The guid ties the new review to this book; commentType and the fromwhere tag go to
            // EditCommentFragment unchanged.
            args.putInt("commentType", 3);
            args.putString("fromwhere", "BookCommentActivity");
            fragment.setArguments(args);
            fragment.show(getSupportFragmentManager(), "EditCommentFragment");
        }
    }

    @Subscribe
    public void onBookComment(BookComment comment) {
        // A review arriving without a guid is taken as written for this book.
        if (comment.getBookGUID() == null) {
            comment.setBookGUID(bookGuid);
        }
        // Only cached reviews go to the file; the whole list is read, extended and written back
        // under "list".
        if (comment.isCache()) {
            List<BookComment> pending = readPendingComments();
            pending.add(comment);
            DynamicJsonParser.writeList(pending, MXRConstant.UNUPLOAD_BOOK_COMMENT_DATA_FILE, "list");
        }
        // Index 0 puts the newest review at the top.
        comments.add(0, comment);
        adapter.notifyDataSetChanged();
    }

    @Subscribe
    public void onCommentsBound(BusBookCommentBind event) {
        for (BookCommentBind bind : event.getCommentBinds()) {
            for (BookComment comment : comments) {
                // Matched by client uuid and only among cached rows, so a row already bound is not
                // rebound by a later event.
                if (comment.isCache() && TextUtils.equals(comment.getClientUuid(), bind.getBCClientId())) {
                    // Only the rows in memory change; the pending file is left as it is.
                    comment.setCommentID(bind.getBCId());
                    comment.setCache(false);
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    private List<BookComment> readPendingComments() {
        List<BookComment> pending = new ArrayList<>();
        String text = TextFileUtil.readFile(MXRConstant.UNUPLOAD_BOOK_COMMENT_DATA_FILE);
        // A missing or empty file gives an empty list, so the first cached review starts a new
        // file.
        if (TextUtils.isEmpty(text)) {
            return pending;
        }
        try {
            JSONArray list = new JSONObject(text).optJSONArray("list");
            for (int i = 0; list != null && i < list.length(); i++) {
                pending.add(BookJsonBuilder.getInstance().parseBookComment(list.optJSONObject(i)));
            }
        } catch (JSONException e) {
            // A JSON error keeps whatever was parsed before it, and the write that follows then
            // stores only those plus the new review.
            e.printStackTrace();
        }
        return pending;
    }
}
