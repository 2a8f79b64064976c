package com.syviria.dreambook.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.syviria.dreambook.bus.EventBus;
import com.syviria.dreambook.model.BookInfo;
import com.syviria.dreambook.model.BusBookUnlocked;

/**
 * 统一解锁中间页: opens the uniform activation page for a book from a pay dialog (an internal
 * unlock) and relays its outcome over EventBus, as LoginMiddleActivity does for login.
 */
public class UniformDeblockingMiddleActivity extends Activity {

	private BookInfo bookInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bookInfo = (BookInfo) getIntent().getSerializableExtra("bookInfo");
		Intent intent = new Intent(this, UniformDeblockingActivity.class);
		intent.putExtra("bookInfo", bookInfo);
		intent.putExtra("is_external_unlock", false);
		if (savedInstanceState == null) {
			startActivityForResult(intent, 0);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 0) {
			// 0 = unlocked (the book is stored as activated), 1 = cancelled.
			EventBus.getInstance().post(new BusBookUnlocked(bookInfo, resultCode == RESULT_OK ? 0 : 1));
			finish();
		}
	}
}
