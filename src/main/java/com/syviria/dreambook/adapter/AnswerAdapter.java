/*
 * Shows a list of answer choices as rows with a letter prefix and a chosen or unchosen icon, and
 * lets the user pick answers by tapping the icon. The holder's click handler changes the choose
 * flag on the shared Answer objects and then refreshes the whole list, so onBindViewHolder redraws
 * every icon from those flags. Whether selection is single or multiple is read from the first
 * answer and applied to the entire list.
 */
package com.syviria.dreambook.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.model.Answer;

import java.util.List;

public class AnswerAdapter extends RecyclerView.Adapter {

    private List<Answer> answers;
    /**
     * Prefixes are indexed by adapter position, so labels exist for the first eight answers only.
     */
    private String[] letters = {"A.", "B.", "C.", "D.", "E.", "F.", "G.", "H."};
    private Context context;

    public AnswerAdapter(List<Answer> answers, Context context) {
        this.answers = answers;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        if (answers == null) return 0;
        return answers.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AnswerViewHolder answerViewHolder = (AnswerViewHolder) holder;
        Answer answer = answers.get(position);
        // The label is the prefix followed by the answer word, e.g. position 2 gives "C." and then
        // the word.
        answerViewHolder.contentView.setText(letters[position] + answer.getAnswerContent().getWord());
        if (answers.get(position).isChoose()) {
            answerViewHolder.choiceIcon.setImageResource(R.drawable.choose_answer);
        } else {
            answerViewHolder.choiceIcon.setImageResource(R.drawable.unchoose_answer);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.exam_adapter_layout, null);
        return new AnswerViewHolder(view);
    }

    public class AnswerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView contentView;
        private ImageView choiceIcon;

        public AnswerViewHolder(View itemView) {
            super(itemView);
            contentView = (TextView) itemView.findViewById(R.id.answer_content);
            choiceIcon = (ImageView) itemView.findViewById(R.id.answer_image);
            // Only the icon, not the whole row, responds to taps.
            choiceIcon.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.answer_image:
                    // The first answer's multiselect flag sets the mode for every row. In
                    // multiselect mode the tapped answer is toggled; otherwise all answers are
                    // cleared and only the tapped one is set, which gives radio-button behaviour.
                    if (answers.get(0).isMultiselect()) {
                        if (answers.get(getAdapterPosition()).isChoose()) {
                            answers.get(getAdapterPosition()).setChoose(false);
                        } else {
                            answers.get(getAdapterPosition()).setChoose(true);
                        }
                    } else {
                        for (Answer answer : answers) {
                            answer.setChoose(false);
                        }
                        answers.get(getAdapterPosition()).setChoose(true);
                    }
                    // A full refresh is needed because single-select mode may have cleared the
                    // icons in other rows.
                    notifyDataSetChanged();
                    break;
            }
        }
    }
}
