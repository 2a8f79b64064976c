/*
 * Lists the answer options of one Test, as text rows when the test type is 0 or as picture rows
 * when it is 1. The selection lives in the Test itself: a tap stores the option's id and
 * correctness there and redraws every row, and bindOption marks a row selected only when its
 * option id equals the test's selected id. PicViewHolder extends WordViewHolder, so one bind path
 * serves both layouts, with an extra step for the image.
 */
package com.syviria.dreambook.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.bus.ImageLoader;
import com.syviria.dreambook.model.Option;
import com.syviria.dreambook.model.Test;

/**
 * 测试选项适配器
 *
 */
public class TestOptionAdapter extends RecyclerView.Adapter {
    private Context mContext;
    private Test mTest;
    /**
     * Switches rows to a smaller 16dp text with no divider top margin; otherwise text is 19dp.
     */
    private boolean mIsGrade23;

    public TestOptionAdapter(Context context, Test test, boolean isGrade23) {
        this.mContext = context;
        this.mTest = test;
        this.mIsGrade23 = isGrade23;
    }

    public WordViewHolder createOptionHolder(ViewGroup parent, int type) {
        // The layout depends on the test's type, not on viewType, so every row of one test uses
        // the same holder kind.
        int testType = mTest.getType();
        switch (testType) {
            case 0:
                View view = LayoutInflater.from(mContext).inflate(R.layout.test_word_type_item,
                        parent, false);
                return new WordViewHolder(view);
            case 1:
                View view2 = LayoutInflater.from(mContext).inflate(R.layout.test_pic_type_item, parent, false);
                return new PicViewHolder(view2);
            default:
                return null;
        }
    }

    public void bindOption(final WordViewHolder viewHolder, int position) {

        Option option = mTest.getOptions().get(position);
        viewHolder.text.setText(option.getAnswer());
        // The option is kept on the text view so the click handler can read which option this row
        // currently shows.
        viewHolder.text.setTag(option);
        if (mTest.getSelectId() == option.getId()) {
            viewHolder.text.setSelected(true);
            viewHolder.divider.setSelected(true);
        } else {
            viewHolder.text.setSelected(false);
            viewHolder.divider.setSelected(false);
        }


        // Picture rows copy the text's selected state to the whole row and show the highlight
        // background only when selected.
        if (viewHolder instanceof PicViewHolder) {
            if (viewHolder.text.isSelected()) {
                ((PicViewHolder)viewHolder).itemView.setSelected(true);
                ((PicViewHolder)viewHolder).background.setVisibility(View.VISIBLE);
            } else {
                ((PicViewHolder)viewHolder).itemView.setSelected(false);
                ((PicViewHolder)viewHolder).background.setVisibility(View.GONE);
            }
            ImageLoader.getInstance().loadImage(option.getImgPath(), ((PicViewHolder) viewHolder).image);
        }

    }

    @Override
    public int getItemCount() {
        return mTest.getOptions().size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindOption((WordViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createOptionHolder(parent, viewType);
    }

    public class WordViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        protected TextView text;
        protected View divider;

        public WordViewHolder(View itemView) {
            super(itemView);
            text = (TextView) itemView.findViewById(R.id.rb);
            divider = itemView.findViewById(R.id.view);
            if (mIsGrade23) {
                text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f);
                // The divider must sit in a LinearLayout for this cast to succeed.
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) divider.getLayoutParams();
                lp.topMargin = 0;
                divider.setLayoutParams(lp);
            } else {
                text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 19f);
            }

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            Option option = (Option) text.getTag();
            mTest.setSelectId(option.getId());
            mTest.setAnswerRight(option.isCorrect());
            // Refreshing all rows also clears the mark on the previously selected option.
            notifyDataSetChanged();
        }
    }

    /**
     * Kept private; the adapter creates it only for type 1 tests.
     */
    private class PicViewHolder extends WordViewHolder {
        public ImageView image;
        public View background;

        public PicViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.iv_pic);
            background = itemView.findViewById(R.id.test_pic_bg);
        }
    }
}
