/*
 * Hosts two comment tabs in a ViewPager and exposes itself through a static getInstance, so its
 * fragments can read the logged-in user and store their timestamps here. The user id and nickname
 * are read from DatabaseHelper before super.onCreate, so they are set before any tab is built.
 * onDestroy drops the static reference.
 */
package com.syviria.dreambook.activity;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.syviria.dreambook.R;
import com.syviria.dreambook.fragment.CommentArticleFragment;
import com.syviria.dreambook.fragment.CommentBookFragment;
import com.syviria.dreambook.util.account.DatabaseHelper;

/**
 * Comments on me: replies to my book reviews and to my article comments, one tab each. The tabs
 * read the user from here and leave the time of the newest entry they loaded.
 */
public class CommentActivity extends ToolbarActivity {

    /**
     * Set at the start of onCreate; null while no instance is live.
     */
    private static CommentActivity instance;

    public int userId;
    public String userNickname;
    public String firstTimestamp;
    public String thirdTimestamp;

    public static CommentActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        instance = this;
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(this);
        userId = databaseHelper.getLoginUserId();
        userNickname = databaseHelper.getLoginUserName();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment);
        toolbar.setTitle(R.string.notification_comment);
        final int[] titles = {R.string.comment_tab_book, R.string.comment_tab_article};
        // titles and pages are indexed in parallel: position 0 is the book tab, 1 the article tab.
        final Fragment[] pages = {new CommentBookFragment(), new CommentArticleFragment()};
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager_content);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return pages[position];
            }

            @Override
            public int getCount() {
                return pages.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(titles[position]);
            }
        });
        ((TabLayout) findViewById(R.id.tab_layout)).setupWithViewPager(viewPager);
    }

    @Override
    protected void onDestroy() {
        // A newer activity may already have replaced the reference, so only the one that still
        // holds it clears it.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}
