/*
 * Shows a feed of dynamics under a horizontal row of recommended topics, with pull-to-refresh,
 * paging and per-item actions (praise, delete, not-interested, report). Setup in onViewCreated
 * must run in order: initData creates the lists, initViews builds adapters over those same list
 * objects, then listeners are bound and the first load starts. Network work goes through
 * DynamicApi, which reports back through the callback interfaces this class implements. A refresh
 * chains count, list and sorted-item requests. The screen leaves its loading state only when the
 * three flags localDataLoaded, topicsLoaded and dynamicsLoaded are all set and handler message 1
 * arrives. Actions that fail or happen offline are queued in a local file of unuploaded dynamics
 * or in ReportRecorder, and Otto bus events patch the list in place.
 */
package com.syviria.dreammoments.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.syviria.dreambook.activity.BookDetailActivity;
import com.syviria.dreambook.activity.BooksActivity;
import com.syviria.dreambook.activity.ExamActivity;
import com.syviria.dreambook.activity.LoginNewActivity;
import com.syviria.dreambook.activity.MainManageActivity;
import com.syviria.dreambook.bus.EventBus;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.fragment.ToolbarFragment;
import com.syviria.dreambook.model.BusLogin;
import com.syviria.dreambook.model.User;
import com.syviria.dreambook.util.AnalyticsTracker;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.DialogHelper;
import com.syviria.dreambook.util.FileUtils;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.network.DataServiceFacade;
import com.syviria.dreambook.view.widget.DynamicPopupWindow;
import com.syviria.dreammoments.adapter.DynamicAdapter;
import com.syviria.dreammoments.adapter.TopicAdapter;
import com.syviria.dreammoments.activity.DynamicDetailActivity;
import com.syviria.dreammoments.activity.PublishDynamicActivity;
import com.syviria.dreammoments.activity.TopicPageActivity;
import com.syviria.dreammoments.activity.TopicSearchActivity;
import com.syviria.dreammoments.model.Dynamic;
import com.syviria.dreammoments.model.OttoEvent;
import com.syviria.dreammoments.model.Topic;
import com.syviria.dreammoments.util.DynamicApi;
import com.syviria.dreammoments.util.DynamicJsonParser;
import com.syviria.dreammoments.util.TextFileUtil;
import com.syviria.react.QaListActivity;
import com.syviria.report.record.ReportRecorder;
import com.mxrcorp.dzyj.R;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import net.tsz.afinal.core.AsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DreamGroupFragment extends ToolbarFragment implements View.OnClickListener, 
	XRecyclerView.LoadingListener, DynamicAdapter.OnItemClickListener, TopicAdapter.TopicAdapterListener,
	DynamicApi.UnlikeCallback, DynamicApi.NotInterestCallback, DynamicApi.DeleteCallback, DynamicApi.PraiseCallback,
	DynamicApi.ResultCallback, DynamicApi.DynamicListCallback, DynamicApi.RefreshCountCallback, 
	DynamicApi.RecommendTopicCallback, DynamicApi.SortDynamicCallback, DynamicApi.InformCallback,
	DynamicApi.LoadMoreCallback {
	/**
	 * Id of the logged-in user. It is formatted into the per-user cache file name and compared
	 * with each item's owner to pick which menu rows show.
	 */
	private int userId;
	/**
	 * Mutated in place only (clear/addAll), because topicAdapter was built over this exact list
	 * object.
	 */
	private List<Topic> topics;
	/**
	 * Scratch copy of the unuploaded-operations file; saveUnuploadedDynamic clears and reloads it
	 * from disk on every call.
	 */
	private List<Dynamic> unuploadedDynamics;
	/**
	 * Readiness flags for the loading screen. dynamicsLoaded is set by onSortDynamicsLoaded or
	 * onNoData(3) and is never reset; the retry button resets only the other two.
	 */
	private boolean localDataLoaded = false;
	private boolean topicsLoaded = false;
	private boolean dynamicsLoaded = false;
	/**
	 * Chooses between the empty hint and the list when setLoadState(3) runs.
	 */
	private boolean listEmpty = false;
	/**
	 * Shared with dynamicAdapter, so every change must stay on this object and be followed by a
	 * notify call.
	 */
	private LinkedList<Dynamic> dynamics;
	private MainManageActivity activity;
	private DynamicApi dynamicApi;
	private TextView newDynamicHint;
	private RecyclerView topicList;
	private TopicAdapter topicAdapter;
	private XRecyclerView dynamicList;
	/**
	 * Create-time cursors from updateTimeRange. firstCreateTime goes to refreshDynamicCount, and
	 * lastCreateTime to loadMoreDynamics as the paging cursor.
	 */
	private long lastCreateTime;
	private long firstCreateTime;
	private DynamicAdapter dynamicAdapter;
	private int statusBarHeight;
	private PopupWindow moreMenuPopup;
	private View popupContentView;
	private View popupView;
	private LinearLayout loadFailedLayout;
	private TextView loadFailedText;
	private LinearLayout noDynamicLayout;
	private TextView noDynamicText;
	/**
	 * Index into dynamics of the item last tapped. Menu, dialog and network callbacks all read it
	 * later, so it must still point at that item when they fire.
	 */
	private int currentPosition;
	/**
	 * Row view of the last tapped item; togglePraise finds the praise animation view inside it.
	 */
	private View currentItemView;
	/**
	 * Decides which loading view setLoadState(1) uses: the full-screen spinner on the very first
	 * load, the small loading layout afterwards.
	 */
	private boolean firstLoad = true;
	private LinearLayout loadingLayout;
	private View reportDialogView;
	private SwipeRefreshLayout loadingRefreshLayout;
	private SwipeRefreshLayout refreshLayout;
	/**
	 * One-shot flag raised when an action hits an id in operatedDynamicIds. The next praise,
	 * unpraise or report call consumes it.
	 */
	private boolean skipNextOperation;
	private ReportRecorder reportRequester;
	private List<Integer> blockedUserIds;
	private Dialog actionDialog;
	private int newDynamicCount;
	/**
	 * Dynamic ids for which onActionRejected reported codes 5, 6 or 9.
	 */
	private List<Long> operatedDynamicIds;
	private ImageView questionButton, editButton;
	private View topicHeaderView;
	/**
	 * Shared 800 ms tap debounce for onItemClick, onTextPartClick, onTopicItemClick and onClick.
	 */
	private long lastClickTime;
	/**
	 * Captured before the request because the item is removed from the list at once. The failure
	 * callbacks still need the object to queue it.
	 */
	private Dynamic pendingDeleteDynamic;
	private Dynamic pendingNotInterestDynamic;

	
	/**
	 * Needs initViews to have run, since every view, adapter and the popup used here are created
	 * there.
	 */
	private void bindClickListeners() {
		editButton.setOnClickListener(this);
		loadFailedText.setOnClickListener(this);
		noDynamicText.setOnClickListener(this);
		reportDialogView.findViewById(R.id.btn_opinion_reason).setOnClickListener(this);
		reportDialogView.findViewById(R.id.btn_attack_reason).setOnClickListener(this);
		reportDialogView.findViewById(R.id.btn_sexy_reason).setOnClickListener(this);
		reportDialogView.findViewById(R.id.btn_others_reason).setOnClickListener(this);
		dynamicAdapter.setOnItemClickListener(this);
		topicAdapter.setTopicAdapterListener(this);
		questionButton.setOnClickListener(this);
		moreMenuPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				
			}
		});
		// Tapping the popup's backdrop plays the slide-out animation and dismisses 200 ms later so
		// the animation can be seen. The isShowing check covers a dismiss that already happened in
		// that gap.
		popupView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				popupContentView.startAnimation(AnimationUtils.loadAnimation(activity, 
						R.anim.push_bottom_out));
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						if(moreMenuPopup.isShowing()) {
							moreMenuPopup.dismiss();
						}
					}
				}, 200);
			}
		});
		popupView.findViewById(R.id.btn_del).setOnClickListener(this);
		popupView.findViewById(R.id.btn_not_like).setOnClickListener(this);
		popupView.findViewById(R.id.btn_inform).setOnClickListener(this);
		popupView.findViewById(R.id.btn_cancel).setOnClickListener(this);
	}
	
	/**
	 * Optimistic praise toggle. For an unpraised item the request goes out at once, but the count
	 * (for example 7 to 8) and the praised flag change only when the 500 ms scale animation ends.
	 * Unpraising drops the count at once (7 to 6) and sends the cancel. Both writes use
	 * originalPraiseNum read before the animation.
	 */
	private void togglePraise() {
		final TextView praiseAnim = (TextView)currentItemView.findViewById(R.id.tv_comment_praise_ani);
		final int originalPraiseNum = dynamics.get(currentPosition).getPraiseNum();
		if(!dynamics.get(currentPosition).isHasPraised()) {
			praiseAnim.clearAnimation();
			Animation anim = new ScaleAnimation(1.0f, 1.5f, 1.0f, 1.5f, 
					Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			anim.setDuration(500);
			praiseAnim.setVisibility(View.VISIBLE);
			praiseAnim.startAnimation(anim);
			anim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {}

				@Override
				public void onAnimationEnd(Animation animation) {
					praiseAnim.setVisibility(View.INVISIBLE);
					// currentPosition is read again here, 500 ms later. Taps that could move it
					// are held back by the 800 ms debounce.
					dynamics.get(currentPosition).setPraiseNum(originalPraiseNum + 1);
					dynamics.get(currentPosition).setHasPraised(true);
					dynamicAdapter.notifyDataSetChanged();
				}

				@Override
				public void onAnimationRepeat(Animation animation) {}
			});
			praiseDynamic();
		} else {
			praiseAnim.clearAnimation();
			praiseAnim.setVisibility(View.INVISIBLE);
			dynamics.get(currentPosition).setPraiseNum(originalPraiseNum - 1);
			dynamics.get(currentPosition).setHasPraised(false);
			dynamicAdapter.notifyDataSetChanged();
			cancelPraise();
		}
	}
	
	/**
	 * If onActionRejected recorded this dynamic's id in operatedDynamicIds, nothing is sent and
	 * skipNextOperation is raised. The next praise, unpraise or report call for any other dynamic
	 * then clears the flag and also sends nothing, once.
	 */
	private void praiseDynamic() {
		for(int i = 0; i < operatedDynamicIds.size(); i++) {
			if(operatedDynamicIds.get(i) == dynamics.get(currentPosition).getDynamicId()) {
				skipNextOperation = true;
				return;
			}
		}
		if(skipNextOperation) {
			skipNextOperation = false;
			return;
		}
		// Offline, the praise is queued as operation 3 for a later upload instead of being sent.
		if(AppUtils2.getInstance().hasNetwork(activity)) {
			dynamicApi.praiseDynamic(this, this, dynamics.get(currentPosition).getDynamicId());
		} else {
			operateDynamic(3);
		}
	}
	
	/**
	 * Mirrors praiseDynamic with the same skip rules, but calls unlikeDynamic online and queues
	 * operation 4 offline.
	 */
	private void cancelPraise() {
		for(int i = 0; i < operatedDynamicIds.size(); i++) {
			if(operatedDynamicIds.get(i) == dynamics.get(currentPosition).getDynamicId()) {
				skipNextOperation = true;
				return;
			}
		}
		if(skipNextOperation) {
			skipNextOperation = false;
			return;
		}
		if(AppUtils2.getInstance().hasNetwork(activity)) {
			dynamicApi.unlikeDynamic(this, this, dynamics.get(currentPosition).getDynamicId());			
		} else {
			operateDynamic(4);
		}
	}
	
	/**
	 * The item leaves the list whatever the request does. A failed request queues
	 * pendingDeleteDynamic as operation 5 through onDeleteFailed.
	 */
	private void deleteDynamic() {
		if(AppUtils2.getInstance().hasNetwork(activity)) {
			pendingDeleteDynamic = dynamics.get(currentPosition);
			dynamicApi.deleteDynamic(this, this, dynamics.get(currentPosition).getDynamicId());
		} else {
			operateDynamic(5);
		}
		// The adapter was built over this same dynamics list, so updateTimeRange afterwards sees
		// the list without the item.
		if (dynamics != null && dynamics.size() != 0) {
			dynamicAdapter.removeItem(currentPosition);
		}
		updateTimeRange();
	}
	
	/**
	 * Called after the dialog adds the owner's id to blockedUserIds. The request or offline queue
	 * covers only the current item's user, but the sweep below drops every item from every user
	 * blocked so far in this fragment.
	 */
	private void blockUser() {
		if(AppUtils2.getInstance().hasNetwork(activity)) {
			pendingNotInterestDynamic = dynamics.get(currentPosition);
			dynamicApi.notInterestUser(this, this, dynamics.get(currentPosition).getUserId());			
		} else {
			operateDynamic(6);
		}
		for(int i = 0; i < blockedUserIds.size(); i++) {
			for(Iterator<Dynamic> iterator = dynamics.iterator(); iterator.hasNext();) {
				Dynamic dynamic = iterator.next();
				if(blockedUserIds.get(i) == dynamic.getUserId()) {
					iterator.remove();
				}
			}
		}
		updateTimeRange();
		dynamicAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Shared by the report paths. Reports remove the item whether they are sent, recorded for
	 * later or refused.
	 */
	private void removeCurrentItem() {
		if (dynamics != null && dynamics.size() != 0) {
			dynamicAdapter.removeItem(currentPosition);
		}
		updateTimeRange();
	}
	
	private void gotoLogin() {
		Intent intent = new Intent(activity, LoginNewActivity.class);
		intent.putExtra("type", 1);
		// Request code 112, with type 1 as an extra for the login screen.
		startActivityForResult(intent, 112);
		activity.overridePendingTransition(R.anim.anim_login_up, 0);
	} 
	
	/**
	 * popupView is reused, so row visibility is set on every call. Report and not-like rows are
	 * hidden on the user's own items and shown on others'.
	 */
	private void showMoreMenu() {
		if (dynamics.get(currentPosition).getUserId() == userId) {
			popupView.findViewById(R.id.ll_inform).setVisibility(View.GONE);
			popupView.findViewById(R.id.ll_not_like).setVisibility(View.GONE);
		} else {
			popupView.findViewById(R.id.ll_inform).setVisibility(View.VISIBLE);
			popupView.findViewById(R.id.ll_not_like).setVisibility(View.VISIBLE);
		}
		popupContentView.startAnimation(AnimationUtils.loadAnimation(activity, 
				R.anim.push_bottom_in));
		moreMenuPopup.showAtLocation(dynamicList, 
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}
	
	private void dismissMoreMenu() {
		if(moreMenuPopup != null && moreMenuPopup.isShowing()) {			
			moreMenuPopup.dismiss();
		}
	}
	
	private void dismissReportDialog() {
		if(actionDialog != null && actionDialog.isShowing()) {
			actionDialog.dismiss();
		}
	}
	
	/**
	 * Runs from onStop. It caches at most the first 60 items; for example, 75 items save indexes 0
	 * to 59. An empty list deletes the per-user file so an old feed is not restored. Topics are
	 * written only when non-empty, so an empty topic list keeps the previous topic file.
	 */
	private void saveLocalCache() {
		if(dynamics != null && !dynamics.isEmpty()) {
			if(dynamics.size() <= 60) {
				DynamicJsonParser.saveList(dynamics, String.format(
						MXRConstant.DYNAMIC_LOCAL_DATA_FILE, userId), "list");
			} else {
				List<Dynamic> dynamics_60 = new ArrayList<Dynamic>();
				for(int i = 0; i < 60; i++) {
					dynamics_60.add(dynamics.get(i));
				}
				DynamicJsonParser.saveList(dynamics_60, String.format(
						MXRConstant.DYNAMIC_LOCAL_DATA_FILE, userId), "list");
			}
		} else if(dynamics != null && dynamics.isEmpty()) {
			FileUtils.deleteFile(String.format(MXRConstant.DYNAMIC_LOCAL_DATA_FILE, userId));
		}
		if(topics != null && !topics.isEmpty()) {
			DynamicJsonParser.saveList(topics, MXRConstant.RECOMMEND_TOPIC_LOCAL_DATA_FILE, 
					"topic");
		}
	}
	
	/**
	 * Only items with getIsSort() == 0 define the range. Sorted items inserted by
	 * onSortDynamicsLoaded never move the cursors. Both cursors reset to 0 when no unsorted item is
	 * left (an empty list, or one holding only sorted items).
	 */
	private void updateTimeRange() {
		if(dynamics != null && !dynamics.isEmpty()) {
			List<Dynamic> noTop = new LinkedList<Dynamic>();
			for(Dynamic dynamic : dynamics) {
				if(dynamic.getIsSort() == 0) {
					noTop.add(dynamic);
				}
			}
			if(noTop.isEmpty()) {
				firstCreateTime = 0;
				lastCreateTime = 0;
				return;
			}
			// The first and last unsorted items in list order give the two cursors.
			firstCreateTime = ((LinkedList<Dynamic>) noTop).getFirst().getCreateTime();
			lastCreateTime = ((LinkedList<Dynamic>) noTop).getLast().getCreateTime();
		} else {
			firstCreateTime = 0;
			lastCreateTime = 0;
		}
	}
	
	/**
	 * Message 1 means switch the screen to its loaded state. Delayed runnables that touch views
	 * are also posted here, and onDestroy clears them all.
	 */
	private final Handler handler = new FragmentHandler(this);
	/**
	 * Static and weakly referenced, so a queued message does not keep the fragment reachable.
	 * Messages arriving after the fragment is collected are dropped.
	 */
	private static class FragmentHandler extends Handler {
		private final WeakReference<DreamGroupFragment> fragmentRef;
		
		private FragmentHandler(DreamGroupFragment fragment) {
			fragmentRef = new WeakReference<DreamGroupFragment>(fragment);
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(fragmentRef.get() != null) {
				if(msg == null) {
					return;
				}
				fragmentRef.get().handleDelayedMessage(msg);
			}
		}
	}
	
	private void handleDelayedMessage(Message msg) {
		switch(msg.what) {
			case 1:
				setLoadState(3);
				// Several readiness paths can each post message 1. Removing queued copies makes
				// the switch happen once.
				handler.removeMessages(1);
				break;
		}
	}
	
	/**
	 * Reads the whole queue file, changes it and writes it all back. Praise (3) and unpraise (4)
	 * cancel out: if the queue already holds a 3 or 4 for the same clientUuid, those entries are
	 * removed and the new one is not added. So an offline praise followed by an offline unpraise
	 * leaves nothing queued.
	 */
	private void saveUnuploadedDynamic(Dynamic dynamic, int operateType) {
		unuploadedDynamics.clear();
		String dynamicJson = TextFileUtil.readFile(MXRConstant.UNUPLOAD_DYNAMIC_DATA_FILE);
		try {
			JSONObject dynamicObj = new JSONObject(dynamicJson);
			JSONArray dynamicArray = dynamicObj.optJSONArray("list");
			if (dynamicArray != null && dynamicArray.length() > 0) {
				for(int i = 0; i < dynamicArray.length(); i++) {
					unuploadedDynamics.add(DynamicJsonParser.parseDynamic(dynamicArray.optJSONObject(i)));
				}
			}
		} catch(JSONException e) {
			e.printStackTrace();
		}
		if(operateType == 3 || operateType == 4) {
			boolean hasExist = false;
			for(Iterator<Dynamic> iterator = unuploadedDynamics.iterator(); iterator.hasNext();) {
				Dynamic dyn = iterator.next();
				if(dynamic.getClientUuid().equals(dyn.getClientUuid()) && 
						(dyn.getOperateType() == 3 || 
						dyn.getOperateType() == 4)) {
					iterator.remove();
					hasExist = true;
				}
			}
			if(!hasExist) {
				unuploadedDynamics.add(dynamic);
			}
		} else if (operateType == 5 && dynamic.isNotUpLoad()) {
			for(Iterator<Dynamic> iterator = unuploadedDynamics.iterator(); iterator.hasNext();) {
				Dynamic dyn = iterator.next();
				if (dynamic.getClientUuid().equals(dyn.getClientUuid())){
					iterator.remove();
				}
			}
		} else {
			unuploadedDynamics.add(dynamic);
		}
		DynamicJsonParser.saveList(unuploadedDynamics, 
				MXRConstant.UNUPLOAD_DYNAMIC_DATA_FILE, "list");
	}
	
	/**
	 * The list is stored under the key that loadInitialData reads back.
	 */
	public static DreamGroupFragment newInstance(ArrayList<Dynamic> localDynamics) {
		Bundle bundle = new Bundle();
		bundle.putParcelableArrayList("localDynamicData", localDynamics);
		DreamGroupFragment fragment = new DreamGroupFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * Needs initData first: both adapters take the lists created there, and the fragment's data
	 * methods only ever mutate those objects. popupView and reportDialogView are inflated once
	 * here and reused for every item.
	 */
	private void initViews(View view) {
		toolbar.setTitle(getString(R.string.str_dream_group));
		FrameLayout topicContainer = (FrameLayout)view.findViewById(R.id.fl_topic);
		LinearLayout contentLayout = (LinearLayout)view.findViewById(R.id.ll_content);
		editButton = (ImageView)view.findViewById(R.id.iv_edit);
		dynamicList = (XRecyclerView)view.findViewById(R.id.xrv_dynamic);
		newDynamicHint = (TextView)view.findViewById(R.id.tv_new_dynamic);
		loadFailedLayout = (LinearLayout)view.findViewById(R.id.load_failed);
		loadFailedText = (TextView)view.findViewById(R.id.tv_load_failed);
		noDynamicLayout = (LinearLayout)view.findViewById(R.id.ll_no_dynamic);
		noDynamicText = (TextView)view.findViewById(R.id.tv_no_dynamic);
		loadingLayout = (LinearLayout)view.findViewById(R.id.ll_loading);
		loadingRefreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.sfl_loading);
		loadingRefreshLayout.setRefreshing(true);
		loadingRefreshLayout.setColorSchemeColors(
				ContextCompat.getColor(activity, R.color.text_blue_color));
		refreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.sfl_refresh);
		refreshLayout.setColorSchemeColors(
				ContextCompat.getColor(activity, R.color.text_blue_color));
		refreshLayout.setEnabled(true);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// Load-more stays off during a refresh. The paths that re-enable it are the hint
				// animation start, onNoDynamics, onCountLoadFailed and the offline branches.
				dynamicList.setLoadingMoreEnabled(false);
				// Online, the refresh chain starts with the new-item count since firstCreateTime.
				// onCountLoaded then requests the list, and onDynamicsLoaded requests sorted
				// items. checkLoadFinished also refetches topics.
				if (AppUtils2.getInstance().hasNetwork(activity)) {
					dynamicApi.refreshDynamicCount(DreamGroupFragment.this, 
							DreamGroupFragment.this, firstCreateTime);
					checkLoadFinished();
				} else {
					// Offline, the spinner runs for 2 s before stopping with a network toast.
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							refreshLayout.setRefreshing(false);
							dynamicList.setLoadingMoreEnabled(true);
							AppUtils2.getInstance().showCustomToast(activity, 
									getString(R.string.network_error), Toast.LENGTH_SHORT);
						}
					}, 2 * 1000);
				}
			}
		});
		statusBarHeight = AppUtils.getInstance().getStatusBarHeight(activity);
		adjustHeaderHeight();
		// Inflated with contentLayout as parent only for layout params (attach is false). The view
		// becomes the content of the popup window.
		popupView = LayoutInflater.from(activity).inflate(R.layout.dream_group_popup_layout, contentLayout, false);
		moreMenuPopup = new DynamicPopupWindow(activity, popupView);
		popupContentView = popupView.findViewById(R.id.ll_popup_view);
		reportDialogView = LayoutInflater.from(activity)
				.inflate(R.layout.dialog_inform_dynamic, contentLayout, false);
		dynamicList.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
		dynamicAdapter = new DynamicAdapter(dynamics, activity);
		dynamicList.setAdapter(dynamicAdapter);
		dynamicList.setLoadingMoreEnabled(true);
		dynamicList.setPullRefreshEnabled(true);
		dynamicList.setLoadingListener(this);
		dynamicList.setItemAnimator(new DefaultItemAnimator());
		dynamicList.setLoadingMoreProgressStyle(2);
		dynamicList.setRefreshProgressStyle(-1);
		dynamicList.reset();
		topicHeaderView = LayoutInflater.from(activity).inflate(R.layout.dream_group_topic, 
				topicContainer, false);
		questionButton = (ImageView)topicHeaderView.findViewById(R.id.iv_question);
		topicList = (RecyclerView)topicHeaderView.findViewById(R.id.rv_topic);
		topicList.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
		topicAdapter = new TopicAdapter(topics, activity);
		topicList.setAdapter(topicAdapter);
		dynamicList.addHeaderView(topicHeaderView);
	}
	
	/**
	 * Slides the hint in, then slides it out after 1 s. The refresh spinner stops and load-more
	 * returns when the slide-out starts, so a refresh always ends with the hint visible for about
	 * a second.
	 */
	private void showNewDynamicHint(String text) {
		newDynamicHint.setVisibility(View.VISIBLE);
		newDynamicHint.setText(text);
		Animation animation = AnimationUtils.loadAnimation(activity, R.anim.push_top_in);
		newDynamicHint.startAnimation(animation);
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				Animation animation = AnimationUtils.loadAnimation(activity, R.anim.push_top_out);
				newDynamicHint.startAnimation(animation);
				animation.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
						refreshLayout.setRefreshing(false);
						dynamicList.setLoadingMoreEnabled(true);
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						newDynamicHint.setVisibility(View.GONE);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {}
				});
			}
		}, 1 * 1000);
	}

	/**
	 * Same rejected-id check as praiseDynamic, but consuming skipNextOperation here also shows the
	 * failure toast and removes the item. Online the outcome is handled by onInformSucceeded or
	 * the failure callbacks. Offline the report is stored with ReportRecorder under type 1 and the
	 * item is dropped at once.
	 */
	private void reportDynamic(String reportReason) {
		for(int i = 0; i < operatedDynamicIds.size(); i++) {
			if(operatedDynamicIds.get(i) == dynamics.get(currentPosition).getDynamicId()) {
				skipNextOperation = true;
				return;
			}
		}
		if(skipNextOperation) {
			skipNextOperation = false;
			AppUtils2.getInstance().showCustomToast(activity,
					getString(R.string.inform_failed), Toast.LENGTH_SHORT);
			removeCurrentItem();
			return;
		}
		if(AppUtils2.getInstance().hasNetwork(activity)) {
			dynamicApi.informDynamic(this, this, dynamics.get(currentPosition).getDynamicId(), reportReason);
		} else {
			reportRequester.record(1, 
					dynamics.get(currentPosition).getDynamicId(), reportReason);
			removeCurrentItem();
		}
	}
	
	/**
	 * Does nothing when currentPosition is past the end of the list, for example after the list
	 * shrank before a late callback.
	 */
	private void operateDynamic(int operateType) {
		if(dynamics == null || currentPosition >= dynamics.size()) {
			return;
		}
		queueOperation(dynamics.get(currentPosition), operateType);
	}
	
	/**
	 * Stamps the operation type and the logged-in user's id, logo and name onto the Dynamic object
	 * itself before it is written to the queue.
	 */
	private void queueOperation(Dynamic dynamic, int operateType) {
		dynamic.setOperateType(operateType);
		User user = DatabaseHelper.getInstance(activity).getLoginUser();
		dynamic.setLoginUserId(user.getUserID());
		dynamic.setLoginUserLogo(user.getImagePath());
		dynamic.setLoginUserName(user.getName());
		saveUnuploadedDynamic(dynamic, operateType);
	}
	
	// 1: loading, 2: load failed, 3: loaded (list or empty hint)
	private void setLoadState(int state) {
		switch(state) {
			case 1:
				// The first load uses the full-screen spinner. Later loads (retry, user change)
				// use the smaller loading layout instead.
				if(firstLoad) {
					loadFailedLayout.setVisibility(View.GONE);
					loadingRefreshLayout.setVisibility(View.VISIBLE);
					loadingRefreshLayout.setRefreshing(true);
					loadingLayout.setVisibility(View.GONE);
				} else {
					loadFailedLayout.setVisibility(View.GONE);
					loadingRefreshLayout.setVisibility(View.GONE);
					loadingRefreshLayout.setRefreshing(false);
					loadingLayout.setVisibility(View.VISIBLE);
				}
				break;
			case 2:
				loadFailedLayout.setVisibility(View.VISIBLE);
				loadingRefreshLayout.setVisibility(View.GONE);
				loadingRefreshLayout.setRefreshing(false);
				refreshLayout.setVisibility(View.GONE);
				loadingLayout.setVisibility(View.GONE);
				break;
			case 3:
				// noDynamicLayout is set only in this state; states 1 and 2 leave it as it was.
				if(listEmpty) {
					loadingRefreshLayout.setVisibility(View.GONE);
					loadingRefreshLayout.setRefreshing(false);
					loadFailedLayout.setVisibility(View.GONE);
					refreshLayout.setVisibility(View.GONE);
					loadingLayout.setVisibility(View.GONE);
					noDynamicLayout.setVisibility(View.VISIBLE);
				} else {
					loadingRefreshLayout.setVisibility(View.GONE);
					loadingRefreshLayout.setRefreshing(false);
					loadFailedLayout.setVisibility(View.GONE);
					refreshLayout.setVisibility(View.VISIBLE);
					loadingLayout.setVisibility(View.GONE);
					noDynamicLayout.setVisibility(View.GONE);
				}
				break;
			default:
				break;
		}
	}
	
	/**
	 * Creates the collections exactly once; the adapters built in initViews keep references to
	 * them.
	 */
	private void initData() {
		dynamicApi = new DynamicApi();
		dynamics = new LinkedList<Dynamic>();
		topics = new ArrayList<Topic>();
		unuploadedDynamics = new ArrayList<Dynamic>();
		blockedUserIds = new ArrayList<Integer>();
		operatedDynamicIds = new ArrayList<Long>();
		reportRequester = new ReportRecorder(activity);
		userId = DatabaseHelper.getInstance(activity).getLoginUserId();
	}
	
	/**
	 * Cached topics are loaded first. A null argument list loads no dynamics. An empty list starts
	 * a full network load, or shows the failed screen after 2 s when offline. A non-empty list is
	 * shown at once, sets the cursors and, when online, asks for the count of newer items from
	 * firstCreateTime.
	 */
	private void loadInitialData() {
		loadLocalTopics();
		if(getArguments() != null) {
			ArrayList<Dynamic> localDynamics = getArguments().
					getParcelableArrayList("localDynamicData");
			if(localDynamics != null) {
				if(localDynamics.isEmpty()) {
				    loadingRefreshLayout.setVisibility(View.VISIBLE);
					firstLoad = false;
					if(AppUtils2.getInstance().hasNetwork(activity)) {
						dynamicApi.loadDynamicList(this, this, false);
					} else {
						handler.postDelayed(new Runnable() {

							@Override
							public void run() {
								setLoadState(2);
							}
						}, 2 * 1000);
					}
				} else {
					dynamics.addAll(localDynamics);
					dynamicAdapter.notifyDataSetChanged();
					firstLoad = false;
					localDataLoaded = true;
					setLoadState(3);
					updateTimeRange();
					if(AppUtils2.getInstance().hasNetwork(activity)) {
						refreshLayout.setRefreshing(true);
						dynamicApi.refreshDynamicCount(this, this, firstCreateTime);
					}
				}
			}
		}
		if(activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			activity.setStatusBarVisible(true);
		}
	}
	
	/**
	 * On Lollipop and later the toolbar grows by the status bar height and is padded down by it,
	 * so a 63 px status bar over a 147 px toolbar gives 210 px. An unmeasured toolbar (height 0)
	 * falls back to the dimension resource.
	 */
	private void adjustHeaderHeight() {
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)toolbar.getLayoutParams();
		int originalHeight = toolbar.getHeight() != 0 ? toolbar.getHeight() : 
			(int)activity.getResources().getDimension(R.dimen.login_register_56);
		if(activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			layoutParams.height = statusBarHeight + originalHeight;
			toolbar.setPadding(0, statusBarHeight, 0, 0);
		} else {
			layoutParams.height = originalHeight;
		}
	}
	
	/**
	 * Used after a login change, so the reload uses the small loading view rather than the
	 * first-load spinner.
	 */
	private void refreshLoginUser() {
		firstLoad = false;
		loadLocalDynamics();
	}
	
	private void loadLocalDynamics() {
		new DynamicLoadTask().execute();
	}
	
	/**
	 * Marks the topic row visible before the request. Online it stays visible until onNoData(2)
	 * hides it.
	 */
	private void checkLoadFinished() {
		boolean networkAvailable = AppUtils2.getInstance().hasNetwork(activity);
		topicList.setVisibility(View.VISIBLE);
		if (networkAvailable) {
			dynamicApi.loadRecommendTopics(this, this);
		} else {
			topicsLoaded = true;
			if (topics.isEmpty()) {
				topicList.setVisibility(View.GONE);
			}
			// Offline, topics count as loaded at once and the row is hidden when there are none.
			// Online, readiness is settled later by onTopicsLoaded, onNoData(2) or onTopicsLoadFailed.
			if (localDataLoaded && topicsLoaded && dynamicsLoaded) {
				handler.sendEmptyMessage(1);
			}
		}
	}

	/**
	 * A topic cache with entries marks topics loaded at once. The finally block always reaches
	 * checkLoadFinished, so a missing or malformed file still leads to a network request or the
	 * offline readiness check.
	 */
	private void loadLocalTopics() {
		String topicJson = TextFileUtil.readFile(MXRConstant.RECOMMEND_TOPIC_LOCAL_DATA_FILE);
		try {
			JSONObject topicObj = new JSONObject(topicJson);
			JSONArray topicArray = topicObj.optJSONArray("topic");
			if (topicArray != null && topicArray.length() > 0) {
				topics.clear();
				for(int i = 0; i < topicArray.length(); i++) {
					topics.add(DynamicJsonParser.parseTopic(topicArray.optJSONObject(i)));
				}
				topicsLoaded = true;
				if (localDataLoaded && dynamicsLoaded) {
					handler.sendEmptyMessage(1);
				}
				topicAdapter.notifyDataSetChanged();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			checkLoadFinished();	
		}
	}

	/**
	 * Only ends XRecyclerView's own pull gesture; the real refresh runs through refreshLayout's
	 * listener.
	 */
	@Override
	public void onRefresh() {
		dynamicList.refreshComplete();	
	}

	@Override
	public void onNoData(int type) {
		// Codes: 1 no newer items, 2 no recommended topics, 3 an empty feed, 4 no further page.
		switch(type) {
			case 1:
				showNewDynamicHint(activity.getString(R.string.have_no_new_dynamic));
				break;
			case 2:
				// The cached topic file is deleted only while the row is still visible.
				if(topicList.getVisibility() == View.VISIBLE) {
					topicList.setVisibility(View.GONE);
					FileUtils.deleteFile(MXRConstant.RECOMMEND_TOPIC_LOCAL_DATA_FILE);
				}
				topicsLoaded = true;
				if(localDataLoaded && dynamicsLoaded) {
					handler.sendEmptyMessage(1);
				}
				break;
			case 3:
				listEmpty = true;
				localDataLoaded = true;
				dynamicsLoaded = true;
				// dynamicsLoaded was just set, so this waits only on topics. localDataLoaded is
				// also forced true so an empty feed counts as ready.
				if(topicsLoaded && dynamicsLoaded) {
					handler.sendEmptyMessage(1);
				}
				break;
			case 4:
				// Paging has ended: pull-to-refresh comes back and load-more is turned off for
				// good.
				refreshLayout.setEnabled(true);
				dynamicList.setNoMore(true);
				dynamicList.setLoadingMoreEnabled(false);
				break;
		}
	}

	@Override
	public void onItemClick(View parent, View itemView, int position) {
		// Taps less than 800 ms after the last accepted tap are dropped; taps at 0 and 500 ms
		// register once.
		if(System.currentTimeMillis() - lastClickTime < 800) {
			return;
		}
		lastClickTime = System.currentTimeMillis();
		currentItemView = parent;
		// Turns the adapter's reported position into a list index, so 2 becomes 0. Smaller results
		// are clamped to 0.
		currentPosition = position - 2;
		if (currentPosition < 0) {
			currentPosition = 0;
		}
		switch (itemView.getId()) {
			case R.id.iv_edit_list:
				if(!AppUtils2.getInstance().isLoggedIn(activity)) {
					gotoLogin();
					return;
				}
				// Closes any open menu before showing it again for the newly tapped item.
				dismissMoreMenu();
				showMoreMenu();
				break;
			case R.id.ll_transpond_zone_info:
			case R.id.ll_zone_info:
				Intent intent = new Intent(activity, BooksActivity.class);
				intent.putExtra("tagId", dynamics.get(currentPosition).getContentZoneId());
				intent.putExtra("tagName", dynamics.get(currentPosition).getContentZoneName());
				intent.putExtra("dynamicPage", true);
				intent.putExtra("download_source_type", 6);
				startActivity(intent);
				break;
			case R.id.ll_dream_group_dynamic:
				AnalyticsTracker.getInstance(activity).trackDreamCircleDetailClick();
				Intent intent2 = new Intent(activity, DynamicDetailActivity.class);
				intent2.putExtra("dynamicId", dynamics.get(currentPosition).getDynamicId());
				startActivity(intent2);
				break;
			case R.id.ll_book_info:
			case R.id.ll_transpond_book_info:
				AnalyticsTracker.getInstance(activity).trackDreamCircleBookClick();
				Intent intent1 = new Intent(activity, BookDetailActivity.class);
				intent1.putExtra("bookGUID", dynamics.get(currentPosition).getContentBookId());
				intent1.putExtra("download_source_type", 13);
				startActivity(intent1);
				break;
			case R.id.ll_transmit:
				AnalyticsTracker.getInstance(activity).trackDreamCircleForwardingClick();
				if(!AppUtils2.getInstance().isLoggedIn(activity)) {
					gotoLogin();
					return;
				}
				Intent intent3 = new Intent(activity, PublishDynamicActivity.class);
				intent3.putExtra("dynamic", dynamics.get(currentPosition));
				intent3.putExtra("transmit_or_publish_code", 100);
				// Forwards the item with publish code 100 under request code 109; new posts from
				// onClick use code 101 and request 108.
				startActivityForResult(intent3, 109);
				break;
			case R.id.ll_comment:
				AnalyticsTracker.getInstance(activity).trackDreamCircleCommentClick();
				if(!AppUtils2.getInstance().isLoggedIn(activity)) {
					gotoLogin();
					return;
				}
				Intent intent4 = new Intent(activity, DynamicDetailActivity.class);
				intent4.putExtra("dynamicId", dynamics.get(currentPosition).getDynamicId());
				startActivity(intent4);
				break;
			case R.id.ll_like:
				AnalyticsTracker.getInstance(activity).trackDreamCircleLikeClick();
				if(!AppUtils2.getInstance().isLoggedIn(activity)) {
					gotoLogin();
					return;
				}
				togglePraise();
				break;
			case R.id.tv_join_qa:
				// This path uses a combined network-and-login check instead of the plain login
				// check.
				if(AppUtils2.getInstance().checkNetworkAndLogin(activity)) {
					//立即参与
					Intent intent5 = new Intent(activity, ExamActivity.class);
					intent5.putExtra("qaId", dynamics.get(currentPosition).getQaId());
					startActivity(intent5);
				}
				break;
		}
	}

	@Override
	public void onTextPartClick(View parent, View itemView, int position, String span) {
		if(System.currentTimeMillis() - lastClickTime < 800) {
			return;
		}
		lastClickTime = System.currentTimeMillis();
		currentItemView = parent;
		currentPosition = position - 2;
		if (currentPosition < 0) {
			currentPosition = 0;
		}
		Intent intent = null;
		switch (itemView.getId()) {
			case R.id.ptv_dynamic_content:
				// Only spans wrapped in # at both ends open a topic. The span, for example
				// "#books#", is passed with its # marks as topicName; any other span or view does
				// nothing.
				if(span.startsWith("#") && span.endsWith("#")) {				
					intent = new Intent(activity, TopicPageActivity.class);
				} else {
					return;
				}
				break;
			case R.id.ptv_transpond_content:
				if(span.startsWith("#") && span.endsWith("#")) {
					intent = new Intent(activity, TopicPageActivity.class);
				} else {
					return;
				}
				break;
			default:
				return;
		}
		intent.putExtra("topicName", span);
		startActivity(intent);
	}

	@Override
	public void onReportFailed(String reportReason) {
		reportRequester.record(1, 
				dynamics.get(currentPosition).getDynamicId(), reportReason);
		removeCurrentItem();
	}

	@Override
	public void onSortDynamicsLoaded(LinkedList<Dynamic> loadedDynamics) {
        if(loadedDynamics != null && loadedDynamics.size() > 0) {
        	for(Dynamic dynamic : loadedDynamics) {
        		int index = dynamic.getSort() - 1;
        		if(index < 0) {
        			index = 0;
        		}
        		if(index < dynamics.size()) {
        			dynamics.add(index, dynamic);
        		} else {
        			dynamics.add(dynamics.size(), dynamic);
        		}
        	}
        }
		// Unlike saveLocalCache, this writes the full list with no 60-item cap. dynamicsLoaded is
		// set only for a non-empty result.
		if(dynamics != null && !dynamics.isEmpty()) {
			DynamicJsonParser.saveList(dynamics, String.format(
					MXRConstant.DYNAMIC_LOCAL_DATA_FILE, userId), "list");
			dynamicsLoaded = true;
		}
		dynamicAdapter.notifyDataSetChanged();
		if(localDataLoaded && topicsLoaded && dynamicsLoaded) {
			handler.sendEmptyMessage(1);
		}
	}

	/**
	 * Replaces the whole list, then asks for the sorted dynamics that onSortDynamicsLoaded merges
	 * into it. The hint text comes from newDynamicCount stored by onCountLoaded. A count of 0
	 * shows the no-new text, and 4 formats the new-dynamic string with 4.
	 */
	@Override
	public void onDynamicsLoaded(LinkedList<Dynamic> loadedDynamics,
			boolean hasUpdate) {
		dynamics.clear();
		dynamics.addAll(loadedDynamics);
		// The sorted request is sent before the cursors are recomputed. updateTimeRange ignores
		// sorted items anyway, so the merge later does not change the cursors.
		dynamicApi.loadSortDynamics(this, this, 0, null);
		updateTimeRange();
		if(hasUpdate) {
			showNewDynamicHint(newDynamicCount == 0 ? activity.getString(R.string.have_no_new_dynamic) :
				String.format(activity.getString(R.string.have_new_dynamic), newDynamicCount));
		}
		if(dynamics != null && !dynamics.isEmpty()) {
			DynamicJsonParser.saveList(dynamics, String.format(
					MXRConstant.DYNAMIC_LOCAL_DATA_FILE, userId), "list");
			// A non-empty result counts as the local data being ready; dynamicsLoaded still waits
			// for the sorted merge.
			localDataLoaded = true;
		}
		if(localDataLoaded && topicsLoaded && dynamicsLoaded) {
			handler.sendEmptyMessage(1);
		}
	}

	/**
	 * Pull-to-refresh is disabled while a page loads, and lastCreateTime is the page cursor. It is
	 * re-enabled on every outcome: onDynamicsLoaded, onRequestFailed(4), onLoadMoreFailed, onNoData(4) and the
	 * 2 s offline path.
	 */
	@Override
	public void onLoadMore() {
		refreshLayout.setEnabled(false);
		if(AppUtils2.getInstance().hasNetwork(activity)) {
			// lastCreateTime continues from the oldest unsorted item already shown.
			dynamicApi.loadMoreDynamics(this, this, lastCreateTime);
		} else {
			handler.postDelayed(new Runnable() {
	
				@Override
				public void run() {
					dynamicList.loadMoreComplete();
					dynamicList.refreshComplete();
					refreshLayout.setEnabled(true);
					AppUtils2.getInstance().showCustomToast(activity, getString(R.string.network_error), Toast.LENGTH_SHORT);
				}
			}, 2 * 1000);
		}
	}

	@Override
	public void onRequestFailed(int errorCode) {
		// Codes: 3 and 13 show the failed screen; 4 ends a page load; 5 and 6 queue a praise or
		// unpraise; 7 and 8 hand off to the delete and not-interest failure handlers.
		switch(errorCode) {
			case 3:
			case 13:
				setLoadState(2);
				break;
			case 4:
				dynamicList.loadMoreComplete();
				dynamicList.refreshComplete();
				refreshLayout.setEnabled(true);
				break;
			case 5:
				operateDynamic(3);
				break;
			case 6:
				operateDynamic(4);
				break;
			case 7:
				onDeleteFailed();
				break;
			case 8:
				onNotInterestFailed();
				break;
		}
	}

	@Override
	public void onTopicItemClick(View parent, View itemView, int position) {
		if(System.currentTimeMillis() - lastClickTime < 800) {
			return;
		}
		lastClickTime = System.currentTimeMillis();
		AnalyticsTracker.getInstance(activity).trackDreamCircleToptopicClick();
		switch(itemView.getId()) {
			case R.id.fl_topic:
				Intent intent;
				// A position one past the last topic opens topic search; with 5 topics, position 5
				// opens search and 0 to 4 open that topic's page.
				if(position == topics.size()) {
					intent = new Intent(activity, TopicSearchActivity.class);
					intent.putExtra("tag", "topic_page_type");
				} else {					
					intent = new Intent(activity, TopicPageActivity.class);
					intent.putExtra("topicName", topics.get(position).getName());
					intent.putExtra("topicId", topics.get(position).getId());
				}
				startActivity(intent);
				break;
		}
	}

	@Override
	public void onInformFailed(String reportReason) {
		reportRequester.record(1, 
				dynamics.get(currentPosition).getDynamicId(), reportReason);
		removeCurrentItem();
	}

	@Override
	public void onTopicsLoaded(ArrayList<Topic> loadedTopics) {
		topics.clear();
		topics.addAll(loadedTopics);
		topicAdapter.notifyDataSetChanged();
		DynamicJsonParser.saveList(topics, MXRConstant.RECOMMEND_TOPIC_LOCAL_DATA_FILE, 
				"topic");
		topicsLoaded = true;
		if (localDataLoaded && dynamicsLoaded) {
			handler.sendEmptyMessage(1);
		}
	}
	
	@Override
	public void onDynamicsLoaded(LinkedList<Dynamic> loadedDynamics) {
		dynamics.addAll(loadedDynamics);
		updateTimeRange();
		dynamicAdapter.notifyDataSetChanged();
		dynamicList.loadMoreComplete();
		refreshLayout.setEnabled(true);
	}

	public void scrollToTop() {
		dynamicList.scrollToPosition(0);
	}
	
	@Override
	public void onActionRejected(int errorCode) {
		switch(errorCode) {
			case 9:
				if(operatedDynamicIds != null && dynamics != null && 
						currentPosition < dynamics.size()) {
					operatedDynamicIds.add(dynamics.get(currentPosition).getDynamicId());
				}
				AppUtils2.getInstance().showCustomToast(activity, getString(R.string.inform_failed), Toast.LENGTH_SHORT);
				break;
			case 5:
				if(operatedDynamicIds == null || dynamics == null || 
					currentPosition >= dynamics.size()) {
					return;
				}
				operatedDynamicIds.add(dynamics.get(currentPosition).getDynamicId());
				break;
			case 6:
				if(operatedDynamicIds == null || dynamics == null || 
					currentPosition >= dynamics.size()) {
					return;
				}
				operatedDynamicIds.add(dynamics.get(currentPosition).getDynamicId());
				break;
		}
	}
	
	/**
	 * Posted to refreshLayout so the spinner is set after the view can draw it. Otherwise this
	 * mirrors the swipe listener, but it turns the spinner on itself because no gesture did.
	 */
	public void startRefresh() {
		refreshLayout.post(new Runnable() {

			@Override
			public void run() {
				dynamicList.setLoadingMoreEnabled(false);
				if (AppUtils2.getInstance().hasNetwork(activity)) {
					refreshLayout.setRefreshing(true);
					dynamicApi.refreshDynamicCount(DreamGroupFragment.this, 
							DreamGroupFragment.this, firstCreateTime);
					checkLoadFinished();
				} else {
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							refreshLayout.setRefreshing(false);
							dynamicList.setLoadingMoreEnabled(true);
							AppUtils2.getInstance().showCustomToast(activity, getString(R.string.network_error), Toast.LENGTH_SHORT);
						}
					}, 2 * 1000);
				}
			}
		});
	}

	@Override
	public void onCountLoaded(int newDynamicCount) {
		this.newDynamicCount = newDynamicCount;
		if(AppUtils2.getInstance().hasNetwork(activity)) {
			dynamicApi.loadDynamicList(this, this, true);
		} else {
            refreshLayout.setRefreshing(false);
            dynamicList.setLoadingMoreEnabled(true);
            AppUtils2.getInstance().showCustomToast(activity, activity.getString(R.string.network_error), Toast.LENGTH_SHORT);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Paired with the unregister in onDestroy, so bus events reach only a live fragment.
		super.onActivityCreated(savedInstanceState);
		EventBus.getInstance().register(this);
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		// The host must be a MainManageActivity, otherwise this cast throws.
		this.activity = (MainManageActivity)activity;
	}

	@Override
	public void onClick(View v) {
		if(System.currentTimeMillis() - lastClickTime < 800) {
			return;
		}
		lastClickTime = System.currentTimeMillis();
		switch(v.getId()) {
		 	case R.id.btn_del:
		 		dismissMoreMenu();
		 		// Any previous dialog is closed before actionDialog is reassigned, so it is not
		 		// left showing without a reference.
		 		dismissReportDialog();
	            actionDialog = DialogHelper.defaultDialog(activity);
	            ((MaterialDialog) actionDialog).getBuilder()
	                    .cancelable(true)
	                    .content(R.string.SureToDeleteThisDynamic)
	                    .positiveText(getResources().getString(R.string.confirm_message))
	                    .onPositive(new MaterialDialog.SingleButtonCallback() {
							
							@Override
							public void onClick(MaterialDialog dialog,
									DialogAction which) {
								deleteDynamic();
							}
						})
	                    .negativeText(getResources().getString(R.string.cancel_message))
	                     .onNegative(new MaterialDialog.SingleButtonCallback() {
							
							@Override
							public void onClick(MaterialDialog dialog,
									DialogAction which) {
								dialog.dismiss();				
							}
						})
	                    .show();
		 		break;
		 	case R.id.btn_not_like:
		 		dismissMoreMenu();
	            dismissReportDialog();
	            actionDialog = DialogHelper.defaultDialog(activity);
	            ((MaterialDialog) actionDialog).getBuilder()
	                    .cancelable(true)
	                    .content(R.string.SureNotLikeThisUser)
	                    .positiveText(getResources().getString(R.string.confirm_message))
	                    .onPositive(new MaterialDialog.SingleButtonCallback() {
							
							@Override
							public void onClick(MaterialDialog dialog,
									DialogAction which) {
								// The owner's id is added before blockUser runs, because its sweep
								// works from blockedUserIds.
								blockedUserIds.add(dynamics.get(currentPosition).getUserId());
								blockUser();
							}
						})
	                    .negativeText(getResources().getString(R.string.cancel_message))
	                     .onNegative(new MaterialDialog.SingleButtonCallback() {
							
							@Override
							public void onClick(MaterialDialog dialog,
									DialogAction which) {
								dialog.dismiss();
							}
						})
	                    .show();
		 		break;
		 	case R.id.btn_inform:
		 		dismissMoreMenu();
		 		// The same reportDialogView is the custom view each time; its four reason buttons
		 		// lead to reportDynamic.
		 		actionDialog = new MaterialDialog.Builder(activity).cancelable(true).canceledOnTouchOutside(true)
		 				.customView(reportDialogView, true).build();
		 		actionDialog.show();
		 		break;
		 	case R.id.btn_cancel:
	 		    dismissMoreMenu();
		 		break;
		 	case R.id.iv_edit:
		 		AnalyticsTracker.getInstance(activity).trackDreamCircleAddClick();
		 		if(!AppUtils2.getInstance().isLoggedIn(activity)) {
		 			gotoLogin();
		 			break;
		 		}
		 		Intent intent = new Intent(activity, PublishDynamicActivity.class);
		 		intent.putExtra("transmit_or_publish_code", 101);
		 		startActivityForResult(intent, 108);
		 		break;
		 	case R.id.btn_opinion_reason:
		 		dismissReportDialog();
		 		reportDynamic(getString(R.string.opinion_error));
		 		break;
		 	case R.id.btn_attack_reason:
		 		dismissReportDialog();
		 		reportDynamic(getString(R.string.attack_error));
		 		break;
		 	case R.id.btn_sexy_reason:
		 		dismissReportDialog();
		 		reportDynamic(getString(R.string.sexy_error));
		 		break;
		 	case R.id.btn_others_reason:
		 		dismissReportDialog();
		 		reportDynamic(getString(R.string.others_error));
		 		break;
	        case R.id.iv_question:
	        	// Uses DataServiceFacade to test the connection instead of the AppUtils2 check
	        	// used elsewhere.
	        	if (DataServiceFacade.getInstance().findConnectedNetwork(activity) == null) {
		            Toast.makeText(activity, R.string.network_error, Toast.LENGTH_SHORT).show();
		            break;
	        	} else {
		            startActivity(new Intent(activity, QaListActivity.class));
		            break;
	        	}
		 	case R.id.tv_no_dynamic:
		 		if(!AppUtils2.getInstance().isLoggedIn(activity)) {
		 			gotoLogin();
		 			break;
		 		}
		 		Intent intent1 = new Intent(activity, PublishDynamicActivity.class);
		 		intent1.putExtra("transmit_or_publish_code", 101);
		 		startActivityForResult(intent1, 108);
		 		break;
		 	case R.id.tv_load_failed:
		 		// Retry resets two of the three readiness flags; dynamicsLoaded keeps any earlier
		 		// true value.
		 		localDataLoaded = false;
		 		topicsLoaded = false;
		 		setLoadState(1);
		 		if (AppUtils2.getInstance().hasNetwork(activity)) {
		 			dynamicApi.loadDynamicList(this, this, false);
		 			checkLoadFinished();
		 		} else {
		 			handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							setLoadState(2);
						}
					}, 2 * 1000);
		 		}
		 		break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_dream_group, container, false);
	}
	
	@Override
	public void onDestroy() {
		// Closes windows and drops all pending handler work, so no delayed runnable touches views
		// after destruction.
		dismissMoreMenu();
		dismissReportDialog();
		EventBus.getInstance().unregister(this);
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			if (activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				activity.setStatusBarVisible(true);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// The cache is written every time the fragment stops, not only when it is destroyed.
		saveLocalCache();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Order matters: data, then views over that data, then listeners on those views, then the
		// first load.
		initData();
		initViews(view);
		bindClickListeners();
		loadInitialData();
	}

	@Override
	public void onNoDynamics() {
		refreshLayout.setRefreshing(false);
		dynamicList.setLoadingMoreEnabled(true);
	}

	@Override
	public void onLoadMoreFailed() {
		dynamicList.loadMoreComplete();
		dynamicList.refreshComplete();
		refreshLayout.setEnabled(true);
		AppUtils2.getInstance().showCustomToast(activity, getString(R.string.network_bad), Toast.LENGTH_SHORT);
	}

	@Override
	public void onNotInterestSucceeded() {
	}

	@Override
	public void onNotInterestFailed() {
		queueOperation(pendingNotInterestDynamic, 6);
	}
	
	@Subscribe
	public void refreshData(OttoEvent event){
		if(event.isDynamicIsDelete() && currentPosition < dynamics.size()
				&& dynamics.get(currentPosition).getDynamicId() == event.getSrcId()){
			dynamicAdapter.removeItem(currentPosition);
		}

		if(event.getErrorCode() == 600002){
			// Entries are dropped when they match the event's clientUuid or its srcId.
			for(Iterator<Dynamic> iterator = unuploadedDynamics.iterator(); iterator.hasNext();) {
				Dynamic dyn = iterator.next();
				if (dyn.getClientUuid().equals(event.getClientUuid())){
					iterator.remove();
					continue;
				}
				if (dyn.getDynamicId() == event.getSrcId()){
					iterator.remove();
				}
			}
			if(!event.isLocalUpload()) {
                AppUtils2.getInstance().showCustomToast(activity, getString(R.string.oprate_error), Toast.LENGTH_SHORT);
            }
			dynamicAdapter.notifyDataSetChanged();
		}

		if(event.getDeleteDynamicIds() != null && !event.getDeleteDynamicIds().isEmpty()){			//动态被删除的情况下
			for(int i=0;i<event.getDeleteDynamicIds().size();i++){
				int position = -1;
				for(int j=0;j<dynamics.size();j++){
					if(dynamics.get(j).getDynamicId() == event.getDeleteDynamicIds().get(i)){
						position = j;
						break;
					}
				}
				if(position>=0){
					dynamicAdapter.removeItem(position);
				}

			}

		}

		if(event.getIsDeleteTopicName() != null){			//话题被删除的情况下
			for(int j=0;j<topics.size();j++){
				if(topics.get(j).getName().equals(event.getIsDeleteTopicName())){		//判断删除话题的名称是否有在此次数据源中
					topicAdapter.removeItem(j);
					return;
				}
			}
		}

		updateTimeRange();
		// Copies comment and praise counts and the praised flag onto the first item with the same
		// id.
		if(event.getType() == 3 && (!dynamics.isEmpty())){			//更新评论数，赞数
			for(int i=0;i<dynamics.size();i++){
				if(dynamics.get(i).getDynamicId() == event.getDynamic().getDynamicId()){
					dynamics.get(i).setCommentNum(event.getDynamic().getCommentNum());
					dynamics.get(i).setPraiseNum(event.getDynamic().getPraiseNum());
					dynamics.get(i).setHasPraised(event.getDynamic().isHasPraised());
					dynamicAdapter.notifyDataSetChanged();
					break;
				}
			}
		}
		if(event.getType() == 1 || event.getType() == 2) {
			if(event.getDynamic() != null){
				dynamics.addFirst(event.getDynamic());
				dynamicAdapter.notifyDataSetChanged();
				// A new item while the empty hint is showing (refreshLayout gone) flips listEmpty
				// so setLoadState(3) shows the list.
				if(localDataLoaded && topicsLoaded && dynamicsLoaded && refreshLayout.getVisibility() == View.GONE){
					listEmpty = false;
					handler.sendEmptyMessage(1);
				}
			}
		}

	}


	@Subscribe
	public void refreshUserLogin(BusLogin bus){
		userId = bus.getUserId();
		dynamics.clear();
		refreshLoginUser();
	}

	@Subscribe
	public void upLoadSuccessDynamic(Dynamic dynamic){
		if(dynamics.isEmpty()){
			dynamics.add(dynamic);
			dynamicAdapter.notifyDataSetChanged();
		}else{
			for(int i=0;i<dynamics.size();i++){
				if(dynamics.get(i).getClientUuid() != null && dynamics.get(i).getClientUuid().equals(dynamic.getClientUuid())){
					dynamics.remove(i);
					dynamics.add(i,dynamic);
					dynamicAdapter.notifyDataSetChanged();
					break;
				}
			}
		}
	}

	@Override
	public void onCountLoadFailed() {
		refreshLayout.setRefreshing(false);
		dynamicList.setLoadingMoreEnabled(true);
		AppUtils2.getInstance().showCustomToast(activity, activity.getString(R.string.network_bad), Toast.LENGTH_SHORT);
	}

	@Override
	public void onTopicsLoadFailed() {
		topicsLoaded = true;
		if(localDataLoaded && dynamicsLoaded) {
			handler.sendEmptyMessage(1);
		}
	}

	@Override
	public void onDeleteSucceeded() {
	}

	@Override
	public void onDeleteFailed() {
		queueOperation(pendingDeleteDynamic, 5);
	}

	@Override
	public void onInformSucceeded() {
		removeCurrentItem();
		AppUtils2.getInstance().showCustomToast(activity, getString(R.string.inform_success), Toast.LENGTH_SHORT);
	}

	@Override
	public void onPraiseSucceeded() {
	}

	@Override
	public void onPraiseFailed() {
		operateDynamic(3);
	}

	@Override
	public void onUnlikeSucceeded() {
	}

	@Override
	public void onUnlikeFailed() {
		operateDynamic(4);
	}

	@Override
	public void onDynamicListFailed() {
		setLoadState(2);
		dynamicList.setLoadingMoreEnabled(true);
		AppUtils2.getInstance().showCustomToast(activity, activity.getString(R.string.network_bad), Toast.LENGTH_SHORT);
	}

	@Override
	public void onSortDynamicsFailed() {
		setLoadState(2);
		dynamicList.setLoadingMoreEnabled(true);
		AppUtils2.getInstance().showCustomToast(activity, activity.getString(R.string.network_bad), Toast.LENGTH_SHORT);
	}
	
	/**
	 * Reads the per-user cache off the main thread, then fills the list on the main thread in
	 * onPostExecute.
	 */
	private class DynamicLoadTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object[] params) {
			return readLocalDynamics(params);
		}
		
		@Override
		protected void onPostExecute(Object result) {
			renderDynamics((JSONArray) result);
		}
		
		/**
		 * Returns null when the file does not parse, and renderDynamics treats that like an empty
		 * cache.
		 */
		protected JSONArray readLocalDynamics(Object[] params) {
			String dynamicJson = TextFileUtil.readFile(String.format(MXRConstant.DYNAMIC_LOCAL_DATA_FILE, userId));
			JSONObject dynamicObj;
			try {
				dynamicObj = new JSONObject(dynamicJson);
				return dynamicObj.optJSONArray("list");
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
		}
		
		/**
		 * Cached items are appended, the cursors are set and a refresh starts to fetch newer ones.
		 * With no cache it falls back to a full network load, or shows the failed screen after 2 s
		 * when offline.
		 */
		protected void renderDynamics(JSONArray dynamicArray) {
			if (dynamicArray != null && dynamicArray.length() > 0) {
				for(int i = 0; i < dynamicArray.length(); i++) {
					dynamics.add(DynamicJsonParser.parseDynamic(dynamicArray.optJSONObject(i)));
				}
				updateTimeRange();
				if(dynamics != null && !dynamics.isEmpty()) {
					localDataLoaded = true;
				}
				dynamicAdapter.notifyDataSetChanged();
				if(localDataLoaded && topicsLoaded && dynamicsLoaded) {
					handler.sendEmptyMessage(1);
				}
				startRefresh();
			} else {
				if(AppUtils2.getInstance().hasNetwork(activity)) {
					dynamicApi.loadDynamicList(DreamGroupFragment.this, DreamGroupFragment.this, false);
				} else {
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							setLoadState(2);
						}
					}, 2 * 1000);
				}
			}
		}
	}

}
