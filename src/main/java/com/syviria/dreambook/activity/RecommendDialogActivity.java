/*
 * Shows the book list passed in by its starter as plain rows of book names, scrolled to the given
 * position. Tapping a row opens BookDetailActivity for that book. The books field is shared by
 * onCreate, the click listener and finish. finish always returns the same list and the first
 * visible row, so the starter can reopen the dialog at the same place.
 */
package com.syviria.dreambook.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.model.StoreBook;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The books recommended at the end of an offline book (its "-1" page): the list the reader keeps
 * (".recommend_book_list") shown from its last position (".recommend_list_position"). A book
 * opens its detail page; leaving hands list and position back with RESULT_OK.
 */
public class RecommendDialogActivity extends Activity implements View.OnClickListener {

    /**
     * Starts empty, so a missing or non-List extra shows an empty list and finish still returns an
     * empty list.
     */
    private List<StoreBook> books = new ArrayList<StoreBook>();
    private ListView listView;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recommend_dialog_layout);
        Intent intent = getIntent();
        Serializable list = intent.getSerializableExtra(".recommend_book_list");
        // The instanceof test also rejects a missing extra (null). Element types are not checked,
        // so a List holding other objects fails at the loop below.
        if (list instanceof List) {
            books = (List<StoreBook>) list;
        }
        List<String> names = new ArrayList<String>();
        // Names are added in list order, so a row's position is also its index in books.
        for (StoreBook book : books) {
            names.add(book.getBookName());
        }
        listView = (ListView) findViewById(R.id.lv_recommend_books);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        // The default of 0 opens at the top.
        listView.setSelection(intent.getIntExtra(".recommend_list_position", 0));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent detail = new Intent(RecommendDialogActivity.this, BookDetailActivity.class);
                detail.putExtra("bookGUID", books.get(position).getGUID());
                startActivity(detail);
            }
        });
        findViewById(R.id.iv_recommend_close).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        finish();
    }

    @Override
    public void finish() {
        Intent data = new Intent();
        // The first visible row is stored because setSelection puts that row at the top when the
        // dialog is reopened.
        data.putExtra(".recommend_list_position", listView.getFirstVisiblePosition());
        data.putExtra(".recommend_book_list", (Serializable) books);
        // The result is set before super.finish so that the starter receives it.
        setResult(RESULT_OK, data);
        super.finish();
    }
}
