/*
 * Shows the activity's tag list as coloured chips. colorNum 1 to 5 picks a text colour and
 * background drawable, and any other value keeps the layout's defaults. Callers mark a chip with
 * setSelectedPosition, remove it with removeSelectedTag, or insert a tag at the top with addTag.
 * Removing the last tag hides the activity's "choose other tag" view, and adding a tag shows it.
 * The selected chip is removed from view, except at position 0, where it is drawn transparent so
 * its slot stays.
 */
package com.syviria.dreambook.adapter;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.EditMyAttentionActivity;
import com.syviria.dreambook.model.TagItem;

import java.util.List;

public class TagAdapter2 extends BaseAdapter {

	private EditMyAttentionActivity activity;
	private TextView itemText;
	public List<TagItem> tags;
	/**
	 * When false, the chip at position 0 is drawn transparent but still takes up its grid cell.
	 */
	boolean firstItemVisible  = true;
	public int selectedPosition = -1;
	/**
	 * Looked up once from the activity, so the activity's layout must be set before this adapter
	 * is built.
	 */
	private TextView chooseOtherTagView = null;

	public TagAdapter2(EditMyAttentionActivity activity, List<TagItem> tagItem) {
		this.activity = activity;
		this.tags = tagItem;
		chooseOtherTagView  =  (TextView) this.activity.findViewById(R.id.tv_choose_other_tag);
	}

	/**
	 * The index is not range-checked. The method returns null only for a null or empty list.
	 */
	public TagItem getTagItem(int index) {
		
		if (tags != null && tags.size()!=0) {
			return tags.get(index);
		}
		else {
			return null;
		}
	}
	public void removeSelectedTag(){
		// String.valueOf of an int is never empty, so the negative check below is what stops a
		// call with no selection (-1) from removing anything.
		if (TextUtils.isEmpty(String.valueOf(selectedPosition)) == false) {
			if(selectedPosition<0){
				return;
			}
			// The selection is cleared after the removal, so two calls in a row remove only one
			// tag.
			tags.remove(selectedPosition);
			selectedPosition = -1;
			if(tags==null||tags.size()==0){
				chooseOtherTagView.setVisibility(View.GONE);
			}
			notifyDataSetChanged();
		}
	}
	public void addTag(TagItem tag){
		// New tags go to the top and shift every position by one. selectedPosition is shifted
		// with them.
		tags.add(0,tag);
		if(selectedPosition>=0){
			selectedPosition++;
		}
		if(tags.size()!=0){
			chooseOtherTagView.setVisibility(View.VISIBLE);
		}
		notifyDataSetChanged();
	}
	/**
	 * No redraw is triggered; the change shows on the next getView pass.
	 */
	public void setFirstItemVisible(boolean firstItemVisible){
		this.firstItemVisible = firstItemVisible;
	}
	public void setSelectedPosition(int position) {
		selectedPosition = position;
		notifyDataSetChanged();
	}
	@Override
	public int getCount() {
        int result = 0;
        if (tags == null) {
            result = 0;
        }
        else {
            result = tags.size();
        }
        return result;
	}

	@Override
	public Object getItem(int index) {
		return getTagItem(index);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new view is inflated for every position, ignoring convertView, so a chip set to GONE
		// never carries its state to another position.
		convertView = LayoutInflater.from(activity).inflate(R.layout.gridview_item_blue, null);
		itemText = (TextView) convertView.findViewById(R.id.text_item);
		
		TagItem tag = getTagItem(position);
		itemText.setText(tag.getName());
		switch (tag.getColorNum()) {
		case 1:
			itemText.setTextColor(Color.parseColor("#F83142"));
			itemText.setBackgroundResource(R.drawable.shape_textview_83142);
			break;
		case 2:
			itemText.setTextColor(Color.parseColor("#FF6B40"));
			itemText.setBackgroundResource(R.drawable.shape_textview_640);
			break;
		case 3:
			itemText.setTextColor(Color.parseColor("#2BC5E1"));
			itemText.setBackgroundResource(R.drawable.shape_textview_251);
			break;
		case 4:
			itemText.setTextColor(Color.parseColor("#FFA000"));
			itemText.setBackgroundResource(R.drawable.shape_textview_000);
			break;
		case 5:
			itemText.setTextColor(Color.parseColor("#5BD800"));
			itemText.setBackgroundResource(R.drawable.shape_textview_5800);
			break;
		default:
			break;
		}
		if(!firstItemVisible && position == 0){
			itemText.setBackgroundColor(activity.getResources().getColor(android.R.color.transparent));
			itemText.setTextColor(activity.getResources().getColor(android.R.color.transparent));
		}
		// With selectedPosition 3, that chip is GONE and the grid closes the gap. With 0, the
		// first chip stays in place but is drawn transparent.
		if(selectedPosition == position){
			if(selectedPosition == 0){
				itemText.setBackgroundColor(activity.getResources().getColor(android.R.color.transparent));
				itemText.setTextColor(activity.getResources().getColor(android.R.color.transparent));
			}else {
				itemText.setVisibility(View.GONE);
				return convertView;
			}

		}
		return convertView;
	}
}
