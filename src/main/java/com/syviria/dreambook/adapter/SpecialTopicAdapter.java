/*
 * Lists special topics in a RecyclerView, each with a name, an image and a divider line. Picasso
 * loads the image when a topic has an image path; otherwise the default image is set directly. The
 * listener set with setOnTopicClickListener is handed to each holder when it is created, so it has
 * to be set before the first holders are made. Image taps then report a topic number to that
 * listener.
 */
package com.syviria.dreambook.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.model.SpecialTopic;
import com.squareup.picasso.Picasso;

import java.util.List;

public class SpecialTopicAdapter extends RecyclerView.Adapter {


    private List<SpecialTopic> topics;
    private Context context;
    private OnTopicClickListener clickListener;

    public SpecialTopicAdapter(List<SpecialTopic> topics, Context context) {
        this.topics = topics;
        this.context = context;
    }


    public TopicViewHolder createTopicHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.special_item_layout, parent, false);
        // Each holder keeps the listener it was built with, so setting a new listener later does
        // not reach holders that already exist.
        return new TopicViewHolder(view, clickListener);
    }

    public void bindTopicHolder(TopicViewHolder holder, int position) {
        holder.name.setText(topics.get(position).getSpecialTopicName());
        // FIT_XY stretches the image to fill the view and ignores its aspect ratio.
        holder.picture.setScaleType(ImageView.ScaleType.FIT_XY);

        if (TextUtils.isEmpty(topics.get(position).getSpecialTopicImage())) {
            holder.picture.setImageResource(R.drawable.default_special_topic);
        } else {
            Picasso.with(context).load(topics.get(position).getSpecialTopicImage())
                    .placeholder(context.getResources().getDrawable(R.drawable.default_special_topic))
                    .into(holder.picture);
        }
        // Only the last topic has its divider hidden: with 4 topics, position 3 has none.
        holder.divider.setVisibility(position == topics.size() - 1 ? View.GONE : View.VISIBLE);
    }


    public void setOnTopicClickListener(OnTopicClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    public int getItemCount() {
        return topics.size();
    }

    /**
     * The ids are just positions, so they follow the slot rather than the topic when the list
     * changes order.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindTopicHolder((TopicViewHolder) holder, position);
    }

    class TopicViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {


        public TextView name;
        public ImageView picture;
        public View divider;

        public OnTopicClickListener listener;

        public TopicViewHolder(View itemView, OnTopicClickListener listener) {
            super(itemView);

            name = (TextView) itemView.findViewById(R.id.tv_special_topic_name);
            picture = (ImageView) itemView.findViewById(R.id.iv_special_topic_pic);
            divider = itemView.findViewById(R.id.view_cut_line2);
            this.listener = listener;

            picture.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Reports the holder's position minus one, so position 3 gives topic 2; the listener
            // passed in must be non-null when a tap arrives.
            listener.onTopicClick(getPosition() - 1);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return createTopicHolder(parent, viewType);
    }

    public static interface OnTopicClickListener {
        public void onTopicClick(int position);
    }
}
