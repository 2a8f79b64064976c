package com.syviria.dreambook.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.syviria.dreambook.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "me" tab's notices: comments on the user ("msgCount" new) and praise of the user's posts
 * ("priseCount" new), from the NOTIFICATION_COUNT body handed in as "jsonObject". Each row opens
 * its list; leaving returns RESULT_OK so the tab redraws its badge.
 */
public class NotificationActivity extends ToolbarActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        toolbar.setTitle(R.string.notification);
        int msgCount = 0;
        int priseCount = 0;
        String json = getIntent().getStringExtra("jsonObject");
        if (json != null) {
            try {
                JSONObject object = new JSONObject(json);
                msgCount = object.optInt("msgCount");
                priseCount = object.optInt("priseCount");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        showCount((TextView) findViewById(R.id.tv_comment_count), msgCount);
        showCount((TextView) findViewById(R.id.tv_praise_count), priseCount);
        findViewById(R.id.rl_comment).setOnClickListener(this);
        findViewById(R.id.rl_praise).setOnClickListener(this);
        setResult(RESULT_OK);
    }

    private void showCount(TextView view, int count) {
        view.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        view.setText(String.valueOf(count));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_comment:
                findViewById(R.id.tv_comment_count).setVisibility(View.GONE);
                startActivity(new Intent(this, CommentActivity.class));
                break;
            case R.id.rl_praise:
                findViewById(R.id.tv_praise_count).setVisibility(View.GONE);
                startActivity(new Intent(this, PraiseActivity.class));
                break;
        }
    }
}
