/*
 * Runs a book-detail fetch off the main thread, then closes the given dialog and opens the book's
 * mail URL in WebViewActivity. The fetch callback stores the book in mBook. doInBackground returns
 * whatever mBook holds right after fetchBookDetail returns, so the page opens only if the fetcher
 * has called back by then.
 */
package com.syviria.dreambook.model;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.syviria.dreambook.activity.WebViewActivity;
import com.syviria.dreambook.util.BookDetailFetcher;

/**
 * "Buy the printed book" of the download dialog: fetches the book's detail and opens its mail
 * (shop) page, closing the dialog.
 */
public class LoadBookDetail extends AsyncTask<Void, Void, Book> {

	private Activity mActivity;

	private String mBookGuid;

	private Dialog mDialog;

	private Book mBook;

	public LoadBookDetail(Activity activity, String bookGuid, String fileListURL, Dialog dialog) {
		mActivity = activity;
		mBookGuid = bookGuid;
		mDialog = dialog;
	}

	@Override
	protected Book doInBackground(Void... params) {
		BookDetailFetcher.fetchBookDetail(mBookGuid, new BookDetailFetcher.BookDetailCallback() {
			@Override
			public void onDetailSuccess(Book book) {
				mBook = book;
			}

			@Override
			public void onDetailFailed(VolleyError error) {
			}
		}, true);
		return mBook;
	}

	@Override
	protected void onPostExecute(Book book) {
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		// The dialog is closed first, so it goes away even when there is no book, the book has no
		// mail URL, or the activity is finishing. Each of these cases ends without opening a page.
		if (book == null || TextUtils.isEmpty(book.getBookMailURL()) || mActivity.isFinishing()) {
			return;
		}
		Intent intent = new Intent(mActivity, WebViewActivity.class);
		intent.putExtra("url", book.getBookMailURL());
		mActivity.startActivity(intent);
	}
}
