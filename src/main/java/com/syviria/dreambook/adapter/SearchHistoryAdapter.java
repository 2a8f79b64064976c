/*
 * Shows saved search terms in a RecyclerView, with a text and a delete control on each row. Both
 * views carry the term as their tag and route taps to the adapter's own onClick. That handler
 * drops taps within 800 ms of the last accepted one and forwards the view and term to an
 * OnHistoryItemClickListener, which tells the two apart by the view. removeItem takes a term out
 * of the list, animates its row away and asks the hosting SearchActivity to refresh its
 * empty-state display.
 */
package com.syviria.dreambook.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.SearchActivity;

import java.util.Iterator;
import java.util.List;

public class SearchHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements
        View.OnClickListener {

    private OnHistoryItemClickListener clickListener;
    private long lastClickTime = 0;
    private int removedIndex = -1;
    private List<String> items;
    private Context context;

    public SearchHistoryAdapter(Context context, List<String> items) {
        this.context = context;
        this.items = items;
    }

    public void setOnItemClickListener(OnHistoryItemClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * The index is read before removal so the removed row can still be notified; the context must
     * be a SearchActivity or the final cast throws.
     */
    public void removeItem(String key) {
        removedIndex = items.indexOf(key);
        for (Iterator<String> iterator = items.iterator(); iterator.hasNext(); ) {
            if (key == iterator.next()) {
                iterator.remove();
            }
        }
        notifyItemRemoved(removedIndex);
        ((SearchActivity) context).updateHistoryEmptyState();
    }

    /**
     * Only swaps the list reference; the caller has to notify the adapter before the rows change.
     */
    public void setItems(List<String> items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        String value = items.get(position);
        HistoryViewHolder historyViewHolder = (HistoryViewHolder) holder;
        historyViewHolder.text.setText(value);
        // The delete view and the text both get the term, so either tap hands the listener the
        // same key.
        historyViewHolder.deleteView.setTag(value);
        historyViewHolder.text.setTag(value);
    }

    @Override
    public void onClick(View v) {
        // One timestamp covers both the text and the delete view, so a tap on either within 800 ms
        // of the previous accepted tap is ignored.
        if (System.currentTimeMillis() - lastClickTime < 800) {
            return;
        }
        lastClickTime = System.currentTimeMillis();
        if (v == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.iv_item:
            case R.id.tv_item:
                if (clickListener != null) {
                    clickListener.onItemClick(v, v.getTag());
                }
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.book_search_history_item,
                viewGroup, false);
        return new HistoryViewHolder(itemView);
    }

    public class HistoryViewHolder extends RecyclerView.ViewHolder {
        private TextView text;
        private View deleteView;
        private View container;

        public HistoryViewHolder(View view) {
            super(view);
            this.text = (TextView) view.findViewById(R.id.tv_item);
            this.deleteView = view.findViewById(R.id.iv_item);
            this.container = view.findViewById(R.id.history_item);

            deleteView.setOnClickListener(SearchHistoryAdapter.this);
            text.setOnClickListener(SearchHistoryAdapter.this);
        }
    }

    public static interface OnHistoryItemClickListener {
        public void onItemClick(View view, Object key);
    }
}
