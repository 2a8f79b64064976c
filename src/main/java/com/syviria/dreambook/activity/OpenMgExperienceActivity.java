package com.syviria.dreambook.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.util.account.DatabaseHelper;

/**
 * The magic-glass "experience" prompt that ExperienceManager opens with the "guid" of the store's
 * first magic-glass book: trying it opens that book's detail page, closing just leaves.
 */
public class OpenMgExperienceActivity extends Activity implements View.OnClickListener {

    private String bookGuid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mg_experience_layout);
        bookGuid = getIntent().getStringExtra("guid");
        Book book = DatabaseHelper.getInstance(this).getBookByGuid(bookGuid);
        if (book != null) {
            ((TextView) findViewById(R.id.tv_mg_experience_book)).setText(book.getBookName());
        }
        findViewById(R.id.btn_mg_experience).setOnClickListener(this);
        findViewById(R.id.iv_mg_experience_close).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_mg_experience) {
            Intent intent = new Intent(this, BookDetailActivity.class);
            intent.putExtra("bookGUID", bookGuid);
            startActivity(intent);
        }
        finish();
    }
}
