/*
 * Backs a grid of colored tag labels in EditMyAttentionActivity, tracking a selected position and
 * whether the last tag is editable. getView builds a cell from the tag's name and color number,
 * then blanks or hides it for the selected or non-editable cases; addItem and removeSelected edit
 * the shared list, toggle the activity's no-attention view and refresh the grid.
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

public class TagGridAdapter extends BaseAdapter {
	private EditMyAttentionActivity activity;
	private TextView itemText;
	public List<TagItem> items;
	boolean lastItemEditable = true;
	/**
	 * -1 means no selection; removeSelected resets it to -1 after removing.
	 */
	public int selectedPosition = -1;
	private TextView emptyView;

	public TagGridAdapter(EditMyAttentionActivity activity, List<TagItem> items) {
		this.activity = activity;
		this.items = items;
		// The empty-state view belongs to the activity's layout, so the activity must have set its
		// content view before this adapter is built.
		emptyView = (TextView) this.activity.findViewById(R.id.tv_no_attention);
	}

	public TagItem getTagItem(int position) {
		// A null or empty list gives null; any other out-of-range index throws from List.get.
		if(items == null || items.size() == 0) {
			return null;
		}
		return items.get(position);
	}

	public List<TagItem> getItems() {
		return items;
	}

	public void addItem(TagItem item) {
		items.add(item);
		if (items.size() > 0) {
			emptyView.setVisibility(View.GONE);
		}
		notifyDataSetChanged();
	}

	/**
	 * Does not refresh the grid; the new value applies from the next getView call.
	 */
	public void setLastItemEditable(boolean lastItemEditable) {
		this.lastItemEditable = lastItemEditable;
	}

	public void removeSelected() {
		// An int's string form is never empty, so only the negative check below can skip removal.
		if (!TextUtils.isEmpty(String.valueOf(selectedPosition))) {
			if (selectedPosition < 0) {
				return;
			}

			items.remove(selectedPosition);
			this.selectedPosition = -1;
			if (items.size() == 0 || items == null) {
				emptyView.setVisibility(View.VISIBLE);
			}
			notifyDataSetChanged();
		}
	}

	public void setSelectedPosition(int position) {
		selectedPosition = position;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		if(items == null) return 0;
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return getTagItem(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A new view is inflated on every call, so no styling from an earlier cell carries over.
		View grid = LayoutInflater.from(activity).inflate(R.layout.gridview_item_red, null);
		itemText = (TextView) grid.findViewById(R.id.text_item);
		TagItem item = getTagItem(position);
		itemText.setText(item.getName());
		int colorNum = item.getColorNum();
		// Color numbers 1 to 5 each pick a text color and matching background; any other number
		// keeps the layout's defaults.
		switch (colorNum) {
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
		}
		
		//最后一个标签不可编辑时将其隐藏
		if (!lastItemEditable && position == (items.size() - 1)) {
			// Made transparent rather than removed, so the tag keeps its cell in the grid.
			itemText.setBackgroundColor(activity.getResources().getColor(android.R.color.transparent));
			itemText.setTextColor(activity.getResources().getColor(android.R.color.transparent));
		}
		
		// 当位于selectedPosition的不是索引为0的item时，对应的item将会被隐藏
		if (selectedPosition == position) {
			if (selectedPosition == 0) { // 索引为0时，只隐藏文本内容
				itemText.setBackgroundColor(activity.getResources().getColor(android.R.color.transparent));
				itemText.setTextColor(activity.getResources().getColor(android.R.color.transparent));
				return grid;
			}
			itemText.setVisibility(View.GONE);
		}
		return grid;
	}
}
