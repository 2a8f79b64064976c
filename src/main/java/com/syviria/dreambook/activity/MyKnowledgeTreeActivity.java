/*
 * Shows the logged-in user's per-book quiz progress as a grid. The activity fetches it from the
 * server, turns each JSON entry into a KnowledgeModel and hands the shared knowledgeList to a
 * KnowledgeAdapter. Four panels (loading, failed, empty, content) are switched so that one is
 * visible at a time, and the show* helpers drive them. Tapping a book opens DreamTreeActivity, and
 * an OK result from it triggers a reload. Tapping the failed panel also reloads, until too many
 * retries turn it into a hint dialog.
 */
package com.syviria.dreambook.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.R;
import com.syviria.dreambook.adapter.KnowledgeAdapter;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.KnowledgeModel;
import com.syviria.dreambook.model.User;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.DialogHelper;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.ResponseDecoder;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.network.MxrJsonRequest;
import com.syviria.dreambook.util.network.ResponseChecker;
import com.syviria.dreambook.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyKnowledgeTreeActivity extends ToolbarActivity implements View.OnClickListener, KnowledgeAdapter.OnKnowledgeClickListener {
	private LinearLayout loadFailedLayout;//网络连接失败的LinearLayout
	private GridView gridView;
	private FrameLayout contentLayout;
	private RelativeLayout emptyLayout;
	private RelativeLayout loadingLayout;
	/**
	 * Filled in place by fetchKnowledgeTree and shared by reference with the adapter, so reloads
	 * must clear it rather than replace it.
	 */
	private List<KnowledgeModel> knowledgeList;
	/**
	 * Numeric ID of the login user; fetchKnowledgeTree encodes it into the query string.
	 */
	private int userId;
	private KnowledgeAdapter adapter;
	private ItemClickListener itemClickListener;

	/**
	 * Counts taps on the failed panel and is never reset, so once past 6 every later tap shows the
	 * dialog.
	 */
	private int clickCount;
	private Dialog dialog;
	private User user;

	/**
	 * Only used for postDelayed on the main thread; it handles no messages of its own.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};

	private void setListeners() {
		loadFailedLayout.setOnClickListener(this);
		itemClickListener = new ItemClickListener();

	}

	private void loadData() {
		user = DatabaseHelper.getInstance(this).getLoginUser();
		// With no login user nothing loads and knowledgeList stays null, which is why onClick
		// checks it before clearing.
		if (user == null) return;
		userId = user.getUserID();
		knowledgeList = new ArrayList<>();
		if (AppUtils2.getInstance().hasNetwork(this)) {
			showLoading();
			fetchKnowledgeTree();
		} else {
			// Offline, the loading panel stays up for 2000 ms before the failed panel replaces it.
			// The null checks cover views that are gone by then.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (loadingLayout != null && loadFailedLayout != null) {
						loadingLayout.setVisibility(View.GONE);
						loadFailedLayout.setVisibility(View.VISIBLE);
					}
				}
			}, 2000);
		}
	}

	private void fetchKnowledgeTree() {
		// The user ID is sent as a string passed through ResponseDecoder.encodeString rather than
		// as a plain number.
		String uid = ResponseDecoder.encodeString(userId + "", true);
		MxrJsonRequest request = new MxrJsonRequest(Request.Method.GET, URLS.KNOWLEDGE_TEST_COUNT +
				"?uid=" + uid, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				if (ResponseChecker.hasError(response)) {
					showLoadFailed();
				} else {
					// The payload sits encoded in the "Body" field and must be decoded before it
					// can be parsed as JSON.
					String body = ResponseDecoder.decode(response.optString("Body"));
					// Only the literal text "null" counts as empty. An empty array "[]" still goes
					// to showContent and shows a grid with no items.
					if (body.equals("null")) {
						showEmpty();
					} else {
						// The content panel is shown before parsing. A malformed entry then
						// switches to the failed panel in the catch below.
						showContent();
						try {
							JSONArray array = new JSONArray(body);
							for (int i = 0; i < array.length(); i++) {
								KnowledgeModel knowledgeModel = new KnowledgeModel();
								JSONObject object = array.getJSONObject(i);
								knowledgeModel.setBookGUid(JsonUtils.getString(object, "bookGuid"));
								// getInt throws JSONException if a count is missing or not
								// numeric, which aborts the whole parse.
								knowledgeModel.setBookTotalNum(object.getInt("bookTotalNum"));
								knowledgeModel.setAlreadyNum(object.getInt("alreadyNum"));
								knowledgeModel.setRightNum(object.getInt("rightNum"));
								knowledgeModel.setBookName(JsonUtils.getString(object, "bookName"));
								// compute runs after all counts are set, so it sees the full set
								// of totals for this book.
								knowledgeModel.compute();
								// Entries are appended, so every caller clears knowledgeList
								// before calling this method to avoid duplicates.
								knowledgeList.add(knowledgeModel);
							}
							// The adapter is built once around the same list object. Later loads
							// only need notifyDataSetChanged because the list it holds is refilled
							// in place.
							if (adapter == null) {
								adapter = new KnowledgeAdapter(knowledgeList, MyKnowledgeTreeActivity.this,
										MyKnowledgeTreeActivity.this);
								gridView.setAdapter(adapter);
							} else {
								adapter.notifyDataSetChanged();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							showLoadFailed();
						}
					}
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				showLoadFailed();
			}
		});
		RequestQueueManager.getInstance().addRequest(request);

	}

	private void findViews() {
		loadFailedLayout = (LinearLayout) findViewById(R.id.load_failed);
		loadingLayout = (RelativeLayout) findViewById(R.id.rl_loading);
		gridView = (GridView) findViewById(R.id.gv_knowledge_tree);
		emptyLayout = (RelativeLayout) findViewById(R.id.iv_no_knowledge_tree);
		contentLayout = (FrameLayout) findViewById(R.id.fl_content);
	}

	/**
	 * Each show* method makes one of the four panels visible and hides the other three.
	 */
	private void showLoading() {
		loadingLayout.setVisibility(View.VISIBLE);
		loadFailedLayout.setVisibility(View.GONE);
		emptyLayout.setVisibility(View.GONE);
		contentLayout.setVisibility(View.GONE);
	}

	private void showLoadFailed() {
		loadFailedLayout.setVisibility(View.VISIBLE);
		emptyLayout.setVisibility(View.GONE);
		loadingLayout.setVisibility(View.GONE);
		contentLayout.setVisibility(View.GONE);
	}

	private void showEmpty() {
		emptyLayout.setVisibility(View.VISIBLE);
		loadFailedLayout.setVisibility(View.GONE);
		loadingLayout.setVisibility(View.GONE);
		contentLayout.setVisibility(View.GONE);
	}

	private void showContent() {
		emptyLayout.setVisibility(View.GONE);
		loadFailedLayout.setVisibility(View.GONE);
		loadingLayout.setVisibility(View.GONE);
		contentLayout.setVisibility(View.VISIBLE);
	}

	@Override
	public void onKnowledgeClick(int position) {
		Intent intent = new Intent(this, DreamTreeActivity.class);
		// Position indexes knowledgeList directly, relying on the adapter showing items in list
		// order.
		intent.putExtra("booKGuid", knowledgeList.get(position).getBookGUid());
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any OK result reloads, whatever the request code, and other results leave the grid as it
		// is.
		if(resultCode == RESULT_OK) {
			knowledgeList.clear();
			if (AppUtils2.getInstance().hasNetwork(this)) {
				showLoading();
				fetchKnowledgeTree();
			} else {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (loadingLayout != null && loadFailedLayout != null) {
							loadingLayout.setVisibility(View.GONE);
							loadFailedLayout.setVisibility(View.VISIBLE);
						}
					}
				}, 2000);
			}
		}
	}

	class ItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.load_failed:
				clickCount++;
				// Taps 1 to 6 retry the fetch. From the seventh tap on, a dialog with the
				// change-network hint is shown instead.
				if (clickCount > 6) {
					dialog = DialogHelper.confirmDialog(this);
					((MaterialDialog) dialog).getBuilder().content(getResources().getString(R.string
							.change_net_try)).positiveText(getResources().getString (R.string.ok)).onPositive(new MaterialDialog
							.SingleButtonCallback() {
						@Override
						public void onClick(MaterialDialog uDialog, DialogAction which) {
							dialog.dismiss();
						}
					}).show();
				} else {
					if (knowledgeList != null) {
						knowledgeList.clear();
					}
					showLoading();
					fetchKnowledgeTree();
				}
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_knowledge_tree_layout);
		// Views must be found before loadData, because it calls showLoading at once when online.
		findViews();
		loadData();
		setListeners();
	}
}
