/*
 * Shows a popup list of OperaItem entries, each drawn as an icon and a title, beside or below an
 * anchor view. Callers fill the shared items list through addItem and removeItem. showAnchored
 * refreshes the adapter from that list before placing the window. Tapping a row dismisses the
 * popup and then passes the item and its position to the registered OnItemClickListener, if one is
 * set.
 */
package com.syviria.dreambook.view.dialog;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.BaseARActivity;
import com.syviria.dreambook.model.OperaItem;

import java.util.ArrayList;

/**
 * 
 * 弹出图标特效功能窗口
 *
 */
public class OperaPopupWindow extends PopupWindow {

	private Context context;
	private ListView listView;
	private View rootView;
	private BaseAdapter adapter;
	/**
	 * Backing list for the adapter. Changes show on screen only after refresh, which showAnchored
	 * calls.
	 */
	private ArrayList<OperaItem> items = new ArrayList<OperaItem>();
	private LayoutInflater inflater;
	private OnItemClickListener listener;

	public OperaPopupWindow(Context context, int popupWidth, int popupHeight) {
		this.context = context;
		inflater = LayoutInflater.from(this.context);
		setFocusable(true);
		setTouchable(true);
		setOutsideTouchable(true);
		setWidth(popupWidth);
		setHeight(popupHeight);
		// A background drawable is set so that touches outside the popup can dismiss it.
		setBackgroundDrawable(new BitmapDrawable());
		rootView = LayoutInflater.from(this.context).inflate(
				R.layout.opera_popup_layout, null);
		setContentView(rootView);
		initListView();
	}

	private void initListView() {
		listView = (ListView) getContentView().findViewById(R.id.title_list);
		initAdapter();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The popup is dismissed before the listener is called with the tapped item and
				// its position.
				dismiss();
				if (null != listener) {
					listener.onItemClick(items.get(position), position);
				}
			}
		});
	}

	private void initAdapter() {
		adapter = new BaseAdapter() {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				OperaItem operaItem = items.get(position);
				// A new row is inflated on every call; convertView is not reused.
				View item = inflater.inflate(R.layout.opera_popup_item, parent,
						false);
				ImageView iv = (ImageView) item.findViewById(R.id.iv_item_icon);
				iv.setImageResource(operaItem.getmDrawableId());
				TextView tv = (TextView) item.findViewById(R.id.tv_item_name);
				tv.setText(operaItem.getmTitle());
				return item;
			}

			@Override
			public long getItemId(int position) {
				// Row ids are simply the positions.
				return position;
			}

			@Override
			public Object getItem(int position) {
				return items.get(position);
			}

			@Override
			public int getCount() {
				return items.size();
			}
		};
		listView.setAdapter(adapter);
	}
	
	public void refresh(){
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
	
	public void showAnchored(View anchorView) {
		refresh();
		int[] location = new int[2];
		anchorView.getLocationOnScreen(location);
		if(context instanceof BaseARActivity){
			if(((BaseARActivity)context).isLandscape()){
				// In landscape the popup is placed 30 px right of the anchor with its top aligned,
				// and no measuring is done.
				showAtLocation(anchorView, Gravity.NO_GRAVITY,location[0] + anchorView.getWidth() + 30, location[1]);
				return;
			}
		}
		// AT_MOST with 1 << 29 is a bound large enough for the content to report its natural
		// width.
		final int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(
				1 << 29,
				View.MeasureSpec.AT_MOST);
		getContentView().measure(widthMeasureSpec, widthMeasureSpec);
		int withPopup = getContentView().getMeasuredWidth();
		
		// The popup's right edge lands 28 px right of the anchor's center, 10 px below the anchor.
		// For an anchor at x 600 and 80 wide with a 300-wide popup, x = 600 + 40 - 300 + 28 = 368.
		showAtLocation(anchorView, Gravity.NO_GRAVITY,
				location[0] + anchorView.getWidth() / 2 - withPopup + 28, location[1]
						+ anchorView.getHeight() + 10);
	}

	public void addItem(OperaItem operaItem) {
		// Null items are ignored; duplicates are kept.
		if (operaItem != null) {
			items.add(operaItem);
		}
	}

	public void setItemClickListener(OnItemClickListener listener) {
		this.listener = listener;
	}
	
	public void setHorizontal(boolean isHorizontal) {
		if (isHorizontal) {
		    // Only the root's background changes; the list itself is laid out the same way.
		    rootView.setBackgroundResource(R.drawable.share_popup_bg_hori);
		} else {
		    rootView.setBackgroundResource(R.drawable.share_popup_bg_verti);
		}
	}
	
    /**
     * Items are matched by drawable id alone.
     */
    public boolean containsItem(int drawableId) {
	for (OperaItem operaItem : items) {
	    if (drawableId == operaItem.getmDrawableId()) {
		return true;
	    }
	}
	return false;
    }
    
    public void removeItem(int drawableId) {
	for (OperaItem operaItem : items) {
	    if (drawableId == operaItem.getmDrawableId()) {
		// Only the first item with this id is removed, and the loop stops at once so iteration
		// never continues over the changed list.
		items.remove(operaItem);
		break;
	    }
	}
    }

	public static interface OnItemClickListener {
		public void onItemClick(OperaItem item, int position);
	}
}
