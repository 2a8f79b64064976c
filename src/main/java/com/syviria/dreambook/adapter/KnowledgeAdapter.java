/*
 * Fills a list of knowledge-map entries. Each row shows a book name and two CircleView pairs, each
 * pair a full background ring with a progress arc over it. The arcs are scaled from the model's
 * finish degree and finish accuracy. Rows are recycled through convertView, with the
 * KnowledgeHolder stored as the root view's tag. Clicks report the row position to the listener
 * passed to the constructor.
 */
package com.syviria.dreambook.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.model.KnowledgeModel;
import com.syviria.dreambook.util.DensityUtil;
import com.syviria.dreambook.view.widget.CircleView;

import java.util.List;

/**
 * 知识地图适配器
 */
public class KnowledgeAdapter extends BaseAdapter {

    private List<KnowledgeModel> models;
    private Context context;
    private OnKnowledgeClickListener listener;

    public KnowledgeAdapter(List<KnowledgeModel> models, Context context, OnKnowledgeClickListener listener) {
        this.models = models;
        this.context = context;
        this.listener = listener;
    }


    @Override
    public int getCount() {
        return models.size();
    }

    @Override
    public Object getItem(int position) {
        return models.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they do not stay with an item when the list changes.
        return position;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final KnowledgeHolder holder;
        // A new holder inflates its own root; the tag lets a recycled convertView give back that
        // same holder.
        if (convertView == null) {
            holder = new KnowledgeHolder();
            holder.getRoot().setTag(holder);
        } else {
            holder = (KnowledgeHolder) convertView.getTag();
        }

        // Only the first three positions show the top view.
        if (position == 0 || position == 1 || position == 2) {
            holder.topView.setVisibility(View.VISIBLE);
        } else {
            holder.topView.setVisibility(View.GONE);
        }
        // A fresh listener replaces the old one on every bind, so a recycled row reports its
        // current position.
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onKnowledgeClick(position);
            }
        });
        // Line count is known only after layout, so gravity is decided in a posted runnable: one
        // line is centred and wrapped text is left-aligned. The text set just below is in place by
        // the time the runnable runs.
        holder.nameView.post(new Runnable() {
            @Override
            public void run() {
                holder.nameView.setGravity(holder.nameView.getLineCount() == 1 ? Gravity.CENTER_HORIZONTAL : Gravity.LEFT);
            }
        });
        holder.nameView.setText(models.get(position).getBookName());

        // Background rings sweep the full 360 degrees from 0, sized 90 and 70 to match the
        // progress arcs drawn over them.
        styleCircle(holder.bcFirstCircle, R.color.color_circle_bc_first, 0, 360, 90);
        styleCircle(holder.bcSecondCircle, R.color.color_circle_bc_second, 0, 360, 70);
        // A fraction times 360 gives the sweep: a finish degree of 0.25 draws a 90 degree arc
        // starting at -90.
        float firstEndAngle = models.get(position).getFinish_degree()*360.f;
        styleCircle(holder.firstCircle, R.color.color_circle_first, -90, firstEndAngle, 90);
        float secondEndAngle = models.get(position).getFinish_accuracy()*360.f;
        styleCircle(holder.secondCircle, R.color.color_circle_second, -90, secondEndAngle, 70);
        return holder.getRoot();
    }

    /**
     * The color is a resource id resolved here, and the last value goes through DensityUtil.dpToPx
     * and becomes both the width and the height of the circle's bounds.
     */
    private void styleCircle(CircleView circle, int color, float startAngle, float endAngle, float radius) {
        circle.setCircleBackgroundColor(context.getResources().getColor(color));
        circle.setStartAngle(startAngle);
        circle.setSweepAngle(endAngle);
        circle.setBounds(0, 0, DensityUtil.dpToPx(context, radius), DensityUtil.dpToPx(context, radius));
    }

    public interface OnKnowledgeClickListener {
        void onKnowledgeClick(int position);
    }

    /**
     * Inner class, so its constructor can inflate with the adapter's context.
     */
    class KnowledgeHolder {
        View root;
        CircleView bcFirstCircle, bcSecondCircle, firstCircle, secondCircle;
        TextView nameView;
        View topView, itemLayout;

        public View getRoot() {
            return root;
        }

        public KnowledgeHolder() {
            root = View.inflate(context, R.layout.item_knowledge_layout, null);
            FrameLayout layout = (FrameLayout) root.findViewById(R.id.fl_knowledge);
            bcFirstCircle = (CircleView) layout.findViewById(R.id.circle_view_bc_first);
            bcSecondCircle = (CircleView) layout.findViewById(R.id.circle_view_bc_second);
            firstCircle = (CircleView) layout.findViewById(R.id.circle_first_view);
            secondCircle = (CircleView) layout.findViewById(R.id.circle_second_view);
            nameView = (TextView) root.findViewById(R.id.tv_knowledge_name);
            topView = root.findViewById(R.id.top_view);
            itemLayout = root.findViewById(R.id.ll_item);
        }
    }

}
