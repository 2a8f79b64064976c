/*
 * Runs an online reading screen for a curriculum book, with a scrolling strip of page thumbnails,
 * an answer button and a footer helper. onCreate reads the model type from the book environment
 * and restores the saved scan progress through UriParser before any view work uses it. loadImages,
 * setPageNav and checkCourseUnlock then hide thumbnail marks up to the reached position. In model
 * type "3" each thumbnail position is also an index into the card course list: the answer button
 * opens TestTipActivity, and a first unlock advances to the next thumbnail and saves that index.
 * When saved progress runs past the unlocked course, a reset dialog clears progress and may post a
 * server delete that relocks every course and closes the activity.
 */
package com.syviria.dreambook.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.TestTipActivity;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.CardCourse;
import com.syviria.dreambook.model.Curriculum;
import com.syviria.dreambook.model.CustomBitmap;
import com.syviria.dreambook.model.IOnLineListener;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.BookJsonBuilder;
import com.syviria.dreambook.util.BookResourceParser;
import com.syviria.dreambook.util.LogUtil;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.ResponseDecoder;
import com.syviria.dreambook.util.UriParser;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.book.UnlockTestPrefs;
import com.syviria.dreambook.util.network.DataServiceFacade;
import com.syviria.dreambook.util.network.MxrJsonRequest;
import com.syviria.dreambook.util.network.ResponseChecker;
import com.syviria.dreambook.view.dialog.CanBabyShareDialog;
import com.syviria.dreambook.view.dialog.ResetCourseDialog;
import com.syviria.dreambook.view.widget.OnlineReadRecordView;
import com.syviria.dreambook.view.widget.ScheduleLinearLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Adds click handling, course unlock checks and thumbnail mark hiding to the base online reader,
 * and receives its callbacks through IOnLineListener.
 */
public class CurriculumScheduleReadFragment extends OnLineReadFragment implements View.OnClickListener, IOnLineListener {

	/**
	 * Filled only in model type "3" by restoreProgress; stays null otherwise, which openAnswer and
	 * showCollectToast check before use.
	 */
	private List<CardCourse> courseList;
	private View answerView;
	/**
	 * Time of the last accepted click, used by onClick to drop repeat taps.
	 */
	private long lastClickTime = 0L;
	// 百科模型切换类型，默认为"0"
	private String modelType = "0";
	/**
	 * Scratch reference shared by hideMarksBefore and setPageNav, overwritten on each lookup.
	 */
	private ImageView markBgView;
	private ImageView leftThumbnail;
	private ImageView rightThumbnail;
	private OnlineReadRecordView scheduleHelper;
	private HorizontalScrollView photoScrollView;
	/**
	 * Built at most once by checkCourseUnlock and dismissed by deleteTestRecords after a
	 * successful delete.
	 */
	private ResetCourseDialog confirmDialog;
	private View leftHelpView;

