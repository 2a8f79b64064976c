/*
 * Feeds a list of age strings into an AdapterView, one text row per string. The row whose string
 * equals the current selected value gets a white background and black text, and every other row
 * gets a transparent background and a muted color. Rows reuse inflated views through a holder kept
 * in the view tag. Each row's text carries its own string as a tag and shares one click listener,
 * so that listener can read which age was tapped and pass it back through setSelectedValue, which
 * redraws the list.
 */
package com.syviria.dreambook.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syviria.dreambook.R;

import java.util.ArrayList;
import java.util.List;

public class AgeSelectAdapter extends BaseAdapter 
{
	private Context context = null;
	private LayoutInflater inflater = null;
	private List<String> items = new ArrayList<>();
	private int selectedIndex = -1;
	private String selectedValue = "0";
	private View.OnClickListener itemClickListener;
	
	/**
	 * Redraws every visible row so the highlight moves to the row whose text equals the new value;
	 * a value that matches no item leaves every row unhighlighted.
	 */
	public void setSelectedValue(String value)
	{
		selectedValue = value;
		notifyDataSetChanged();
	}
	
	public AgeSelectAdapter(Context context, List<String> items, String selectedValue, View.OnClickListener itemClickListener)
	{
		this.context = context;
		this.items = items;
		this.selectedValue = selectedValue;
		this.itemClickListener = itemClickListener;
		inflater = LayoutInflater.from(this.context);
	}
	
	@Override
	public int getCount()
	{
		return this.items.size();
	}
	
	@Override
	public Object getItem(int position) 
	{
		return this.items.get(position);
	}
	
	@Override
	public long getItemId(int position) 
	{
		return position;
	}
	
	class AgeViewHolder 
    {  
        TextView text;
    }
	
	/**
	 * Resources.getColor(int) is deprecated, hence the suppression for the four color lookups
	 * below.
	 */
	@SuppressWarnings("deprecation")
	@Override
    public View getView(int position, View convertView, ViewGroup parent) 
	{
		AgeViewHolder holder;
		if (convertView == null)
        {
            holder = new AgeViewHolder();
            convertView = inflater.inflate(R.layout.listview_select_age_item, null);
            holder.text = (TextView)convertView.findViewById(R.id.tv_grade_item);
            convertView.setTag(holder);  
        }
		else 
		{  
            holder = (AgeViewHolder)convertView.getTag();  
        }  
		
		holder.text.setText(this.items.get(position));
		holder.text.setTag(this.items.get(position));
		
		// equals is called on selectedValue, so it must not be null when rows are bound.
		if(this.selectedValue.equals(this.items.get(position)))
		{
			convertView.setBackgroundColor(this.context.getResources().getColor(R.color.white));   
		 	holder.text.setTextColor(this.context.getResources().getColor(R.color.black));
		}
		else
		{
			convertView.setBackgroundColor(this.context.getResources().getColor(R.color.transparent));   
		 	holder.text.setTextColor(this.context.getResources().getColor(R.color.book_percent_bg));
		}
		
		holder.text.setOnClickListener(this.itemClickListener);
		
		return convertView;
	}
}
