/*
 * Horizontal tab strip built on a RecyclerView, with an underline view that follows the selected
 * tab. initView inflates the layout, sets up a horizontal LinearLayoutManager and the TabAdapter,
 * and repositions the underline on every scroll. The adapter binds titles from items and colours
 * the tab at selectedPosition. It also keeps itemViews, which maps each bound position to its
 * title view, and updateLinePosition reads that map to place the underline. setItems replaces the
 * list and rebinds it, and a tap reports the tapped position through the OnTabClickListener, which
 * must be set before any tab is tapped.
 */
package com.syviria.dreambook.view.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syviria.dreambook.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class StoreTabView extends LinearLayout{
	
	private final int selectedColorIndex = 0;
    private final int normalColorIndex = 1;
    
    private final float unselectedAlpha = 0.2f;
    private final float selectedScale = 1.0f;
    private final float emphasisScale = 1.2f;
    
    private final int whiteColor = 0x00ffffff;
    private final int grayColor = 0x00eaeaea;
    
    private OnTabClickListener itemClickListener;
    private TabAdapter adapter;
    private LinearLayoutManager layoutManager;
    private RecyclerView recyclerView;
    
    private ArrayList<TabItem> items = new ArrayList<TabItem>();
	private View categoryLine;
	/**
	 * Maps an adapter position to the title view bound there. bindTab keeps each title view under
	 * at most one key, so a position whose view was rebound elsewhere has no entry.
	 */
	private HashMap<Integer, View> itemViews = new HashMap<Integer, View>();
	/**
	 * Index of the highlighted tab. bindTab colours this tab and updateLinePosition places the
	 * underline under its title.
	 */
	private int selectedPosition = 0;
	/**
	 * Stays true until the runnable posted from the position-0 bind has sized and placed the
	 * underline.
	 */
	private boolean firstLayoutPending = true;
	private Paint textPaint = new Paint();
	private Handler handler = new Handler();
	private int pendingCount = 1;
	RelativeLayout.LayoutParams tabLayoutParams;
	
	@SuppressLint("InflateParams") public StoreTabView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public StoreTabView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	/**
	 * Uses the selected title's x position on screen as the underline's translation. The underline
	 * is hidden when no title view is mapped to selectedPosition, or when that view reports x = 0.
	 */
	private void updateLinePosition(){
		View itemView = itemViews.get(selectedPosition);
		if(itemView == null){
			categoryLine.setVisibility(View.GONE);
		}else{
			categoryLine.setVisibility(View.VISIBLE);
			int[] loc = new int[2];
			itemView.getLocationOnScreen(loc);
			if(loc[0] == 0){
				categoryLine.setVisibility(View.GONE);
			}else{
				categoryLine.setTranslationX(loc[0]);
			}
		}
    }
	
	/**
	 * 15 dp converted to pixels, e.g. 30 px at density 2.0. The layout must be inflated before
	 * findViewById, because the underline and the recycler live inside shelf_tab_view.
	 */
	@SuppressLint("InflateParams") private void initView(Context context){
		textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, context.getResources().getDisplayMetrics()));
		addView(LayoutInflater.from(getContext()).inflate(R.layout.shelf_tab_view, null));
		
		categoryLine = findViewById(R.id.book_category_line);
		// The cast requires shelf_tab_view to place the underline inside a RelativeLayout. The
		// first-bind runnable later writes its width here.
		tabLayoutParams = (RelativeLayout.LayoutParams) categoryLine.getLayoutParams();
		recyclerView = (RecyclerView) findViewById(R.id.shelf_tab_recyclerview);
		adapter = new TabAdapter();
		layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(adapter);
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				// Each scroll step reads the selected title's screen position again, so the
				// underline moves with its tab.
				updateLinePosition();
			}
		});
	}
	
	private void setTextColorRes(TextView titleView, int resId){
		titleView.setTextColor(getResources().getColor(resId));
	}

	/**
	 * Serves as the click listener for every title and reads the tapped position from the view's
	 * tag.
	 */
	private class TabAdapter extends RecyclerView.Adapter implements OnClickListener{

		public class TabViewHolder extends RecyclerView.ViewHolder{
			public TextView title;
			public TabViewHolder(View itemView) {
				super(itemView);
				title = (TextView) itemView.findViewById(R.id.titleView);
				title.setOnClickListener(TabAdapter.this);
				// createFromAsset throws if the font file is missing from assets, so holder
				// creation depends on it.
				Typeface tftop = Typeface.createFromAsset(getContext().getAssets(), 
						   "RobotoCondensed-Regular.ttf");
				title.setTypeface(tftop);
			}
		}
		
		public TabViewHolder createTabHolder(ViewGroup parent, int viewType) {
			View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.shelf_tab_item, parent, false);
			return new TabViewHolder(root);
		}

		public void bindTab(final TabViewHolder holder, int position) {
			TabItem tabItem = items.get(position);
			holder.title.setText(tabItem.title);
			
			// post delays the work until the first title has been measured. The underline then
			// takes its width and moves to the item's left edge, and clearing the flag keeps later
			// binds from doing this again.
			if(firstLayoutPending && position == 0){
				holder.title.post(new Runnable() {
					
					@Override
					public void run() {
						int width = holder.title.getMeasuredWidth();
						tabLayoutParams.width = width;
						categoryLine.setLayoutParams(tabLayoutParams);
						categoryLine.setTranslationX(holder.itemView.getLeft());
						firstLayoutPending = false;
					}
					
				});
			}
			
			if(selectedPosition == position){
				setTextColorRes(holder.title, R.color.bookshelf_case_typeface_select);
			}else{
				setTextColorRes(holder.title, R.color.bookshelf_case_typeface_nor);
			}
			
			// The tag is rewritten on every bind because recycled views change position, and
			// onClick reads it.
			holder.title.setTag(Integer.valueOf(position));
			// drop the stale position mapped to this recycled view
			Iterator<Map.Entry<Integer, View>> iter = itemViews.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<Integer, View> entry = iter.next();
				if(entry.getValue() == holder.title){
					iter.remove();
					break;
				}
			}
			// Together with the loop above, this leaves each view under one key. For example, a
			// view moved from position 2 to 9 ends up under key 9 only.
			itemViews.put(position, holder.title);
		}
		
		
		public int getItemCount() {
			return items.size();
		}
		
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			bindTab((TabViewHolder) holder, position);
		}

		public TabViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return createTabHolder(parent, viewType);
		}

		public void onClick(View v) {
			// Unboxes the Integer set in bindTab. The listener receives the adapter position, not
			// the categoryId.
			int position = (Integer) v.getTag();
			itemClickListener.onTabClick(position);
		}
	}

	/**
	 * Returns the live internal list. The adapter is notified of changes only in setItems, so
	 * edits made through this list are not shown until then.
	 */
	public ArrayList<TabItem> getItems() {
		return items;
	}

	public void setItemClickListener(OnTabClickListener clickListener) {
		this.itemClickListener = clickListener;
	}

	/**
	 * Copies the entries into the held list, so later changes to the caller's list do not affect
	 * the tabs. The TabItem objects themselves are shared.
	 */
	public void setItems(ArrayList<TabItem> items) {
		this.items.clear();
		this.items.addAll(items);
		adapter.notifyDataSetChanged();
	}

	public static class TabItem {

		public int categoryId;
		public String title;

	}

	public static interface OnTabClickListener {

		void onTabClick(int position);

	}
}
