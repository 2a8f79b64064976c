package com.syviria.dreambook.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.syviria.dreambook.R;
import com.syviria.dreambook.adapter.PurchaseHistoryAdapter;
import com.syviria.dreambook.model.PurchaseBook;
import com.syviria.dreambook.util.AppUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * The books this device has bought (PurchaseManager's purchase.json); a row opens the book's
 * page, its progress circle downloads or opens the book.
 */
public class PurchaseHistoryActivity extends ToolbarActivity implements PurchaseHistoryAdapter.PurchaseItemClickListener {

    private List<PurchaseBook> books = new ArrayList<PurchaseBook>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase_history);
        toolbar.setTitle(R.string.purchase_history);
        List<PurchaseBook> saved = AppUtils.getInstance().parsePurchaseBooks(readPurchaseFile());
        if (saved != null) {
            books.addAll(saved);
        }
        findViewById(R.id.empty_view).setVisibility(books.isEmpty() ? View.VISIBLE : View.GONE);
        RecyclerView list = (RecyclerView) findViewById(R.id.rv_purchase_history);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(new PurchaseHistoryAdapter(this, books, this));
    }

    private String readPurchaseFile() {
        StringBuilder content = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(openFileInput("purchase.json")));
            for (String line; (line = reader.readLine()) != null; ) {
                content.append(line);
            }
            reader.close();
        } catch (IOException e) {
            return "";
        }
        return content.toString();
    }

    @Override
    public void onItemClick(View view, int index) {
        if (index < 0 || index >= books.size()) {
            return;
        }
        Intent intent = new Intent(this, BookDetailActivity.class);
        intent.putExtra("bookGUID", books.get(index).getGUID());
        startActivity(intent);
    }
}
