package com.syviria.dreambook.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.syviria.dreambook.R;
import com.syviria.dreambook.util.AppUtils2;

/**
 * The launcher: a splash, then the first-run guide (NavigationActivity) on the first start and the
 * main screen on every later one.
 */
public class LaunchActivity extends Activity {

	private final int splashTimeMs = 1500;

	private Handler handler = new Handler();

	private Runnable openNext = new Runnable() {
		@Override
		public void run() {
			Intent intent;
			if (AppUtils2.getInstance().isFirstIn(LaunchActivity.this)) {
				AppUtils2.getInstance().setFirstIn(LaunchActivity.this, false);
				intent = new Intent(LaunchActivity.this, NavigationActivity.class);
			} else {
				intent = new Intent(LaunchActivity.this, MainManageActivity.class);
			}
			startActivity(intent);
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_launch);
		handler.postDelayed(openNext, splashTimeMs);
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacks(openNext);
		super.onDestroy();
	}
}
