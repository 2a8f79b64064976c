/*
 * Shows a web page in a dialog and lets the page's scripts drive the app through Java objects
 * registered on its WebView. One set opens book detail, the DIY books list or the DIY editor,
 * reports the logged-in user id and reloads the page, and the other asks a logged-out user to log
 * in. Each time the dialog starts, it pushes the user id into the page. If the DIY-editor call
 * stored an upload path, it also loads the upload-success page once and clears that store.
 */
package com.syviria.dreambook.view.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.VolleyError;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.BookDetailActivity;
import com.syviria.dreambook.activity.BooksActivity;
import com.syviria.dreambook.activity.DIYBookActivity;
import com.syviria.dreambook.activity.LoginNewActivity;
import com.syviria.dreambook.bus.BookStoreData;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.BookTag;
import com.syviria.dreambook.model.User;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.BookDetailFetcher;
import com.syviria.dreambook.util.DialogHelper;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.upload.JysUploadStore;

public class BannerWebDialog extends WebsiteViewDialog {

	private String currentUrl;

	public BannerWebDialog(Context context, String url) {
		super(context, url);
	}

	@Override
    protected void setupToolbar() {
    	super.setupToolbar();
    	
    	// Scripts reach Jump's methods under both JUMP and LOAD, through two separate instances,
    	// and Common's method under COMMON; these are the global names the page calls.
    	webView.addJavascriptInterface(new Jump(), "JUMP");
    	webView.addJavascriptInterface(new Common(), "COMMON");
    	webView.addJavascriptInterface(new Jump(), "LOAD");
    }
    
	@Override
	protected void onStart() {
		super.onStart();
		//这是给 原创 的页面传递参数，传递 userid 用 以下代码

		DatabaseHelper db = DatabaseHelper.getInstance(this.getContext());
		int userId = db.getLoginUserId();

		if (AppUtils2.getInstance().isLoggedIn(this.context)) {
			// Calls the page's SetUserID function with the id as a quoted string, so id 42 loads
			// javascript:SetUserID('42'); this is skipped when nobody is logged in.
			currentUrl = String.format("javascript:SetUserID('%d')", userId);
			webView.loadUrl(currentUrl);
		}

		// Non-null content means goToDIY(path) handed off to the DIY editor. The stored result is
		// appended to the success URL, and the store is cleared afterwards so later starts don't
		// load that page again.
		if (JysUploadStore.getInstance().getUploadContent() != null) {
			currentUrl = URLS.JYS_UPLOAD_SUCCESS + JysUploadStore.getInstance().getUploadResult();
			webView.loadUrl(currentUrl);
			JysUploadStore.getInstance().clear();
		}
	}

    public class Common {
    	@JavascriptInterface
    	public void needLogin() {
    		User user = DatabaseHelper.getInstance(getContext()).getLoginUser();
    		// A missing user and a user id of 0 both count as logged out; logged-in users get no
    		// prompt.
    		if(user == null || user.getUserID() == 0){
    			((Activity) context).runOnUiThread(new Runnable() { @Override public void run() {
    			final MaterialDialog dialog = DialogHelper.defaultDialog(getContext());
    			// Not cancelable, so the prompt closes only through one of its two buttons.
    			dialog.setCancelable(false);
    			dialog.setContent(R.string.competition_after_login);
    			dialog.setActionButton(DialogAction.POSITIVE, getContext().getResources().getText(R.string.confirm_message));
    			dialog.getActionButton(DialogAction.POSITIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Confirm opens the login screen with type 1 and a slide-up entry
						// animation, then closes the prompt.
						Intent intent = new Intent(getContext(), LoginNewActivity.class);
						intent.putExtra("type", 1);
						getContext().startActivity(intent);
						((Activity)getContext()).overridePendingTransition(R.anim.anim_login_up, 0);
						dialog.dismiss();
					}
				});
    			dialog.setActionButton(DialogAction.NEGATIVE, getContext().getResources().getText(R.string.cancel_message));
    			dialog.getActionButton(DialogAction.NEGATIVE).setOnClickListener(new View.OnClickListener() {
    				@Override
    				public void onClick(View v) {
    					dialog.dismiss();
    				}
    			});
    			dialog.show();
    			} });
    		}
    	}
    }
    
    public class Jump {
    	@JavascriptInterface
    	public void goToBookDetail(String guid) {
			// The fetch is asynchronous. The detail screen opens only on success with a non-null
			// book and uses the fetched book's GUID, while failures are silently dropped.
			BookDetailFetcher.BookDetailCallback callback = new BookDetailFetcher.BookDetailCallback() {
                @Override
                public void onDetailSuccess(Book book) {
                    if (book == null) {
                        return;
                    }
                    Intent intent = new Intent(getContext(), BookDetailActivity.class);
                    intent.putExtra("bookGUID", book.getGUID());
                    intent.putExtra("download_source_type", 11);
                    getContext().startActivity(intent);
                }

				@Override
				public void onDetailFailed(VolleyError error) {

				}
			};
			BookDetailFetcher.fetchBookDetail(guid, callback, false);
    	}
    	
    	@JavascriptInterface
    	public void goToDIY() {
    		Intent intent = new Intent(getContext(), BooksActivity.class);
    		// 10000 is the tag of the DIY books category
    		intent.putExtra("tagId", String.valueOf(10000));
    		// Prefers the cached tag's name for the list title and falls back to the built-in DIY
    		// string when the store has no tag 10000.
    		BookTag tag = BookStoreData.getInstance(getContext()).getTag(10000);
    		if (tag != null) {
    			intent.putExtra("tagName", tag.getTagName());
    		} else {
    			intent.putExtra("tagName", context.getResources().getString(R.string.diybooks));
    		}
			intent.putExtra("download_source_type", 4);
    		getContext().startActivity(intent);
    	}
    	
    	@JavascriptInterface
    	public void goToDIY(String path) {
    		Intent intent = new Intent(getContext(), DIYBookActivity.class);
    		intent.putExtra("bookSource", 1);
    		intent.putExtra("bookSourceContent", path);
    		// Storing the path is what makes onStart load the upload-success page when the dialog
    		// starts again.
    		JysUploadStore.getInstance().setUploadContent(path);
    		getContext().startActivity(intent);
    	}
    	
    	@JavascriptInterface
    	public int getUserID() {
    		DatabaseHelper db = DatabaseHelper.getInstance(getContext());
    		return db.getLoginUserId();
    	}
    	
    	@JavascriptInterface
    	public void reload() {
    		((Activity) context).runOnUiThread(new Runnable() {
    			@Override
    			public void run() {
    				webView.reload();
    				// History is cleared one second later on the WebView's thread, so that Back
    				// doesn't step to pages from before the reload.
    				webView.postDelayed(new Runnable() {
    					@Override
    					public void run() {
    						webView.clearHistory();
    					}
    				}, 1000);
    			}
    		});
    	}
    }
}
