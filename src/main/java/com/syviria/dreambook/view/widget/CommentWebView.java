/*
 * A WebView that shows a book's comment page and bridges it to native code. JavaScript reaches the
 * Comment object under both the COMMENT and LOAD names to check login, confirm deletions and
 * reload; confirmed deletions go out as POST requests, and success reloads the page.
 * CommentPageClient turns each link into a reply screen instead of navigating, resizes the view to
 * its content once loading finishes, and swaps in a local error page on failure. onTouchEvent
 * hands vertical drags back to the parent once the page is scrolled to its top.
 */
package com.syviria.dreambook.view.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.BookDetailActivity;
import com.syviria.dreambook.activity.MessagePushContentActivity;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.JsonParser;
import com.syviria.dreambook.util.LogUtil;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.network.MxrJsonRequest;
import com.syviria.dreambook.util.network.ResponseChecker;
import com.syviria.dreambook.util.network.UrlUtils;
import com.syviria.dreambook.view.dialog.DeleteCommentDialog;

import java.util.HashMap;

import org.json.JSONObject;

public class CommentWebView extends WebView {

	/**
	 * Comment count above which onPageFinished trims the view to five sixths of its content
	 * height.
	 */
	private int pageThreshold = 7;
	private Context context;
	/**
	 * Bound to the constructing thread's looper, so the resize posted from onPageFinished runs
	 * there.
	 */
	private Handler handler = new Handler();
	private String bookGuid;
	private int userId;

