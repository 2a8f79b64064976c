package com.syviria.dreambook.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.syviria.dreambook.R;
import com.syviria.dreambook.fragment.KnowledgeTestUploadFragment;
import com.syviria.dreambook.fragment.TestFragment;
import com.syviria.dreambook.model.Test;
import com.syviria.dreambook.util.DialogHelper;
import com.syviria.dreambook.util.book.ExaminationLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Quiz that pages through randomly picked tests. correctCount counts right answers, and answered
 * marks the positions already checked.
 */
public class KnowledgePracticeActivity extends AppCompatActivity implements View.OnClickListener, TestFragment.OnCheckListener {

    private int testCount = 0;
    private int currentPosition;
    private long lastClickTime = 0;
    private ViewPager viewPager;
    private ProgressBar progressBar;
    private int chapterId;
    private int pertainChapterId;
    private String bookGuid;
    private TextView numberText;
    private int correctCount;
    private String courseId;
    private float unlockScore;

    private boolean finished;
    private boolean stateSaved;
    private boolean pendingUploadDialog;

    TestPagerAdapter pagerAdapter;
    private HashMap<Integer, Boolean> answered = new HashMap<>();
    private List<Test> tests = new ArrayList<>();
    private Handler handler = new Handler();

    /**
     * update test number
     */
    private void updateTestNumber(int position) {
        // Only the text before "/" is coloured. test_num must contain "/", since indexOf returns
        // -1 otherwise and setSpan throws.
        String totalText = getString(R.string.test_num, (position + 1), testCount);
        SpannableStringBuilder testNumText = new SpannableStringBuilder(totalText);
        testNumText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.practice_color)), 0, totalText.indexOf("/"), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        numberText.setText(testNumText);
    }

    private void initViews() {
        // A chapterId of -1 means none was given, so the pertain chapter is loaded.
        ExaminationLoader.getInstance()
                .loadExamination(bookGuid, chapterId == -1 ? pertainChapterId : chapterId);

        tests.clear();
        tests.addAll(ExaminationLoader.getInstance().pickRandomTests(testCount));

        // The requested count is replaced by how many tests were actually picked.
        testCount = tests.size();
        if (testCount == 0) {
            Toast.makeText(this, getResources().getString(R.string.download_error), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        final View btnBack = findViewById(R.id.iv_finish);

        viewPager = (ViewPager) findViewById(R.id.vp_practice);
        pagerAdapter = new TestPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        numberText = (TextView) findViewById(R.id.tv_test_num);
        progressBar = (ProgressBar) findViewById(R.id.test_progress);
        // Progress starts at the first test: 4 tests give 25. Integer division gives 33 for 3
        // tests, and the last page still reaches 100.
        progressBar.setProgress(100 / testCount);

        updateTestNumber(0);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateTestNumber(position);
                progressBar.setProgress((position + 1) * 100 / testCount);
                currentPosition = position;
            }

            @Override
            public void onPageScrolled(int positionOffset, float positionOffsetPixels,
                                       int positionOffsetPixel) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        btnBack.setOnClickListener(this);
    }

    /**
     * Resets the score and answers and reshuffles options and test order. Live fragments are
     * rebound, and the pager jumps to the first page without animation.
     */
    public void restart() {
        finished = false;
        answered.clear();
        correctCount = 0;
        for (Test test : tests) {
            test.setSelectId(-1);
            Collections.shuffle(test.getOptions());
        }

        Collections.shuffle(tests);
        pagerAdapter.refreshFragments();
        viewPager.setCurrentItem(0, false);
    }

    @Override
    public void onAnswerChecked() {
        // currentPosition comes from onPageSelected.
        if (tests.get(currentPosition).isAnswerRight()) {
            correctCount++;
        }

        answered.put(currentPosition, true);
        // Captured now so the delayed step can tell whether the user has paged since. It
        // auto-advances only if not; answering the last page ends the quiz.
        final int currentItem = viewPager.getCurrentItem();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if ((currentItem + 1) == testCount) {
                    finished = true;
                    if (stateSaved) {
                        pendingUploadDialog = true;
                    } else {
                        showUploadDialog();
                    }
                } else {
                    if (currentItem == currentPosition)
                        viewPager.setCurrentItem(currentItem + 1, true);
                }
            }
        }, 1000);
    }

    public void showUploadDialog() {
        KnowledgeTestUploadFragment.newInstance(tests.get(0), courseId, bookGuid, testCount, correctCount,
                unlockScore).show(getSupportFragmentManager(), "knowledgeTestUploadFragment");
    }

    public List<Test> getTests() {
        return tests;
    }

    @Override
    public void onClick(View v) {

        // abs keeps a clock set backwards from blocking clicks.
        if (Math.abs(System.currentTimeMillis() - lastClickTime) < 800) {
            return;
        }

        lastClickTime = System.currentTimeMillis();

        switch (v.getId()) {
            case R.id.iv_finish:
                // Once finished, back exits directly; otherwise the user must confirm leaving.
                if (finished) {
                    finish();
                    return;
                }
                DialogHelper.defaultDialog(this).getBuilder().content(getResources().getString(R.string.exit_test_2))
                        .positiveText(getResources().getString(R.string.confirm_message)).onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                finish();
                            }
                        }).negativeText(getResources().getString(R.string.cancel_message)).show();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_knowledge_practice_layout);
        Intent intent = getIntent();
        testCount = intent.getIntExtra("testCount", 0);
        // unlockScore arrives as a whole percent and is kept as a fraction: 60 becomes 0.6.
        unlockScore = intent.getIntExtra("unlockScore", 0) / 100f;
        chapterId = intent.getIntExtra("chapterID", -1);
        pertainChapterId = intent.getIntExtra("pertain_chapterID", -1);
        bookGuid = intent.getStringExtra("bookGuid");
        courseId = intent.getStringExtra("courseID");
        initViews();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        stateSaved = true;
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        stateSaved = false;
        if (pendingUploadDialog) {
            pendingUploadDialog = false;
            showUploadDialog();
        }
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private class TestPagerAdapter extends FragmentPagerAdapter {

        /**
         * Attached fragments by position. FragmentPagerAdapter reuses existing fragments instead
         * of calling getItem, so refreshFragments must rebind them after a shuffle.
         */
        SparseArray<TestFragment> fragments = new SparseArray<>();

        public TestPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public void refreshFragments() {
            if (fragments.size() > 0) {
                for (int i = 0; i < fragments.size(); i++) {
                    TestFragment test = fragments.valueAt(i);
                    int position = test.getPosition();
                    test.bindTest(tests.get(position));
                }
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Destroyed fragments are dropped so only live ones are rebound.
            fragments.delete(position);
        }

        @Override
        public int getCount() {
            return tests.size();
        }

        @Override
        public Fragment getItem(int position) {
            TestFragment fragment = TestFragment.newInstance(position);
            fragment.setCheckListener(KnowledgePracticeActivity.this);
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            TestFragment fragment = (TestFragment) super.instantiateItem(container, position);
            fragments.append(position, fragment);
            return fragment;
        }
    }

}
