/*
 * Builds one quiz page from the host activity's question list: the page index travels in the
 * fragment arguments, and onCreateView looks up that question, fills its text, marks each answer
 * single- or multiple-choice and hands the answers to an AnswerAdapter in a vertical list.
 */
package com.syviria.dreambook.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.ExamActivity;
import com.syviria.dreambook.adapter.AnswerAdapter;
import com.syviria.dreambook.model.Answer;
import com.syviria.dreambook.model.Question;

import java.util.List;

/**
 * One quiz page: the question text and its answers, taken from ExamActivity's question list.
 */
public class ExamFragment extends Fragment {

    private static final String POSITION = "position";

    /**
     * The index goes in the arguments, not a field, because the framework restores arguments when
     * it recreates the fragment.
     */
    public static ExamFragment newInstance(int position) {
        ExamFragment fragment = new ExamFragment();
        Bundle args = new Bundle();
        args.putInt(POSITION, position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.exam_fragment_layout, container, false);
        // The cast needs an ExamActivity host; any other host throws ClassCastException.
        List<Question> questions = ((ExamActivity) getActivity()).getQuestionList();
        int position = getArguments().getInt(POSITION);
        // With no list, or an index past its end, the layout is returned unfilled.
        if (questions == null || position >= questions.size()) {
            return view;
        }
        Question question = questions.get(position);
        if (question.getQuestionContent() != null) {
            ((TextView) view.findViewById(R.id.tv_exam_question)).setText(question.getQuestionContent().getWord());
        }
        // A question that needs more than one answer lets each answer be toggled on its own.
        boolean multiselect = question.getMultiCount() > 1;
        // The flag is set on the same Answer objects the adapter receives: a multi count of 2
        // marks them all true, 1 or 0 false.
        for (Answer answer : question.getAnswer()) {
            answer.setMultiselect(multiselect);
        }
        RecyclerView answerList = (RecyclerView) view.findViewById(R.id.rv_exam_answer);
        answerList.setLayoutManager(new LinearLayoutManager(getActivity()));
        answerList.setAdapter(new AnswerAdapter(question.getAnswer(), getActivity()));
        return view;
    }
}
