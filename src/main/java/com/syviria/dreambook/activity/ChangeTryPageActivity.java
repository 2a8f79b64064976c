/*
 * Lets the user pick a preview page from a book's page markers and returns the choice to the
 * caller. onCreate reads the book guid and current page index, then setupAdapter loads markers
 * from the book's markers config.json and builds one thumbnail per marker. pageMarkers,
 * customBitmaps and the grid share indices. A tap returns the chosen marker's image path, page
 * number and 1-based grid position, then closes the screen after 500 ms.
 */
package com.syviria.dreambook.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.adapter.TryPageGridAdapter;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.model.CustomBitmap;
import com.syviria.dreambook.model.PageMarker;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.BookJsonBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ChangeTryPageActivity extends ToolbarActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Only read and updated by onClick, which updates it at most once per 800 ms and takes no
	 * other action.
	 */
	private long lastClickTime = 0;
	private List<PageMarker> pageMarkers = new ArrayList<PageMarker>();
	private String bookDir = null;
	private String pageIndex;
	private String bookGuid = "";
	private List<CustomBitmap> customBitmaps = null;
	private GridView gridView;
	private TryPageGridAdapter markerAdapter;
	

	private void readIntent() {
		Intent intent = getIntent();
		bookGuid = intent.getStringExtra("BookGUID");
		pageIndex = intent.getStringExtra("PageIndex");
	}

	/**
	 * Needs gridView and bookGuid already set, so onCreate calls readIntent and initGridView
	 * first.
	 */
	private void setupAdapter() {
		bookDir = AppUtils.getInstance().getAppPath(bookGuid);
		customBitmaps = new ArrayList<CustomBitmap>();
		loadMarkers();
		markerAdapter = new TryPageGridAdapter(this, customBitmaps, pageMarkers, pageIndex);
		gridView.setAdapter(markerAdapter);
	}

	private void loadMarkers() {
		if (customBitmaps == null) {
			customBitmaps = new ArrayList<CustomBitmap>();
		}
		pageMarkers.addAll(BookJsonBuilder.getInstance().readPageMarkers(bookDir + MXRConstant.MARKERS_NAME + File.separator + "config.json"));
		// The first marker read from config.json is left out of the grid, so the grid starts at
		// the second page. An empty marker list is left as it is.
		if (!pageMarkers.isEmpty()) {
			pageMarkers.remove(0);
		}
		// Each bitmap gets the marker's list index as its id and the marker number as its label,
		// so grid position i maps to pageMarkers.get(i).
		for (int i = 0; i < pageMarkers.size(); i++) {
			customBitmaps.add(new CustomBitmap(i, String.valueOf(pageMarkers.get(i).getNum()), AppUtils.getInstance().loadBitmapFromFile(
			        pageMarkers.get(i).getURL(bookGuid))));
		}
	}

	
	
	private void initGridView() {
		gridView = (GridView) findViewById(R.id.grid_view);
		gridView.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if ((System.currentTimeMillis() - lastClickTime) >= 800L) {
			lastClickTime = System.currentTimeMillis();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_try_page_layout);
		readIntent();
		initGridView();
		setupAdapter();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		markerAdapter.selectItem(position);
		PageMarker marker = pageMarkers.get(position);
		String path = marker.getURL(bookGuid);
		int index = marker.getNum();
		Intent resultIntent = new Intent();
		resultIntent.putExtra("imageURL", path);
		resultIntent.putExtra("pageIndex", index);
		// Example: tapping the third cell returns pageNumber 3, which is the fourth marker in
		// config.json because the first one was dropped.
		resultIntent.putExtra("pageNumber", position + 1);
		resultIntent.putExtra("isAlterPreview", true);
		setResult(RESULT_OK, resultIntent);
		// The Timer thread finishes the activity 500 ms after the selection highlight is set, then
		// cancels itself so the timer thread ends.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				ChangeTryPageActivity.this.finish();
				timer.cancel();
			}
		}, 500L);
	}
}
