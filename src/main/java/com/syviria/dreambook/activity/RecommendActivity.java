/*
 * Builds the list of choices for the store's home page and hands it to RecommendAdapter, together
 * with the current choice. The list is a heading row, then an entry for all books, then one entry
 * per tag from BookStoreData. The close button and every other way of finishing leave with a
 * downward slide.
 */
package com.syviria.dreambook.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.syviria.dreambook.R;
import com.syviria.dreambook.adapter.RecommendAdapter;
import com.syviria.dreambook.bus.BookStoreData;
import com.syviria.dreambook.model.BookTag;
import com.syviria.dreambook.model.RecommendBook;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks what the store's home page shows: every book ("normal"), or one of the store's tags
 * ("tags", param = the tag id). The current choice ("recommend_info") is marked; a tap returns
 * the choice under "recommend_into" (RecommendAdapter) and closes the screen.
 */
public class RecommendActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recommend);
        findViewById(R.id.iv_recommend_close).setOnClickListener(this);
        // The list order is heading, "all", then tags in the order getAllTags returns them. With
        // no tags, only the heading and the "all" entry are shown.
        List<RecommendBook> books = new ArrayList<RecommendBook>();
        // The heading row sets only a name, while each choice row sets a detail name, a search
        // kind and a temp id of 1.
        RecommendBook label = new RecommendBook();
        label.setName(getString(R.string.recommend_channel));
        books.add(label);
        RecommendBook all = new RecommendBook();
        all.setDetailName(getString(R.string.recommend_all));
        all.setSearch("normal");
        all.setTempId(1);
        books.add(all);
        for (BookTag tag : BookStoreData.getInstance(this).getAllTags()) {
            RecommendBook book = new RecommendBook();
            book.setDetailName(tag.getTagName());
            book.setSearch("tags");
            book.setParam(tag.getTagId());
            book.setTempId(1);
            books.add(book);
        }
        RecyclerView list = (RecyclerView) findViewById(R.id.rv_recommend);
        list.setLayoutManager(new LinearLayoutManager(this));
        // The current choice is passed as it arrives and is null when the starter left out
        // "recommend_info".
        list.setAdapter(new RecommendAdapter(this, books, getIntent().getStringExtra("recommend_info")));
    }

    @Override
    public void onClick(View v) {
        finish();
    }

    /**
     * Every close goes through this override, including the one reached from an adapter tap, so
     * each exit uses the slide-down animation. The transition call has to come right after
     * super.finish for it to apply.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, R.anim.anim_recommend_down);
    }
}
