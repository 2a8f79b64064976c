/*
 * Backs a Gallery with one text cell per string. The cell at the selected position is drawn blue
 * at 14dp, and every other cell is drawn white at 13dp with a top padding. The selection is set
 * from outside through setSelectedPosition, which redraws the strip. A tap on a cell's text is
 * forwarded with that cell's position to the OnlineReadRecordView given to the constructor.
 */
package com.syviria.dreambook.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.view.widget.OnlineReadRecordView;

import java.util.List;

public class GalleryFilterAdapter extends BaseAdapter {

    private List<String> items = null;
    private Context context = null;
    private OnlineReadRecordView listener = null;
    private Gallery.LayoutParams layoutParams;
    /**
     * -1 highlights no cell, because getView only sees positions of zero or more.
     */
    private int CurrentSelect = -1;

    public GalleryFilterAdapter(Context ctx, List<String> items, OnlineReadRecordView listener) {
        context = ctx;
        this.items = items;
        this.listener = listener;

        layoutParams = new Gallery.LayoutParams(Gallery.LayoutParams.WRAP_CONTENT, Gallery.LayoutParams.MATCH_PARENT);
    }

    /**
     * Redraws every visible cell so the old highlight clears and the new one shows.
     */
    public void setSelectedPosition(int position) {
        CurrentSelect = position;
        notifyDataSetChanged();
    }

    private class FilterViewHolder {
        private TextView nameText;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so getView is never asked for a row.
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // For a null list or an out-of-range position this returns the position itself as a boxed
        // Integer, not null or a string.
        return items != null && position >= 0 && position < items.size() ? items.get(position) : position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    @SuppressLint("InflateParams")
    public View getView(final int position, View convertView, ViewGroup parent) {
        FilterViewHolder holder;
        View view;
        // A fresh cell stores its holder as the view tag, and a recycled cell reads the holder
        // back instead of searching for the TextView again.
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.opeartion_gallery_filter_item, null);
            holder = new FilterViewHolder();
            holder.nameText = (TextView) view.findViewById(R.id.tv_operation_name);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (FilterViewHolder) view.getTag();
        }

        // items is non-null here, because getCount reports zero rows when it is null.
        holder.nameText.setText(items.get(position));
        if (CurrentSelect == position) {
            holder.nameText.setTextColor(context.getResources().getColor(R.color.text_blue_color));
            holder.nameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        } else {
            holder.nameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            holder.nameText.setTextColor(context.getResources().getColor(R.color.white));
            holder.nameText.setPadding(0, (int) context.getResources().getDimension(R.dimen.login_register_1), 0, 0);
        }
        // The listener is set again on each bind so that a recycled cell reports its current
        // position, not the one it was first created for.
        holder.nameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.selectGalleryItem(position);
                }
            }
        });

        return view;
    }

}