	public CommentWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initSettings();
	}

	public CommentWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initSettings();
	}

	private void initSettings() {
		getSettings().setJavaScriptEnabled(true);
		getSettings().setBuiltInZoomControls(false);
		getSettings().setDomStorageEnabled(true); 
		getSettings().setPluginState(WebSettings.PluginState.ON);
		getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		getSettings().setUseWideViewPort(true);
		getSettings().setLoadWithOverviewMode(true);
		getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		/*
		 * 滚动条
		 */
		setVerticalScrollBarEnabled(false);
		setVerticalScrollbarOverlay(false);
		setHorizontalScrollBarEnabled(false);
		setHorizontalScrollbarOverlay(false);
		/*
		 * 添加JS接口
		 */
		addJavascriptInterface(new Comment(), "COMMENT");
		addJavascriptInterface(new Comment(), "LOAD");
		setWebViewClient(new CommentPageClient());
	}

	public void setmBookGUID(String bookGuid) {
		this.bookGuid = bookGuid;
	}

	public void setmUserID(int userId) {
		this.userId = userId;
	}
	
	public void setmContext(Context context){
		this.context=context;
	}


	/**
	 * The WebView calls JavascriptInterface methods on a background thread, not the UI thread.
	 */
	public class Comment {
		/**
		 * JS调用本地方法:评论前检查登录
		 */
		@JavascriptInterface
		public void goComment(String commentCount, String commentScroe, String friendScroe) {
			// Only the logged-out case acts, showing the login dialog.
			if (!AppUtils2.getInstance().isLoggedIn(context)) {
				AppUtils2.getInstance().showLoginDialog(getContext());
				return;
			} 
		}

		/**
		 * JS调用本地方法:删除评论逻辑
		 */
		@JavascriptInterface
		public void deleteComment(final int bcId, final int userId) {
			// Nothing is sent until the user confirms; the dialog needs context to be a
			// BookDetailActivity, because its fragment manager is obtained by a cast.
			final DeleteCommentDialog deleteCommentDialog = DeleteCommentDialog.newInstance();
			deleteCommentDialog.setMessage(getResources().getString(R.string.delete_comments));
			deleteCommentDialog.setOnConfirmListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					deleteCommentRequest(bcId, userId);
				}
			});
			deleteCommentDialog.show(((BookDetailActivity) context).getSupportFragmentManager(),
					"DeleteCommentDialog");
		}

		/**
		 * JS调用本地方法:删除回复逻辑
		 */
		@JavascriptInterface
		public void deleteReply(final int bcId, final int userId) {
			final DeleteCommentDialog deleteCommentDialog = DeleteCommentDialog.newInstance();
			deleteCommentDialog.setMessage(getResources().getString(R.string.delete_reply));
			deleteCommentDialog.setOnConfirmListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					deleteReplyRequest(bcId, userId);
				}
			});
			deleteCommentDialog.show(((BookDetailActivity) context).getSupportFragmentManager(),
					"DeleteCommentDialog");
		}

		@JavascriptInterface
		public void reload() {
			((Activity) context).runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// loadUrl must run on the UI thread, hence runOnUiThread; history is cleared a
					// second later so Back does not return to the previous copy of the page.
					loadUrl(getUrl());
					postDelayed(new Runnable() {
						@Override
						public void run() {
							clearHistory();
						}
					}, 1000);
				}
			});

		}

		@JavascriptInterface
		public void needLogin() {
			AppUtils2.getInstance().showLoginDialog(getContext());
		}
	}

	private void openReplyPage(String messageUrl, String replyedUserName, boolean bookComment) {
		if (!AppUtils2.getInstance().isLoggedIn(context)) {
			AppUtils2.getInstance().showLoginDialog(getContext());
			return;
		}

		// Only logged-in users reach this point; the fixed extras of 2 select the reply screen's
		// comment type and page.
		Intent intent = new Intent(getContext(), MessagePushContentActivity.class);
		intent.putExtra("MessageUrl", messageUrl);
		intent.putExtra(MessagePushContentActivity.commentBookKey, bookComment);
		intent.putExtra(MessagePushContentActivity.commentTypeKey, 2);
		intent.putExtra("mReplyedUserName", replyedUserName);
		intent.putExtra("mCurrentPage", 2);
		getContext().startActivity(intent);
	}

	private class CommentPageClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true keeps the WebView from navigating; the link's userName query
			// parameter becomes the reply target, and the version is appended before the reply
			// page opens.
			HashMap<String, String> params = (HashMap<String, String>) JsonParser.parseParams(url);
			String messageUrl = UrlUtils.appendVersion(context, url);
			openReplyPage(messageUrl, params.get("userName"), false);
			// 进入评论回复列表
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Resizes only once progress reports 100, doing so half a second later through
			// handler.
			if (getProgress() == 100) {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// getContentHeight is in CSS pixels, so scaling turns it into view pixels;
						// e.g. 1200 at scale 1.5 gives 1800, or 1500 when the parent reports more
						// than 7 comments.
						int height =  (int) (getContentHeight() * getScale());
						if(CommentWebView.this.getContext() instanceof BookDetailActivity){
							BookDetailActivity parent = (BookDetailActivity)CommentWebView.this.getContext();
							if(parent.getCommentCount() > pageThreshold){
								height = (int) (getContentHeight() * getScale()* 5.0f / 6.0f);
							}
						}
						
						// The width is the full screen width; LinearLayout params fit a
						// LinearLayout parent.
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels, height);
						setLayoutParams(params);
					}
				}, 500);
			}

		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// The error page comes from the app's assets; history is cleared after a second so
			// Back skips the failed URL.
			loadUrl("file:///android_asset/404.html");
			postDelayed(new Runnable() {
				@Override
				public void run() {
					clearHistory();
				}
			}, 1000);// 加载错误清楚历史记录
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Parents are barred from intercepting at the start of each event; during a move they are
		// allowed again only when scrollY is 0, so a drag at the top can scroll the parent.
		requestDisallowInterceptTouchEvent(true);
		if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			boolean bool = getScrollY() != 0;
			requestDisallowInterceptTouchEvent(bool);
		}
		return super.onTouchEvent(ev);
	}
	/**
	 * 删除回复
	 * 
	 * @param commentId
	 */
	public void deleteReplyRequest(final int commentId, final int userId) {
		String url = URLS.COMMENT_REPLY_DELETE;
		MxrJsonRequest request = new MxrJsonRequest(Request.Method.POST, url, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				/**
				 * 删除成功之后立即刷新被删除评论的网页
				 */
				if (ResponseChecker.isError(response)) {
					ResponseChecker.showErrorMessage(response);
					return;
				}
				// This is WebView.reload(), not the Comment bridge method, and it re-requests the
				// current page.
				reload();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				LogUtil.logDebug("error");
				// Network failures show a toast, while errors reported in the response body are
				// shown through ResponseChecker instead.
				Toast.makeText(getContext(), R.string.delete_failed, Toast.LENGTH_SHORT).show();
			}
		}) {
			@Override
			public byte[] getBody() {
				// Volley calls getBody when it sends the request; the body carries the captured
				// bcId and userId, encoded by the request's encodeBody.
				HashMap<String, Object> params = new HashMap<>();
				params.put("bcId", commentId);
				params.put("userId", userId);
				return encodeBody(params);
			}
		};
		RequestQueueManager.getInstance().addRequest(request);
	}

	/**
	 * 删除评论
	 * 
	 * @param commentId
	 */
	public void deleteCommentRequest(final int commentId, final int userId) {
		String url = URLS.COMMENT_COMMENT_DELETE;
		MxrJsonRequest request = new MxrJsonRequest(Request.Method.POST, url, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				/**
				 * 删除成功之后立即刷新被删除评论的网页
				 */
				if (ResponseChecker.isError(response)) {
					ResponseChecker.showErrorMessage(response);
					return;
				}
				// Same flow as deleteReplyRequest, but posted to the comment-delete URL.
				reload();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				LogUtil.logDebug("error");
				Toast.makeText(getContext(), R.string.delete_failed, Toast.LENGTH_SHORT).show();
			}
		}) {
			@Override
			public byte[] getBody() {
				HashMap<String, Object> params = new HashMap<>();
				params.put("bcId", commentId);
				params.put("userId", userId);
				return encodeBody(params);
			}
		};
		RequestQueueManager.getInstance().addRequest(request);
	}
}
