/*
 * Shows search suggestions as a RecyclerView list of text rows. Each row's text carries its string
 * as a tag and sends taps to the adapter's onClick. When a listener is set, onClick passes the
 * tapped view to the OnLeadItemClickListener, which reads the suggestion back from the view's tag.
 */
package com.syviria.dreambook.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syviria.dreambook.R;

import java.util.List;

public class SearchLeadAdapter extends RecyclerView.Adapter implements
        View.OnClickListener {

    private OnLeadItemClickListener clickListener;
    private List<String> items;
    private Context context;

    public SearchLeadAdapter(Context context, List<String> items) {
        this.context = context;
        this.items = items;
    }

    public void setOnLeadItemClickListener(OnLeadItemClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * Swaps the list reference only; the caller must notify the adapter for the rows to refresh.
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
        LeadViewHolder leadViewHolder = (LeadViewHolder) holder;
        leadViewHolder.text.setText(value);
        // This tag is what a listener reads back from the view passed to onSearchLeadItemClick.
        leadViewHolder.text.setTag(value);
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        switch (v.getId()) {
            // Only the row text is wired to this handler, and a tap is ignored while no listener
            // is set.
            case R.id.tv_item:
                if (clickListener != null) {
                    clickListener.onSearchLeadItemClick(v);
                }
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.book_search_lead_item,
                viewGroup, false);
        return new LeadViewHolder(itemView);
    }

    class LeadViewHolder extends RecyclerView.ViewHolder {
        private TextView text;

        public LeadViewHolder(View view) {
            super(view);
            this.text = (TextView) view.findViewById(R.id.tv_item);
            text.setOnClickListener(SearchLeadAdapter.this);
        }
    }

    public static interface OnLeadItemClickListener {
        public void onSearchLeadItemClick(View view);
    }
}
