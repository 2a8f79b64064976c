/*
 * Lists text options with a check icon on at most one row, the one at selectedPosition. Rows are
 * reused through a holder kept in the view's tag, and getView sets the icon for each position.
 */
package com.syviria.dreambook.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syviria.dreambook.R;

import java.util.List;

public class InformItemAdapter extends BaseAdapter {
    private Context context;
    private List<String> items;
    /**
     * A value of -1 means no row is checked, since no position equals it.
     */
    private int selectedPosition = -1;

    public InformItemAdapter(Context pContext, List<String> pItems) {
        context = pContext;
        items = pItems;
    }

    /**
     * Only stores the index; the caller must refresh the list, for example with
     * notifyDataSetChanged, for the check icon to move.
     */
    public void setSelectedPosition(int pSelectedPosition) {
        selectedPosition = pSelectedPosition;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        InformItemViewHolder holder = null;
        View root = null;
        if (convertView == null) {
            holder = new InformItemViewHolder();
            root = LayoutInflater.from(context).inflate(R.layout.listview_inform_item, null, false);
            holder.textView = (TextView) root.findViewById(R.id.tv_inform_item);
            holder.checkIcon = (ImageView) root.findViewById(R.id.iv_inform_item);
            root.setTag(holder);
        } else {
            holder = (InformItemViewHolder) convertView.getTag();
            root = convertView;
        }
        holder.textView.setText(items.get(position));
        // Every bind sets the icon explicitly, so a reused row never keeps the previous row's
        // check.
        if (selectedPosition == position) {
            holder.checkIcon.setVisibility(View.VISIBLE);
        } else {
            holder.checkIcon.setVisibility(View.GONE);
        }
        return root;
    }

    class InformItemViewHolder {
        TextView textView;
        ImageView checkIcon;
    }
}
