/*
 * Adapts a list of TagItem objects to a grid of text labels, highlighting each tag whose id
 * appears in the selected list. getView reuses inflated views, and saves each label's original
 * background and text colours in its holder. Each bind first restores those defaults and then
 * applies the highlight, so a recycled cell never keeps a previous tag's selected look. Binding
 * also marks matching tags as selected on the models themselves.
 */
package com.syviria.dreambook.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.model.TagItem;

import java.util.List;

public class TagAdapter extends BaseAdapter{

    private Context context;
    private LayoutInflater inflater;
    private List<TagItem> tags;
    /**
     * Tags to show as selected, matched against tags by id, not by object identity.
     */
    private List<TagItem> selectedTags;

    public TagAdapter(Context context, List<TagItem> tags, List<TagItem> selectedTags){
        this.context = context;
        this.tags = tags;
        this.selectedTags = selectedTags;
        inflater = LayoutInflater.from(this.context);
    }

    @Override
    public int getCount() {
        return tags.size();
    }

    @Override
    public Object getItem(int position) {
        return tags.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable if the list order changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        TagViewHolder holder = null;
        if(convertView == null){
            holder = new TagViewHolder();
            convertView = inflater.inflate(R.layout.gridview_item_green, null);
            holder.label = (TextView) convertView.findViewById(R.id.text_item);
            // Captured only from a freshly inflated label, so these hold the layout's own
            // unselected look, never a highlight.
            holder.defaultBackground = holder.label.getBackground();
            holder.defaultTextColors = holder.label.getTextColors();
            convertView.setTag(holder);
        } else {
            holder = (TagViewHolder)convertView.getTag();
        }

        holder.label.setText(tags.get(position).getName());
        // Defaults are restored before the selection check, because a recycled cell may still
        // carry the green highlight from another tag.
        holder.label.setBackgroundDrawable(holder.defaultBackground);
        holder.label.setTextColor(holder.defaultTextColors);
        // Scans every selected tag; a match applies the green background and white text, and
        // duplicates in the list only reapply them.
        for(int i = 0; i < selectedTags.size(); i++){
            if(selectedTags.get(i).getId() == tags.get(position).getId()){
                holder.label.setBackgroundResource(R.drawable.shape_content_green);
                holder.label.setTextColor(Color.WHITE);
                // Side effect on the model: showing a selected tag flags it as selected (1); a
                // non-matching tag's flag is left unchanged.
                tags.get(position).setSelected(1);
            }
        }

        return convertView;
    }

    /**
     * Per-cell cache kept in the view's tag: the label plus its original background and text
     * colours, used to reset the cell on reuse.
     */
    class TagViewHolder {
        TextView label;
        Drawable defaultBackground;
        ColorStateList defaultTextColors;
    }
}
