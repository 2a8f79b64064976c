package com.syviria.dreambook.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.syviria.dreambook.R;

/**
 * Course test intro: shows how many questions the test has and the score that unlocks the next
 * course, then runs KnowledgePracticeActivity with the same extras and hands its result (with
 * "firstUnlock") back to the starter.
 */
public class TestTipActivity extends AppCompatActivity implements View.OnClickListener {

    private static final int REQUEST_PRACTICE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_tip_layout);
        Intent intent = getIntent();
        ((TextView) findViewById(R.id.tv_test_tip)).setText(getString(R.string.test_tip,
                intent.getIntExtra("testCount", 0), intent.getIntExtra("unlockScore", 0)));
        findViewById(R.id.btn_start_test).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(this, KnowledgePracticeActivity.class);
        intent.putExtras(getIntent());
        startActivityForResult(intent, REQUEST_PRACTICE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PRACTICE) {
            setResult(resultCode, data);
            finish();
        }
    }
}
