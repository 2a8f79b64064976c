/*
 * Starts ScanActivity as an internal unlock for the given book GUID and waits for its result. If
 * the result is RESULT_OK and the book is in the local database, it posts BusBookUnlocked with
 * code 0 on EventBus. It then closes whatever the outcome.
 */
package com.syviria.dreambook.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.syviria.dreambook.bus.EventBus;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.BusBookUnlocked;
import com.syviria.dreambook.util.account.DatabaseHelper;

/**
 * 扫码激活中间页: opens the scan page to activate a book from a pay dialog (an internal unlock) and
 * relays a successful activation over EventBus.
 */
public class ScanMiddleActivity extends Activity {

	private String bookGuid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bookGuid = getIntent().getStringExtra("BookGUID");
		Intent intent = new Intent(this, ScanActivity.class);
		intent.putExtra("BookGUID", bookGuid);
		intent.putExtra("is_external_unlock", false);
		// Only on first creation. After a recreation the scan page is already running and its
		// result still comes back here.
		if (savedInstanceState == null) {
			startActivityForResult(intent, 0);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 0) {
			// The book is read back from storage after the scan. If the scan failed or the book
			// isn't stored, nothing is posted, but the screen still finishes.
			Book book = DatabaseHelper.getInstance(this).getBookByGuid(bookGuid);
			if (resultCode == RESULT_OK && book != null) {
				EventBus.getInstance().post(new BusBookUnlocked(book, 0));
			}
			finish();
		}
	}
}