	/**
	 * The "guid" and "modleSize" keys must match the ones onCreate reads back.
	 */
	public static CurriculumScheduleReadFragment newInstance(String theGUID, int markerSize) {
		CurriculumScheduleReadFragment fragment = new CurriculumScheduleReadFragment();
		Bundle bundle = new Bundle();
		bundle.putString("guid", theGUID);
		bundle.putInt("modleSize", markerSize);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With no container nothing is inflated and no view is returned.
		if (container == null) {
			return null;
		}
		mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_online_content_layout, container, false);
		mRootView.setVisibility(View.INVISIBLE);
		super.onCreateView(inflater, container, savedInstanceState);
		return mRootView;
	}

	@Override
	@SuppressLint("InflateParams")
	public void initOnLineView() {
		// Inflated without a parent and attached to mRootView further down.
		View contentView = LayoutInflater.from(mContext).inflate(R.layout.fragment_curriculum_schedule_layout, null);
		leftThumbnail = (ImageView) contentView.findViewById(R.id.iv_thumbnail_left);
		leftThumbnail.setOnClickListener(this);
		rightThumbnail = (ImageView) contentView.findViewById(R.id.iv_thumbnail_right);
		rightThumbnail.setOnClickListener(this);
		leftHelpView = contentView.findViewById(R.id.iv_left_help);
		leftHelpView.setOnClickListener(this);
		contentView.findViewById(R.id.iv_back).setOnClickListener(this);
		photoScrollView = (HorizontalScrollView) contentView.findViewById(R.id.hsv_photos);
		mPhotosLL = (LinearLayout) contentView.findViewById(R.id.ll_photos);
		mRootView.addView(contentView);
		ScheduleLinearLayout scheduleLinearLayout = (ScheduleLinearLayout) contentView.findViewById(R.id.footer_view);
		// The footer layout gets a reference to this fragment.
		scheduleLinearLayout.setCurriculumScheduleReadFragment(this);
		scheduleHelper = new OnlineReadRecordView(mContext, mRootView, this);
		TextView textView = (TextView) contentView.findViewById(R.id.tv_book_name);
		// The title is set only when the book name is non-empty, so the layout's default text
		// stays otherwise.
		if (textView != null && (!TextUtils.isEmpty(mContext.getBookName()))) {
			textView.setText(mContext.getBookName());
		}
		answerView = contentView.findViewById(R.id.iv_answer);
		answerView.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		// 为防止多次点击
		if (Math.abs(System.currentTimeMillis() - lastClickTime) < 1000) {
			return;
		}
		lastClickTime = System.currentTimeMillis();
		// The base handler runs for every accepted click before the local switch.
		super.onClick(v);
		switch (v.getId()) {
			case R.id.iv_thumbnail_left:
			case R.id.iv_thumbnail_right:
				toggleNavigation();
				break;
			case R.id.iv_answer:
				openAnswer();
				break;
			case R.id.iv_back:
				// Any recording in progress is stopped before the activity finishes.
				stopRecordVideo();
				mContext.finish();
				break;
			case R.id.iv_left_help:
				leftHelpView.setVisibility(View.GONE);
				break;
			default:
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setIOnLineListener(this);
		Bundle bundle = getArguments();
		String guid = bundle.getString("guid");
		int markSize = bundle.getInt("modleSize");
		// Replaces the default "0"; restoreProgress below and most methods branch on this value.
		modelType = BookResourceParser.getInstance().getEnvironment().getModelSwitching();
		// The number index file is built only for model types "0" and "1", from the curriculum
		// path of the passed GUID and the marker count.
		if (modelType.equals("1") || modelType.equals("0")) {
			// 生成数字索引文件
			BookJsonBuilder.getInstance().createNumberIndexFile(AppUtils.getInstance().getCurriculumPath(guid), markSize);
		}
		// Must follow the modelType assignment, since restoreProgress branches on it.
		restoreProgress();
	}

	// 获取课本的翻页状态
	private void restoreProgress() {
		// -1 means no locked page.
		int theLockPageIndex = mContext.getLockedPageIndex();
		String theGUID = mContext.getGUID();
		int markSize = BookResourceParser.getInstance().getMarkers().size();
		if (modelType.equals("2")) {
			int currentIndex = UriParser.getInstance().getScanIndex(mContext, theGUID);
			// The prefix decrement changes theLockPageIndex before comparing. With lock page 5 and
			// scan index 3: 3 < 4, so scan index 4 is saved. With no lock and 10 markers, scan
			// index 9 wraps to 0.
			if (theLockPageIndex == -1 || currentIndex < --theLockPageIndex) {
				Curriculum curriculum = new Curriculum();
				curriculum.setScanIndex((currentIndex + 1) % markSize);
				UriParser.getInstance().saveCurriculum(mContext, theGUID, curriculum);
			}
		} else if (modelType.equals("3")) {
			courseList = BookResourceParser.getInstance().getCardCourses();
			// Model type "3" loads the card courses and stores the current marker count with the
			// saved progress.
			UriParser.getInstance().syncMarkerSize(mContext, theGUID, markSize);
		}
		// Read after any save above, so an advanced index is picked up.
		mCurrentImageIndex = UriParser.getInstance().getScanIndex(mContext, theGUID);
	}

	private void deleteTestRecords() {
		// With no connected network the request is skipped silently and the reset dialog stays
		// open.
		if (DataServiceFacade.getInstance().findConnectedNetwork(mContext) == null) {
			return;
		}
		MxrJsonRequest deleteReocrdRequest = new MxrJsonRequest(Request.Method.POST,
				URLS.KNOWLEDGE_TEST_DELETE_RECORD, null, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						if (ResponseChecker.isErrorResponse(response)) {
							return;
						}
						// Body is decoded and parsed as a deleted-record count; only a count above
						// zero clears the stored current course, relocks each unlocked course,
						// closes the dialog and finishes. A non-numeric body is only logged.
						String result = response.optString("Body");
						result = ResponseDecoder.decode(result);
						try {
							int count = Integer.parseInt(result);
							if (count > 0) {
								String theGUID = mContext.getGUID();
								UnlockTestPrefs.putValue(mContext, theGUID, "");
								if (courseList != null && courseList.size() > 0) {
									for (CardCourse course : courseList) {
										if (UnlockTestPrefs.isUnlocked(mContext, theGUID, course.getCardName())) {
											UnlockTestPrefs.setLocked(mContext, theGUID, course.getCardName());
										}
									}
								}
								confirmDialog.dismiss();
								mContext.finish();
							}
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						LogUtil.logVolleyError(error, URLS.KNOWLEDGE_TEST_DELETE_RECORD);
						// Failures are logged with the URL and passed to the shared network error
						// handler; the dialog stays open.
						MxrJsonRequest.handleNetworkError(mContext, error);
					}
				}) {
			@Override
			public byte[] getBody() {
				// Posts the logged-in user id as a string together with the book GUID.
				HashMap<String, Object> params = new HashMap<String, Object>();
				DatabaseHelper mDatabaseHelper = DatabaseHelper.getInstance(mContext);
				params.put("userId", String.valueOf(mDatabaseHelper.getLoginUserId()));
				params.put("bookGuid", mContext.getBookGuid());
				return encodeBody(params);
			}
		};
		RequestQueueManager.getInstance().addRequest(deleteReocrdRequest);
	}

	@Override
	public void setARHeadView() {
		// Toggles the AR header between VISIBLE and GONE; an INVISIBLE header is left as it is.
		if (null == mARHeadView) {
			return;
		}
		switch (mARHeadView.getVisibility()) {
			case View.VISIBLE:
				setARHeadViewVisible(false, true);
				break;
			case View.GONE:
				setARHeadViewVisible(true, true);
				break;
			default:
				return;
		}
	}

	@Override
	public void loadImages() {
		super.loadImages();
		// In model type "2", marks are hidden on every photo when no page is locked, otherwise
		// only before the saved scan index, e.g. index 3 hides marks on thumbnails 0 to 2.
		if (modelType.equals("2")) {
			int markSize;
			if (mContext.getLockedPageIndex() == -1) {
				markSize = mPhotos.size();
			} else {
				markSize = UriParser.getInstance().getScanIndex(mContext, mContext.getGUID());
			}
			hideMarksBefore(markSize);
		}
	}

	private void openAnswer() {
		if (courseList != null && courseList.size() > 0) {
			// The current thumbnail index picks the course, so thumbnails and courses must share
			// positions.
			CardCourse course = courseList.get(mCurrentImageIndex);
			openTestTip(course);
		}
	}

	private void openTestTip(CardCourse course) {
		Intent intent = new Intent(mContext, TestTipActivity.class);
		// The parent chapter ID is sent under both "pertain_chapterID" and "parentChapterID".
		intent.putExtra("unlockScore", course.getLockScore());
		intent.putExtra("testCount", course.getTestPaperCount());
		intent.putExtra("chapterID", course.getChapterID());
		intent.putExtra("pertain_chapterID", course.getParentChapterID());
		intent.putExtra("bookGuid", mContext.getBookGuid());
		intent.putExtra("courseID", course.getCardName());
		intent.putExtra("parentChapterID", course.getParentChapterID());
		// Request code 1 is the one onActivityResult handles.
		startActivityForResult(intent, 1);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (resultCode) {
			case Activity.RESULT_OK:
				switch (requestCode) {
					case 1:
						// Acts only on RESULT_OK for request 1 when the result reports a first
						// unlock.
						if (data != null && data.getBooleanExtra("firstUnlock", false)) {

							// On the last course a share dialog is shown instead of advancing.
							if (mCurrentImageIndex == courseList.size() - 1) {
								CanBabyShareDialog shareDialog = new CanBabyShareDialog();
								shareDialog.setActivity(mContext);
								shareDialog.show(mContext.getFragmentManager(), "canBabyShareDialog");
							} else {
								mContext.MsgBaiKeBookModelMarkerChanged(mCurrentImageIndex + 1);
								setPageNavByMarkerIndex(mCurrentImageIndex + 1);
								Curriculum curriculum = UriParser.getInstance().getCurriculum(mContext, mContext.getGUID());
								// Saved after the navigation call, so the stored scan index is
								// whatever mCurrentImageIndex holds then.
								curriculum.setScanIndex(mCurrentImageIndex);
								UriParser.getInstance().saveCurriculum(mContext, mContext.getGUID(), curriculum);
								// Offset is per-item width times index, e.g. 200 px wide items at
								// index 3 scroll to 600.
								photoScrollView.scrollTo(mPhotosHSVPerWidth * mCurrentImageIndex, 0);
							}
						}
						break;
					default:
						break;
				}
				break;
			default:
				break;
		}

	}

	@Override
	public void setOnLineViewEnable(boolean isEnabled) {
	}

	/**
	 * 课程列表中当前课程的位置，找不到时返回-1
	 */
	private int findCurrentCourseIndex() {
		// Linear scan by card name; with duplicate names the first match wins.
		String current_course = UnlockTestPrefs.getValue(mContext, mContext.getBookGuid());
		for (int i = 0; i < courseList.size(); i++) {
			CardCourse temp = courseList.get(i);
			if (current_course.equals(temp.getCardName())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * for baike model mode 3 检查扫描进度，超出已解锁课程时弹出重置对话框
	 */
	public void checkCourseUnlock() {
		// Only model type "3" has course unlocking; other types do nothing here.
		if (modelType.equals("3")) {
			Curriculum curriculum = UriParser.getInstance().getCurriculum(mContext, mContext.getGUID());
			int scanIndex = curriculum.getScanIndex();
			int currentIndex = findCurrentCourseIndex();
			// Progress is marked not alive when there are at least two courses, it is alive and
			// unfinished, and the scan is more than one past the current course. With current
			// course 1, scan index 3 trips this (3 > 2) while 2 does not; with no current course
			// (-1), any scan index above 0 does.
			if (courseList != null && courseList.size() > 1 && curriculum.isAlive()
					&& !UriParser.getInstance().isFinished(curriculum) && scanIndex > currentIndex + 1) {
				curriculum.setIsAlive(false);
			}
			if (curriculum.isAlive()) {
				mContext.MsgBaiKeBookModelMarkerChanged(scanIndex);
				// Marks are hidden through the scan index, or through the current course when it
				// is the last. With 5 courses and current course 4, thumbnails 0 to 4 lose their
				// marks.
				hideMarksBefore(((currentIndex == courseList.size() - 1) ? currentIndex : scanIndex) + 1);
			} else {
				// The dialog is built and shown only the first time this branch runs.
				if (confirmDialog == null) {
					confirmDialog = new ResetCourseDialog(mContext);
					confirmDialog.setOnConfirmListener(new ResetCourseDialog.OnConfirmListener() {
						@Override
						public void onConfirm() {
							// A fresh Curriculum replaces saved progress before any server call.
							UriParser.getInstance().saveCurriculum(mContext, mContext.getGUID(), new Curriculum());
							// Server records are deleted only when a current course exists;
							// otherwise the screen closes at once.
							if (currentIndex != -1) {
								deleteTestRecords();
							} else {
								confirmDialog.dismiss();
								mContext.finish();
							}
						}
					});
					confirmDialog.show();
				}
			}
		}
	}

	public void toggleNavigation() {
		// Passes the current flag, then flips it, so successive calls alternate the footer.
		setScheduleHelperVisible(mFlag);
		mFlag = !mFlag;
	}

	/**
	 * @param markerIndex
	 *            隐藏此位置之前所有缩略图的标记
	 */
	public void hideMarksBefore(int markerIndex) {
		ViewGroup itemContainer;
		// Covers thumbnails 0 to markerIndex - 1; ViewGroup.getChildAt returns null past the last
		// child, so a larger markerIndex is skipped by the null check.
		for (int i = 0; i < markerIndex; i++) {
			itemContainer = (ViewGroup) mPhotosLL.getChildAt(i);
			if (itemContainer != null && itemContainer.getChildCount() > 0) {
				markBgView = (ImageView) itemContainer.findViewById(R.id.iv_mark_bg);
				if (markBgView.getVisibility() == View.VISIBLE) {
					markBgView.setVisibility(View.GONE);
				}
			}
		}
	}

	public void hideHelper() {
		setScheduleHelperVisible(false);
	}

	private void setScheduleHelperVisible(boolean isVisible) {
		if (scheduleHelper != null) {
			scheduleHelper.animateFooter(isVisible);
		}
	}

	public void showLeftHelp() {
		leftHelpView.setVisibility(View.VISIBLE);
	}

	public void showAnswerView() {
		if (answerView != null && !answerView.isShown()) {
			answerView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void startNavgationTimer() {
		// Any running navigation timer is stopped first, so at most one is pending.
		super.stopTimer();
		mNavTimer = new Timer();
		// The scheduled task does nothing when it fires after 4000 ms.
		mNavTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				// 什么也不做
			}
		}, 4000);
	}

	@Override
	public void stopOnLineTimer() {

	}

	@Override
	public void setPageNav(int moveToIndex, ArrayList<Integer> currentPageIndex) {
		super.setPageNav(moveToIndex, currentPageIndex);
		if (mPhotosLL == null) {
			return;
		}
		int childCount = mPhotosLL.getChildCount();
		// Indices past the last thumbnail leave selection and mCurrentImageIndex unchanged.
		if (moveToIndex >= childCount) {
			return;
		}
		mCurrentImageIndex = moveToIndex;
		CustomBitmap mark = mContext.getPhotos().get(this.mCurrentImageIndex);
		// The answer button shows only in model type "3" when this thumbnail is the current
		// course.
		if (modelType.equals("3") && findCurrentCourseIndex() == this.mCurrentImageIndex) {
			answerView.setVisibility(View.VISIBLE);
		} else {
			answerView.setVisibility(View.GONE);
		}
		ViewGroup itemContainer = (ViewGroup) mPhotosLL.getChildAt(this.mCurrentImageIndex);
		// The previously selected item loses its pressed background and frame before the new one
		// is highlighted.
		if (mCurrentPhotoView != null) {
			mCurrentPhotoView.setBackgroundResource(R.drawable.current_book_text_bg);
			((ViewGroup) mCurrentPhotoView.getParent()).findViewById(R.id.iv_line_frame).setVisibility(View.GONE);
		}
		if (itemContainer != null && itemContainer.getChildCount() > 0) {
			mCurrentPhotoView = (TextView) itemContainer.findViewById(R.id.tv_photo_selected);
			mCurrentPhotoView.setBackgroundResource(R.drawable.current_book_text_bg_pressed);
			itemContainer.findViewById(R.id.iv_line_frame).setVisibility(View.VISIBLE);
			this.photoScrollView.scrollTo(mPhotosHSVPerWidth * this.mCurrentImageIndex, 0);
			markBgView = (ImageView) itemContainer.findViewById(R.id.iv_mark_bg);
			// The mark is cleared only while visible, so the steps below run on the first visit to
			// a marked page.
			if (markBgView.getVisibility() == View.VISIBLE) {
				markBgView.setVisibility(View.GONE);
				// Outside model type "3", today's date (yyyy-MM-dd) is written for the page index,
				// which is parsed from a string, and its custom marker is removed.
				if (!modelType.equals("3")) {
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
					String date = simpleDateFormat.format(new Date());
					BookJsonBuilder.getInstance().setPageUrl(
							AppUtils.getInstance().getBookJsonPath(mContext.getGUID()), Integer.parseInt(mark.getPageIndex()), date);
					BookJsonBuilder.getInstance().removeCustomMarker(mContext.getGUID(), Integer.parseInt(mark.getPageIndex()));
				}
			}
		}
	}

	public void showCollectToast() {
		// The toast appears only in model type "3" with at least two courses.
		if (modelType.equals("3") && courseList != null && courseList.size() > 1) {
			Toast.makeText(mContext, mContext.getString(R.string.collect_knowledge_text), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void setImageIndex4Inactive() {
		// Returns selection and scroll to the first thumbnail.
		mCurrentImageIndex = 0;
		photoScrollView.scrollTo(0, 0);
		setPageNavByMarkerIndex(mCurrentImageIndex);
	}

	@Override
	public void setOnLineTrackState(boolean isTracking) {

	}

	@Override
	public void stopRecordVideo() {
		// stopRecord is called only while a recording is active.
		if (scheduleHelper != null && scheduleHelper.isRecordingActive()) {
			scheduleHelper.stopRecord(false);
		}
	}

	@Override
	public void onDestroyView() {
		if (scheduleHelper != null) {
			// The helper's countdown is cancelled before the base view teardown.
			scheduleHelper.cancelCountDown();
		}
		super.onDestroyView();
	}

}
