package com.syviria.dreambook.activity;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.R;
import com.syviria.dreambook.adapter.MyCommentAdapter;
import com.syviria.dreambook.bus.EventBus;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.MyComment;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.BookDetailFetcher;
import com.syviria.dreambook.util.CommentManager;
import com.syviria.dreambook.util.LogUtil;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.ResponseDecoder;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.account.UserDeviceStore;
import com.syviria.dreambook.util.network.DataServiceFacade;
import com.syviria.dreambook.util.network.MxrJsonRequest;
import com.syviria.dreambook.util.network.ResponseChecker;
import com.syviria.dreambook.util.network.UrlUtils;
import com.syviria.dreambook.util.network.GuidGenerator.GuidCallback;
import com.syviria.dreambook.view.widget.PullToRefreshView;
import com.syviria.dreammoments.activity.DynamicDetailActivity;
import com.syviria.dreammoments.model.OttoEvent;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.kobjects.base64.Base64;

/**
 * Acts as the listener for its own views, for adapter row taps, for CommentManager page results,
 * for book detail lookups and for both pull directions of PullToRefreshView.
 */
public class MyCommentActivity extends ToolbarActivity implements View.OnClickListener,
		MyCommentAdapter.OnCommentClickListener, CommentManager.CommentCallback,
		BookDetailFetcher.BookDetailCallback,
		PullToRefreshView.OnFooterRefreshListener, PullToRefreshView.OnHeaderRefreshListener {

	private LinearLayoutManager layoutManager;
	private RecyclerView recyclerView;
	private PullToRefreshView refreshView;
	private MyCommentAdapter adapter;
	private PopupWindow popupWindow;
	private View popupContentView, popupBackground;
	private LinearLayout emptyView, loginView;
	private RelativeLayout loadingView;
	private Button loginButton;
	private TextView loginRemindText;
	private ViewGroup loadFailedView;

	/**
	 * The one list instance handed to CommentManager through setQuery and to MyCommentAdapter. It
	 * is only cleared and refilled, never reassigned, so all three always see the same items.
	 */
	private List<MyComment> comments;

	/**
	 * Stays 0 until onCreate reads the logged-in user from DatabaseHelper; it is read again after
	 * a successful login in onActivityResult.
	 */
	private int userId = 0;
	private String accessToken;
	private String sessionKey;
	private int userRole = 0;
	/**
	 * Read from UserDeviceStore under the user id string. When it is empty, loadComments generates
	 * a GUID and stores it there, so later loads skip that step.
	 */
	private String userAccount;

	/**
	 * Index of the row whose popup is open, set by onReplyClick; -1 means nothing has been
	 * selected yet. The popup actions and refreshData all read the comment at this index.
	 */
	private int selectedPosition = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_comment);
		// Registration lets Otto deliver OttoEvent to refreshData; it is paired with the
		// unregister in onDestroy.
		EventBus.getInstance().register(this);
		DatabaseHelper databaseHelper = DatabaseHelper.getInstance(this);
		userId = databaseHelper.getLoginUserId();
		// accessToken and sessionKey are filled from the stored login user name and image path.
		// They are passed to the adapter, and accessToken is also passed to buildSignature for
		// type 1 comments.
		accessToken = databaseHelper.getLoginUserName();
		sessionKey = databaseHelper.getLoginUserImgPath();
		userRole = databaseHelper.getLoginUserAccountType();
		userAccount = UserDeviceStore.getInstance().getDeviceId(this,
				String.valueOf(userId));
		comments = new ArrayList<MyComment>();
		CommentManager.getInstance()
				.setQuery(userId, userAccount, comments).setCallback(this);
		// initViews must run before loadComments, because loadComments immediately toggles
		// loadFailedView, loginView and loadingView.
		initViews();
		loadComments();
		bindListeners();
	}

	@Override
	protected void onDestroy() {
		// Unregisters before super.onDestroy so no bus event reaches refreshData on a destroyed
		// activity.
		EventBus.getInstance().unregister(this);
		super.onDestroy();
	}

	/**
	 * 初始化界面
	 */
	private void initViews() {
		layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
		recyclerView = (RecyclerView) findViewById(R.id.lv_my_comment_list);
		recyclerView.setLayoutManager(layoutManager);
		refreshView = (PullToRefreshView) findViewById(R.id.ptrv_my_comment_refresh);
		emptyView = (LinearLayout) findViewById(R.id.rl_no_message);
		loginView = (LinearLayout) findViewById(R.id.ll_login);
		loginButton = (Button) findViewById(R.id.btn_login);
		loadingView = (RelativeLayout) findViewById(R.id.rl_loading);
		loadFailedView = (ViewGroup) findViewById(R.id.load_failed);
		loginRemindText = (TextView) findViewById(R.id.tv_login_remind);
		loginRemindText.setText(getResources().getString(R.string.login_my_comment_text));
	}

	/**
	 * 绑定侦听
	 */
	private void bindListeners() {
		refreshView.setOnHeaderRefreshListener(this);
		refreshView.setOnFooterRefreshListener(this);
		loginButton.setOnClickListener(this);
		loadFailedView.setOnClickListener(this);
	}

	/**
	 * Runs three gates in order: no network shows the failure view (tapping it retries), no login
	 * shows the login prompt, and otherwise the loading view is shown and the first page is
	 * requested. The request goes out directly when an account is cached, or after a GUID has been
	 * generated when it is not.
	 */
	private void loadComments() {
		if (!AppUtils2.getInstance().hasNetwork(this)) {
			loadFailedView.setVisibility(View.VISIBLE);
			return;
		}
		if (!AppUtils2.getInstance().isLoggedIn(this)) {
			showLoginPrompt();
			return;
		}
		loadingView.setVisibility(View.VISIBLE);
		if (!TextUtils.isEmpty(userAccount)) {
			CommentManager.getInstance()
					.setQuery(userId, userAccount, comments).loadMyComments();
			return;
		}
		// The GUID arrives asynchronously. On success the page is requested and the GUID is saved
		// under the user id, so the next call takes the cached branch above. On error the loading
		// view is replaced by the failure view.
		DataServiceFacade.getInstance().generateGuid(new GuidCallback() {
			@Override
			public void onSuccess(String guid) {
				userAccount = guid;
				CommentManager.getInstance()
						.setQuery(userId, userAccount, comments)
						.loadMyComments();
				UserDeviceStore.getInstance().updateDeviceId(
						MyCommentActivity.this, String.valueOf(userId),
						userAccount);
			}

			@Override
			public void onError(String error) {
				if (!isActivityAlive) {
					return;
				}
				loadingView.setVisibility(View.GONE);
				loadFailedView.setVisibility(View.VISIBLE);
			}
		}, "2",
				AppUtils2.getInstance().getDeviceInfo());
	}

	@Override
	public void onFirstPageLoaded(List<MyComment> comments) {
		if (!isActivityAlive) {
			return;
		}
		refreshView.onHeaderRefreshComplete();
		refreshView.onFooterRefreshComplete();
		loadingView.setVisibility(View.GONE);
		// A null or empty page leaves the list untouched. So if 10 comments were shown and a
		// refresh returns nothing, those 10 stay visible, and the empty view appears only when the
		// list itself is empty.
		if (comments != null && comments.size() > 0) {
			this.comments.clear();
			this.comments.addAll(comments);
			if (this.comments.size() > 0) {
				// The adapter is built lazily on the first non-empty result and bound to the
				// shared list. Later results only notify it, because the adapter already holds the
				// same list instance.
				if (adapter == null) {
					adapter = new MyCommentAdapter(this, this.comments, accessToken, sessionKey);
					adapter.setListener(this);
					recyclerView.setAdapter(adapter);
				} else {
					adapter.notifyDataSetChanged();
				}
				refreshView.setVisibility(View.VISIBLE);
				emptyView.setVisibility(View.GONE);
			}
		}
		if (this.comments.size() <= 0) {
			emptyView.setVisibility(View.VISIBLE);
			refreshView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onFirstPageResponse(JSONObject response) {
		if (!isActivityAlive) {
			return;
		}
		refreshView.onHeaderRefreshComplete();
		refreshView.onFooterRefreshComplete();
		loadingView.setVisibility(View.GONE);
		if (this.comments.size() > 0) {
			refreshView.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
			if (adapter == null) {
				adapter = new MyCommentAdapter(this, this.comments, accessToken, sessionKey);
				adapter.setListener(this);
				recyclerView.setAdapter(adapter);
			} else {
				adapter.notifyDataSetChanged();
			}
		} else {
			refreshView.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onFirstPageError(VolleyError error) {
		refreshView.onHeaderRefreshComplete();
		refreshView.onFooterRefreshComplete();
		loadingView.setVisibility(View.GONE);
	}

	@Override
	public void onMorePageLoaded(List<MyComment> comments) {
		if (!isActivityAlive) {
			return;
		}
		refreshView.onHeaderRefreshComplete();
		refreshView.onFooterRefreshComplete();
		loadingView.setVisibility(View.GONE);
		// An empty page means the server has nothing more, so footer pulls are disabled until a
		// header refresh resets the flag.
		if (comments != null && comments.size() == 0) {
			refreshView.setmHasNoMoreMessage(true);
		}

		if (comments != null && comments.size() > 0) {
			// When containsSameMessage returns true for the current list and the new page, the
			// page is dropped rather than appended and is treated as the end of the data.
			if (!CommentManager.getInstance().containsSameMessage(
					this.comments, comments)) {
				this.comments.addAll(comments);
			} else {
				refreshView.setmHasNoMoreMessage(true);
			}
			if (this.comments.size() > 0) {
				if (adapter == null) {
					adapter = new MyCommentAdapter(this, this.comments, accessToken, sessionKey);
					adapter.setListener(this);
					recyclerView.setAdapter(adapter);
				} else {
					adapter.notifyDataSetChanged();
				}
				refreshView.setVisibility(View.VISIBLE);
				emptyView.setVisibility(View.GONE);
			}
		}
		if (this.comments.size() <= 0) {
			emptyView.setVisibility(View.VISIBLE);
			refreshView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onMorePageResponse(JSONObject response) {
		if (!isActivityAlive) {
			return;
		}
		refreshView.onHeaderRefreshComplete();
		refreshView.onFooterRefreshComplete();
		loadingView.setVisibility(View.GONE);
		if (this.comments.size() > 0) {
			refreshView.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
			if (adapter == null) {
				adapter = new MyCommentAdapter(this, this.comments, accessToken, sessionKey);
				adapter.setListener(this);
				recyclerView.setAdapter(adapter);
			} else {
				adapter.notifyDataSetChanged();
			}
		} else {
			refreshView.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onMorePageError(VolleyError error) {
		refreshView.onHeaderRefreshComplete();
		refreshView.onFooterRefreshComplete();
		loadingView.setVisibility(View.GONE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is the code openLoginActivity uses. Any other code, or any result other
		// than RESULT_OK, is passed straight to super.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case 1:// 登录成功
					// The user may have changed, so every credential field is re-read before
					// loadComments sends the next setQuery.
					userId = DatabaseHelper.getInstance(this).getLoginUserId();
					userAccount = UserDeviceStore.getInstance().getDeviceId(this,
							String.valueOf(userId));
					accessToken = DatabaseHelper.getInstance(this)
							.getLoginUserName();
					sessionKey = DatabaseHelper.getInstance(this)
							.getLoginUserImgPath();
					userRole = DatabaseHelper.getInstance(this)
							.getLoginUserAccountType();
					// The prompt is hidden before reloading so that loadComments' loading view is
					// not covered by the login view.
					hideLoginPrompt();
					loadComments();
					break;

				default:
					break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// Without a connected network the footer is completed at once, so its indicator does not
		// keep spinning.
		if (DataServiceFacade.getInstance().findConnectedNetwork(this) != null) {
			emptyView.setVisibility(View.GONE);
			// The request is posted to a Handler on the current looper, so it runs after this pull
			// callback has returned.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					CommentManager.getInstance()
							.setQuery(userId, userAccount, comments)
							.loadMoreComments();
				}
			});
		} else {
			refreshView.onFooterRefreshComplete();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ll_content_look:
				popupWindow.dismiss();
				openCommentTarget();
				break;
			case R.id.ll_content_delete:
				popupWindow.dismiss();
				// selectedPosition was set by onReplyClick just before the popup opened.
				MyComment currentComment = comments.get(selectedPosition);
				// Types 5 and 7 go to the DELETE endpoint in deleteDynamicComment; every other
				// type goes to the POST endpoints in deleteComment.
				if (currentComment.getmMsgType() == 5 || currentComment.getmMsgType() == 7) {
					deleteDynamicComment();
				} else {
					deleteComment();
				}
				break;
			case R.id.ll_content_cancel:
			case R.id.v_my_comment_bg:
				popupWindow.dismiss();
				break;
			case R.id.btn_login:
				openLoginActivity();
				break;
			// Tapping the failure view hides it and runs the whole load sequence again, including
			// the network and login checks.
			case R.id.load_failed: {
				loadFailedView.setVisibility(View.GONE);
				loadComments();
				break;
			}
			default:
				break;
		}
	}

	@Override
	public void onReplyClick(int position) {
		if (DataServiceFacade.getInstance().findConnectedNetwork(this) != null) {
			// The selection is stored before the popup opens, because every popup action reads
			// comments.get(selectedPosition).
			selectedPosition = position;
			MyComment comment = comments.get(position);
			if (comment !=  null) {
				openReplySelectionPopup(recyclerView.getChildAt(position));
			}
		} else {
			Toast.makeText(this, R.string.no_data, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 打开操作选择弹框
	 */
	public void openReplySelectionPopup(View anchor) {

		// The popup content is inflated once and reused. Its four clickable areas all route back
		// to onClick, where the view id picks the action.
		if (popupContentView == null) {
			popupContentView = getLayoutInflater().inflate(
					R.layout.my_comment_select_popup,
					null);
			LinearLayout lookDetail = (LinearLayout) popupContentView
					.findViewById(R.id.ll_content_look);

			LinearLayout delete = (LinearLayout) popupContentView
					.findViewById(R.id.ll_content_delete);

			LinearLayout cancel = (LinearLayout) popupContentView
					.findViewById(R.id.ll_content_cancel);
			popupBackground = popupContentView.findViewById(R.id.v_my_comment_bg);

			lookDetail.setOnClickListener(this);
			delete.setOnClickListener(this);
			cancel.setOnClickListener(this);
			popupBackground.setOnClickListener(this);
		}

		// Created once as a full-screen, focusable window around the shared content view.
		if (popupWindow == null) {
			popupWindow = new PopupWindow(popupContentView, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT, true);
		}

		// The backdrop is a translucent black ColorDrawable, and the content's own background is
		// set to alpha 20 of 255. The popup is then shown at the bottom centre of the root layout
		// rather than beside the row.
		ColorDrawable dw = new ColorDrawable(0xB0000000);
		popupWindow.setBackgroundDrawable(dw);
		popupBackground.getBackground().setAlpha(20);

		/* 设置弹出窗口特征 */
		popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		// 显示窗口
		popupWindow.showAtLocation((View) findViewById(R.id.rl_my_comment), Gravity.BOTTOM
				| Gravity.CENTER_HORIZONTAL, 0, 0); // 设置layout在PopupWindow中显示的位置
	}

	/**
	 * 删除评论
	 */
	private void deleteComment() {
		// The endpoint is chosen by message type: 1, 2, or 3 and 4. getBody branches on the same
		// types to pick its keys; for example, type 2 sends bcId with userId, and types 3 and 4
		// send bpcId with userId.
		final MyComment comment = comments.get(selectedPosition);
		String url = null;
		if (comment.getmMsgType() == 1) {
			url = URLS.MESSAGE_NOTICE_COMMENT_DELETE;
		} else if (comment.getmMsgType() == 2) {
			url = URLS.COMMENT_COMMENT_DELETE;
		} else if (comment.getmMsgType() == 3 || comment.getmMsgType() == 4) {
			url = URLS.COMMENT_REPLY_DELETE;
		}
		// comment is captured as final so the response callback removes that exact object, even if
		// the list has shifted since the request was sent.
		MxrJsonRequest request =
				new MxrJsonRequest(Request.Method.POST, url, null, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						Toast toast;
						// A success response that arrives after the activity is gone is reported
						// with the failure toast and leaves the list alone.
						if (isActivityAlive && !ResponseChecker.isError(response)) {
							// Removes the comment that this request deleted, wherever it now sits
							// in the list.
							comments.remove(comment);
							adapter.notifyDataSetChanged();
							toast = Toast.makeText(MyCommentActivity.this, R.string.delete_success,
									Toast.LENGTH_SHORT);
						} else {
							toast = Toast.makeText(MyCommentActivity.this,
									getResources().getString(R.string.delete_failed),
									Toast.LENGTH_SHORT);
						}
						toast.show();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						LogUtil.logDebug("error");
						Toast.makeText(MyCommentActivity.this,
								getResources().getString(R.string.delete_failed),
								Toast.LENGTH_SHORT).show();
					}
				}) {
			@Override
			public byte[] getBody() {
				// The map is rebuilt each time the body is read and is serialized by encodeBody.
				HashMap<String, Object> params = new HashMap<String, Object>();
				if (comment.getmMsgType() == 1) {
					params.put("replyID", comment.getmMsgId());
					params.put("replyMessageID", comment.getmReplyMessageID());
				} else if (comment.getmMsgType() == 2) {
					params.put("bcId", comment.getmCommentId());
					params.put("userId", userId);
				} else if (comment.getmMsgType() == 3 || comment.getmMsgType() == 4) {
					params.put("bpcId", comment.getmMsgId());
					params.put("userId", userId);
				}
				return encodeBody(params);
			}
		};
		RequestQueueManager.getInstance().addRequest(request);
	}

	/**
	 * Opens whatever the selected comment belongs to. Type 1 opens a signed push-content page,
	 * type 2 a book detail fetched asynchronously, types 3 and 4 a reply page, and types 5 and 7 a
	 * dynamic's detail screen; any other type opens nothing.
	 */
	private void openCommentTarget() {
		MyComment comment = comments.get(selectedPosition);
		if (comment != null) {
			Intent intent = null;
			if (comment.getmMsgType() == 1) {
				intent = new Intent(this, MessagePushContentActivity.class);
				// Only the comment id is encoded (ResponseDecoder, then Base64) into the para
				// parameter. The whole URL is signed with the user's credentials, and only then
				// are user_id and comment_Id appended and the version added.
				String para = DataServiceFacade.getInstance().buildSignature(
						comment.getmDetailUrl() + "?para=" +
								Base64.encode(ResponseDecoder.encode("" + comment.getmCommentId(), true)),
						userId, userAccount, userRole, accessToken);
				String commentUrl = UrlUtils.appendVersion(this, para
						+ "&user_id=" + userId
						+ "&comment_Id=" + comment.getmCommentId());
				intent.putExtra("MessageUrl", commentUrl);
				intent.putExtra("mMsgId", comment.getmCommentId()
						+ "");
				intent.putExtra("mCurrentPage", 4);
			} else if (comment.getmMsgType() == 2) {
				// The lookup is asynchronous, so nothing starts here; onDetailSuccess opens
				// BookDetailActivity once the book arrives.
				BookDetailFetcher.fetchBookDetail(
						comment.getmBookGUID(), this, false);
				return;
			} else if (comment.getmMsgType() == 3 || comment.getmMsgType() == 4) {
				intent = new Intent(this, MessagePushContentActivity.class);
				// This query string is not signed. For example, comment id 42, type 3, reply id 7
				// and user 100 give detailUrl?msgId=42&msgType=3&user_id=100&replyId=7.
				String para = comment.getmDetailUrl() + "?msgId=" +
						comment.getmCommentId() + "&msgType=" + comment.getmMsgType()
						+ "&user_id=" + userId + "&replyId=" + comment.getmMsgId();
				String commentUrl = UrlUtils.appendVersion(this, para);
				intent.putExtra("commentType", 2);
				intent.putExtra("commentId", comment.getmCommentId() + "");
				intent.putExtra("MessageUrl", commentUrl);
				intent.putExtra("mMsgId", comment.getmMsgId() + "");
				intent.putExtra("mCurrentPage", 2);
				intent.putExtra("mReplyedUserName",
						comment.getmReplyedNickName());
			} else if (comment.getmMsgType() == 5 || comment.getmMsgType() == 7) {
				intent = new Intent(this, DynamicDetailActivity.class);
				intent.putExtra("dynamicId", comment.getmDynamicId());
			} else {
				return;
			}
			startActivity(intent);
		}
	}

	/**
	 * 显示未登录提示
	 */
	private void showLoginPrompt() {
		emptyView.setVisibility(View.GONE);
		loginView.setVisibility(View.VISIBLE);
	}

	/**
	 * 隐藏未登录提示
	 */
	private void hideLoginPrompt() {
		emptyView.setVisibility(View.GONE);
		loginView.setVisibility(View.GONE);
	}

	/**
	 * 跳转至登录页
	 */
	private void openLoginActivity() {
		// The extra type is 1, and request code 1 is what onActivityResult waits for to reload as
		// the new user.
		Intent intent = new Intent(this, LoginNewActivity.class);
		intent.putExtra("type", 1);
		startActivityForResult(intent, 1);
		overridePendingTransition(R.anim.anim_login_up, 0);
	}

	@Override
	public void onDetailSuccess(Book book) {
		Intent intent;
		if (book == null) {
			return;
		} else {
			intent = new Intent(this, BookDetailActivity.class);
		}
		intent.putExtra("bookGUID", book.getGUID());
		intent.putExtra("download_source_type", 0);
		startActivity(intent);

	}

	@Override
	public void onDetailFailed(VolleyError error) {

	}

	/**
	 * 动态被删除后移除对应的评论
	 */
	@Subscribe
	public void refreshData(OttoEvent event) {
		// Requires a selection (not -1) that still lies within the list, since the event can
		// arrive after the list has changed, and that is a comment on the deleted dynamic (srcId).
		if (event.isDynamicIsDelete() && selectedPosition != -1 && selectedPosition < comments.size()
				&& comments.get(selectedPosition) != null
				&& comments.get(selectedPosition).getmDynamicId() == event.getSrcId()) {
			// CommentManager is given selectedPosition before the local removal below, so that
			// index still points at the matching comment when the manager receives it.
			MyComment comment = comments.get(selectedPosition);
			if (comment != null) {
				if (comment.getmMsgType() == 5 || comment.getmMsgType() == 7) {
					CommentManager.getInstance().setQuery(
							userId, userAccount, comments).deleteDynamicComment(selectedPosition);
				} else {
					CommentManager.getInstance().setQuery(
							userId, userAccount, comments).deleteComment(selectedPosition);
				}
			}
			// Removal is by index here, unlike the delete callbacks, which remove by object
			// reference.
			comments.remove(selectedPosition);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Deletes a comment on a dynamic with an HTTP DELETE. With no network the method returns
	 * without any request or toast.
	 */
	private void deleteDynamicComment() {
		boolean hasNetwork = AppUtils2.getInstance().hasNetwork(this);
		final MyComment commentItem = comments.get(selectedPosition);
		if (hasNetwork) {
			long dynamicId = commentItem.getmDynamicId();
			int commentId = commentItem.getmMsgId();
			// The dynamic id and the encoded comment id (ResponseDecoder, then Base64) are filled
			// into the URL template, so the request carries no body.
			String url = String.format(URLS.DELETE_DYNAMIC_COMMENT,
					dynamicId, Base64.encode(ResponseDecoder.encode(String.valueOf(commentId), true)));
			MxrJsonRequest request = new MxrJsonRequest(Request.Method.DELETE, url, null,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							Toast toast;
							if (ResponseChecker.isError(response)) {
								toast = Toast.makeText(MyCommentActivity.this,
										getResources().getString(R.string.delete_failed),
										Toast.LENGTH_SHORT);
							} else {
								// Removal is by object reference, so it still removes this comment
								// if the rows have shifted since the tap.
								comments.remove(commentItem);
								adapter.notifyDataSetChanged();
								toast = Toast.makeText(MyCommentActivity.this, R.string.delete_success,
										Toast.LENGTH_SHORT);
							}
							toast.show();
						}
					}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					LogUtil.logDebug(error.toString());
					Toast.makeText(MyCommentActivity.this,
							getResources().getString(R.string.delete_failed),
							Toast.LENGTH_SHORT).show();
				}
			});
			RequestQueueManager.getInstance().addRequest(request);
		}
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		if (DataServiceFacade.getInstance().findConnectedNetwork(this) != null) {
			// Clears the end-of-data flag, so footer pulls can load pages again after the list
			// restarts from the first page.
			refreshView.setmHasNoMoreMessage(false);
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					// The list and empty views are set from the current size before the reload.
					// For example, an empty list shows the empty view until onFirstPageLoaded or
					// onFirstPageResponse updates it.
					updateEmptyState(comments.size());
					CommentManager.getInstance()
							.setQuery(userId, userAccount, comments)
							.loadMyComments();
				}
			});
		} else {
			refreshView.onHeaderRefreshComplete();
		}
	}

	/**
	 * Uses INVISIBLE rather than the GONE used elsewhere, so the hidden view keeps its place in
	 * the layout.
	 */
	public void updateEmptyState(int commentSize) {
		if (commentSize == 0) {
			refreshView.setVisibility(View.INVISIBLE);
			emptyView.setVisibility(View.VISIBLE);
		} else {
			refreshView.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.INVISIBLE);
		}
	}
}
