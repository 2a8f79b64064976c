package com.syviria.dreambook.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.util.ViewSnapshotCache;
import com.syviria.dreambook.view.widget.SlidingLayout;

/**
 * Screen with a toolbar that a swipe from the left edge closes. The layout given to
 * setContentView is wrapped in slide_layout and must hold a Toolbar with the id toolbar. Behind
 * the sliding content lies the snapshot named by the "bitmap_id" extra (ViewSnapshotCache).
 */
public class ToolbarActivity extends AppCompatActivity implements SlidingLayout.SlidingListener {

	/**
	 * Screens told by MainApplication about the user's phone: dispatchMessage passes the newly
	 * bound number, notifyAllListeners tells that it was unbound.
	 */
	public interface ActivityListener {
		void onPhoneBound(String phone);

		void onPhoneUnbound();
	}

	protected Toolbar toolbar;

	/**
	 * True from onCreate until onDestroy, for replies that arrive after the screen is gone.
	 */
	protected boolean isActivityAlive = false;

	/**
	 * The sliding wrapper; scroll views attached to it keep their own horizontal drags.
	 */
	protected SlidingLayout scrollHelper;

	private View previewView;

	private float hiddenOffset;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isActivityAlive = true;
	}

	@Override
	protected void onDestroy() {
		isActivityAlive = false;
		ViewSnapshotCache.getInstance().releaseSnapshot(getIntent().getStringExtra("bitmap_id"));
		super.onDestroy();
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(R.layout.slide_layout);
		hiddenOffset = getResources().getDisplayMetrics().widthPixels * -0.33333334F;
		previewView = findViewById(R.id.iv_preview);
		Bitmap snapshot = ViewSnapshotCache.getInstance().getBitmap(getIntent().getStringExtra("bitmap_id"));
		if (snapshot != null) {
			((ImageView) previewView).setImageBitmap(snapshot);
		}
		FrameLayout contentLayout = (FrameLayout) findViewById(R.id.content_view);
		getLayoutInflater().inflate(layoutResID, contentLayout, true);
		scrollHelper = (SlidingLayout) findViewById(R.id.slide_layout);
		scrollHelper.setShadowResource(R.drawable.sliding_back_shadow);
		scrollHelper.setSlidingListener(this);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		// A toolbar with a title when it becomes the action bar keeps the titles set on it later;
		// otherwise the activity's label is written over them after onCreate.
		toolbar.setTitle(getTitle());
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * The up arrow closes the screen unless a subclass handles it or sets its own navigation
	 * listener on the toolbar.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSlide(View view, float ratio) {
		if (ratio <= 0) {
			return;
		}
		if (ratio < 1) {
			// The preview moves in from a third of the width as the content slides out.
			previewView.setTranslationX(hiddenOffset * (1 - ratio));
		} else {
			previewView.setTranslationX(0);
			finish();
			overridePendingTransition(0, 0);
		}
	}
}
