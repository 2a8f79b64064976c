/*
 * Binds the topic list plus one trailing "more" cell to a RecyclerView, all with the same layout:
 * topics get their name and a Picasso-loaded picture, the trailing cell a fixed label and icon.
 * Taps on a cell's fl_topic frame go to the listener, if one is set, with the adapter position.
 * The list is shared by reference, and removeItem edits it and notifies the RecyclerView in one
 * step.
 */
package com.syviria.dreammoments.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syviria.dreammoments.model.Topic;
import com.mxrcorp.dzyj.R;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * The feed's row of recommended topics, followed by one more cell that leads to the topic search
 * (its position equals the number of topics). It shows the given list as it is.
 */
public class TopicAdapter extends RecyclerView.Adapter<TopicAdapter.TopicViewHolder> {

    public interface TopicAdapterListener {
        void onTopicItemClick(View parent, View itemView, int position);
    }

    private final List<Topic> topics;
    private final Context context;
    private TopicAdapterListener listener;

    public TopicAdapter(List<Topic> topics, Context context) {
        this.topics = topics;
        this.context = context;
    }

    public void setTopicAdapterListener(TopicAdapterListener listener) {
        this.listener = listener;
    }

    public void removeItem(int position) {
        // Positions outside the topic list are ignored, including the trailing cell at
        // topics.size(); e.g. with 3 topics removeItem(3) does nothing, and after removeItem(0)
        // the trailing cell moves from position 3 to 2.
        if (position >= 0 && position < topics.size()) {
            topics.remove(position);
            notifyItemRemoved(position);
        }
    }

    @Override
    public int getItemCount() {
        // One more than the topic count for the trailing cell, so an empty list still shows 1
        // cell.
        return topics.size() + 1;
    }

    @Override
    public TopicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.dream_group_topic_item, parent, false);
        return new TopicViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TopicViewHolder holder, int position) {
        if (position == topics.size()) {
            holder.nameView.setText(R.string.more_topic);
            // Cancel first, since a recycled cell may have a picture load still running that would
            // otherwise replace the fixed icon.
            Picasso.with(context).cancelRequest(holder.picView);
            holder.picView.setImageResource(R.drawable.topic_more);
            return;
        }
        Topic topic = topics.get(position);
        holder.nameView.setText(topic.getName());
        if (TextUtils.isEmpty(topic.getPic())) {
            Picasso.with(context).cancelRequest(holder.picView);
            holder.picView.setImageResource(R.drawable.default_pic);
        } else {
            Picasso.with(context).load(topic.getPic()).placeholder(R.drawable.default_pic)
                    .error(R.drawable.default_pic).into(holder.picView);
        }
    }

    class TopicViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final ImageView picView;
        private final TextView nameView;

        TopicViewHolder(View itemView) {
            super(itemView);
            picView = (ImageView) itemView.findViewById(R.id.iv_topic_pic);
            nameView = (TextView) itemView.findViewById(R.id.tv_topic_name);
            itemView.findViewById(R.id.fl_topic).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                // The row view goes in as parent and the tapped frame as itemView.
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while a change is
                // pending, and it is passed on unchecked.
                listener.onTopicItemClick(itemView, v, getAdapterPosition());
            }
        }
    }
}
