package com.syviria.dreambook.activity;

import android.os.Bundle;

import com.syviria.dreambook.R;
import com.syviria.dreambook.fragment.PraiseDreamMomentsFragment;
import com.syviria.dreambook.util.account.DatabaseHelper;

/**
 * Praise of my dream-moments posts. The list reads the user from here and leaves the time of the
 * newest praise it loaded.
 */
public class PraiseActivity extends ToolbarActivity {

    private static PraiseActivity instance;

    public int userId;
    public String dreamTimestamp;

    public static PraiseActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        instance = this;
        userId = DatabaseHelper.getInstance(this).getLoginUserId();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_praise);
        toolbar.setTitle(R.string.notification_praise);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fl_praise_content, new PraiseDreamMomentsFragment()).commit();
        }
    }

    @Override
    protected void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}
