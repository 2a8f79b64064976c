/*
 * Shows one quiz question from the host KnowledgePracticeActivity's test list, chosen by the
 * "position" argument. onViewCreated finds the views, reads that Test and calls bindTest. bindTest
 * picks a grid or list layout for the options, sizes the question text by its measured length,
 * attaches a new TestOptionAdapter and calls showResult. showResult switches between an unanswered
 * state and an answered state that shows a right or wrong icon, depending on whether the Test's
 * selectId is -1. The check button runs showResult and then notifies the OnCheckListener, if one
 * is set.
 */
package com.syviria.dreambook.fragment;

import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.KnowledgePracticeActivity;
import com.syviria.dreambook.adapter.TestOptionAdapter;
import com.syviria.dreambook.model.Test;
import com.syviria.dreambook.util.AppUtils2;

public class TestFragment extends Fragment {
    /**
     * Spacer view whose height bindTest sets from the question type.
     */
    public View viewStub;
    private RecyclerView recyclerView;
    public TextView questionView;
    /**
     * 显示正确或错误的图标
     */
    public ImageView answerTipView;
    public Button checkButton;

    private int position;
    private TestOptionAdapter optionAdapter;

    private OnCheckListener checkListener;

    /**
     * Passed to TestOptionAdapter. It keeps its previous value when the question text is empty.
     */
    private boolean isLongQuestion;

    private Test currentTest;

    /**
     * Called after a selected answer has been checked and the result shown.
     */
    public interface OnCheckListener {
        void onAnswerChecked();
    }

    /**
     * Stores the index in the arguments, so onViewCreated can read it back after the fragment is
     * recreated.
     */
    public static TestFragment newInstance(int position) {
        TestFragment testFragment = new TestFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);

        testFragment.setArguments(args);
        return testFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.test_item_layout, container, false);
    }

    /**
     * The host must be a KnowledgePracticeActivity, and position must be a valid index into its
     * getTests() list. initViews must run before bindTest, which uses every view it looks up.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initViews(view);
        position = getArguments().getInt("position");
        currentTest = (Test) ((KnowledgePracticeActivity) getActivity()).getTests().get(position);
        bindTest(currentTest);
    }

    private void initViews(View view) {
        viewStub = view.findViewById(R.id.view_stub);
        recyclerView = (RecyclerView) view.findViewById(R.id.rv_test);
        questionView = (TextView) view.findViewById(R.id.tv_test);
        answerTipView = (ImageView) view.findViewById(R.id.iv_answer_tip);
        checkButton = (Button) view.findViewById(R.id.btn_check_answer);

        checkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A selectId of -1 means no option is chosen yet, so a tap does nothing.
                if(currentTest.getSelectId()==-1){
                    return;
                }
                showResult();
                if(checkListener!=null){
                    checkListener.onAnswerChecked();
                }
            }
        });
    }

    /**
     * Needs optionAdapter, so it only works once bindTest has run. With no selection it re-enables
     * the options and refreshes them; with a selection it hides the check button and locks the
     * list.
     */
    public void showResult() {
        if (currentTest.getSelectId() == -1) {
            checkButton.setVisibility(View.VISIBLE);
            answerTipView.setVisibility(View.GONE);
            optionAdapter.notifyDataSetChanged();
            recyclerView.setEnabled(true);
        } else {
            checkButton.setVisibility(View.GONE);
            answerTipView.setVisibility(View.VISIBLE);
            if (currentTest.isAnswerRight()) {
                answerTipView.setImageResource(R.drawable.right_answer);
            } else {
                answerTipView.setImageResource(R.drawable.wrong_answer);
            }
            recyclerView.setEnabled(false);
        }
    }

    public void setCheckListener(OnCheckListener checkListener) {
        this.checkListener = checkListener;
    }

    /**
     * Type 1 uses a two-column grid with an 18dp spacer, and type 0 uses a single column with a
     * 34dp spacer. Any other type leaves the layout manager and spacer as they were.
     */
    public void bindTest(final Test test) {
        currentTest = test;
        switch (test.getType()) {
            case 1:
                GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2);
                recyclerView.setLayoutManager(layoutManager);
                ViewGroup.LayoutParams layoutParams = viewStub.getLayoutParams();
                layoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, getResources().getDisplayMetrics());
                viewStub.setLayoutParams(layoutParams);
                break;
            case 0:
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
                recyclerView.setLayoutManager(linearLayoutManager);
                layoutParams = viewStub.getLayoutParams();
                layoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 34, getResources().getDisplayMetrics());
                viewStub.setLayoutParams(layoutParams);
                break;
            default:
                break;
        }

        String questionStr = test.getQuestion();
        if (!TextUtils.isEmpty(questionStr)) {
            Paint paint = new Paint();
            float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 17, getResources().getDisplayMetrics());
            // A question is long when its width at 17dp exceeds two lines of the screen width less
            // 15dp on each side. For a 1080 px screen at density 3, the usable width is 990 px, so
            // text wider than 1980 px switches to 15dp with up to 12 lines; shorter text gets 17dp
            // and up to 8 lines.
            float width = AppUtils2.getInstance().getScreenWidth(getActivity()) - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics()) * 2;
            paint.setTextSize(textSize);
            if (paint.measureText(questionStr) > 2 * width) {//是长题目
                isLongQuestion = true;
                questionView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                questionView.setMaxLines(12);
            } else {
                isLongQuestion = false;
                questionView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                questionView.setMaxLines(8);
            }
        }
        // The number prefix is 1-based: position 0 is shown as "1.".
        questionView.setText((position + 1) + "." + questionStr);

        // A new adapter is built on every bind, so the options always reflect the given test and
        // the current isLongQuestion.
        optionAdapter = new TestOptionAdapter(getActivity(), test, isLongQuestion);
        recyclerView.setAdapter(optionAdapter);

        showResult();
    }

    /**
     * The zero-based index read from the arguments in onViewCreated.
     */
    public int getPosition() {
        return position;
    }
}
