/*
 * Lists topics in a RecyclerView and filters them by keyword for topic search. The filter matches
 * names from TopicCache's topics on a worker thread. On the UI thread it then copies the matches
 * into the adapter's own list, switches displayMode to 1 so rows are filled, and notifies. An
 * empty result for a non-empty keyword clears the list and tells the TopicSearchActivity host to
 * show its no-topic state. Row clicks go to the adapter itself, which passes the Topic stored in
 * the row's tag to TopicClickListener; setType must be called before a filter result is published.
 */
package com.syviria.dreammoments.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.syviria.dreambook.view.widget.RoundedImageView;
import com.syviria.dreammoments.activity.TopicSearchActivity;
import com.syviria.dreammoments.model.Topic;
import com.syviria.dreammoments.util.TopicCache;
import com.mxrcorp.dzyj.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TopicAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener, Filterable {
    private List<Topic> topics;
    private Context context;
    private TopicClickListener listener;
    /**
     * Set by removeTopic to the index found before removal; starts at -1.
     */
    private int selectedPosition = -1;
    /**
     * 0 leaves rows unbound; 1 fills name, count and icon. Filter results switch it to 1.
     */
    private int displayMode;
    private String type;
    private String keyword;

    public TopicAdapter2(Context context, List<Topic> topics, int displayMode) {
        this.context = context;
        this.topics = topics;
        this.displayMode = displayMode;
    }


    /**
     * Requires the context to be a TopicSearchActivity; prefix is not used.
     */
    private void onSearchEmpty(CharSequence prefix) {
        topics.clear();
        ((TopicSearchActivity) context).showNoTopic();
        notifyDataSetChanged();
    }

    /**
     * Clears without notifying, so the caller must refresh the view.
     */
    public void clearTopics() {
        if (topics != null && topics.size() > 0) {
            topics.clear();
        }
    }

    public void setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
    }

    public void setListener(TopicClickListener listener) {
        this.listener = listener;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Replaces the list reference without notifying; the filter later clears and refills whichever
     * list is held here.
     */
    public void setTopics(List<Topic> topics) {
        this.topics = topics;
    }

    public void removeTopic(String topicName) {
        // The index is taken before removing, because removal shifts later items and
        // notifyItemRemoved needs the position the row had.
        selectedPosition = topics.indexOf(new Topic(topicName));
        Iterator<Topic> iterator = topics.iterator();
        while (iterator.hasNext()) {
            if (TextUtils.equals(topicName, iterator.next().getName())) {
                iterator.remove();
            }
        }
        notifyItemRemoved(selectedPosition);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {

            private void filterTopics(FilterResults results, List<Topic> topics) {
                List<Topic> filteredTopics = new ArrayList<>();
                for (int i = 0; i < topics.size(); i++) {
                    Topic topic = topics.get(i);
                    // A plain case-sensitive substring test against the keyword set in
                    // performFiltering; an empty keyword matches every name.
                    if (topic.getName().contains(keyword)) {
                        filteredTopics.add(topic);
                    }
                }
                results.values = filteredTopics;
                results.count = filteredTopics.size();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // keyword is adapter state shared with publishResults, which reads it later on the
                // UI thread.
                keyword = constraint.toString();
                filterTopics(results, TopicCache.getInstance().getTopics());
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults searchResults) {
                if (searchResults.count > 0) {
                    displayMode = 1;
                    // The adapter's list object is kept and refilled in place, so any other holder
                    // of the same list sees the matches too.
                    topics.clear();
                    topics.addAll((List<Topic>) searchResults.values);
                    notifyDataSetChanged();
                    if (type.equals("topic_search_type") || type.equals("topic_dynamic_comment_type")) {
                        for (Topic topic : topics) {
                            // Compares the name with its first and last characters dropped against
                            // the keyword; a 7-character name is reduced to its 5 middle
                            // characters.
                            if (topic.getName().substring(1, topic.getName().length() - 1).equals(keyword)) {
                                break;
                            }
                        }
                    } else if (type.equals("topic_page_type")) {
                        ((TopicSearchActivity) context).hideNoTopic();
                    }
                } else if (constraint.length() != 0) {
                    // Reached only when nothing matched a non-empty keyword; with an empty keyword
                    // and no matches, the current list is kept.
                    onSearchEmpty(constraint);
                }
            }
        };
    }

    @Override
    public int getItemCount() {
        return topics.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Binding is skipped for other holder types and for a null or empty list.
        if (!(holder instanceof TopicViewHolder)) {
            return;
        }

        if (topics == null) {
            return;
        }

        if (topics.size() == 0) {
            return;
        }

        Topic topic = topics.get(position);
        TopicViewHolder topicHolder = (TopicViewHolder) holder;
        switch (displayMode) {
            case 0:
                break;

            case 1:
                topicHolder.nameView.setText(topic.getName());
                // A topic's own str text, when present, replaces the formatted dynamic count.
                if (TextUtils.isEmpty(topic.getStr())) {
                    topicHolder.countView.setText(context.getResources().getString(R.string.dynamic_count, topic.getPublishDynamicNum()));
                } else {
                    topicHolder.countView.setText(topic.getStr());
                }
                // The tag carries the Topic to onClick, which hands it to the listener.
                topicHolder.topicItem.setTag(topic);
                if (TextUtils.isEmpty(topic.getSearchPic())) {
                    Picasso.with(context).load(R.drawable.default_pic).error(R.drawable.default_pic).transform(new TopicScaleTransform())
                            .into(topicHolder.iconView);
                } else {
                    Picasso.with(context).load(topic.getSearchPic()).placeholder(R.drawable.default_pic).error(R.drawable.default_pic)
                            .transform(new TopicScaleTransform()).into(topicHolder.iconView);
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        if (listener != null) {
            listener.onItemClick(v, v.getTag());
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.topic_item_layout, parent, false);
        return new TopicViewHolder(view);
    }

    public class TopicViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private TextView countView;
        private RoundedImageView iconView;
        private View topicItem;

        public TopicViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.tv_topic_name);
            countView = (TextView) itemView.findViewById(R.id.tv_join_num);
            iconView = (RoundedImageView) itemView.findViewById(R.id.iv_topic_icon);
            topicItem = itemView.findViewById(R.id.topic_item);
            // The adapter is the click listener for every row's topic_item view.
            topicItem.setOnClickListener(TopicAdapter2.this);
        }
    }

    class TopicScaleTransform implements Transformation {

        @Override
        public String key() {
            return "ScaleTransform";
        }

        @Override
        public Bitmap transform(Bitmap src) {
            // Crops a square from the top-left corner, so a 300 by 200 source gives a 200 by 200
            // crop, then scales it to the login_register_100 dimension in pixels on both sides.
            int minSide = Math.min(src.getWidth(), src.getHeight());
            Bitmap cropped = Bitmap.createBitmap(src, 0, 0, minSide, minSide);
            int side = (int) context.getResources().getDimension(R.dimen.login_register_100);
            Bitmap result = Bitmap.createScaledBitmap(cropped, side, side, false);
            // The source is recycled once a new bitmap is produced, as Picasso expects of
            // transformations.
            if (result != src) {
                src.recycle();
            }
            return result;
        }
    }

    public interface TopicClickListener {
        void onItemClick(View view, Object object);
    }

}
