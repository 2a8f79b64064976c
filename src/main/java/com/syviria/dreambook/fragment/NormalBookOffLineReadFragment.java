/*
 * Runs the reader for a downloaded book, where each book page can be followed by photo pages the
 * user added, grouped per page in a CustomMarker. Page turns go through flipToNext and
 * flipToPrevious. These either step inside currentMarker2's added pages or move pageIndex to a
 * neighbouring book page through hideRubbish or openSuggestion, then redraw through
 * animateEditToggle inside a slide animation. Continuous reading walks buttonEntries in
 * onPageShown and turns the page when the entries run out. The fragment also gates pages behind
 * locked courses, starts tests and login with request codes 3 and 4, shows marker download
 * progress, and sends page-delete requests whose ids are stored on the saved book.
 */
package com.syviria.dreambook.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.collection.CollectionManager;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.BaseARActivity;
import com.syviria.dreambook.activity.FlashCardsActivity;
import com.syviria.dreambook.activity.LoginNewActivity;
import com.syviria.dreambook.activity.TestTipActivity;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.BaseEvent;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.CardCourse;
import com.syviria.dreambook.model.CustomBitmap;
import com.syviria.dreambook.model.CustomMarker;
import com.syviria.dreambook.model.CustomMarkers;
import com.syviria.dreambook.model.Marker;
import com.syviria.dreambook.model.Page;
import com.syviria.dreambook.model.PageMarker;
import com.syviria.dreambook.model.User;
import com.syviria.dreambook.util.AnalyticsTracker;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.BookInfoStore;
import com.syviria.dreambook.util.BookJsonBuilder;
import com.syviria.dreambook.util.BookResourceParser;
import com.syviria.dreambook.util.DialogHelper;
import com.syviria.dreambook.util.FileUtils;
import com.syviria.dreambook.util.ReadingLogUtil;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.book.UnlockTestPrefs;
import com.syviria.dreambook.util.network.DataServiceFacade;
import com.syviria.dreambook.util.network.MxrJsonRequest;
import com.syviria.dreambook.util.network.ResponseChecker;
import com.syviria.dreambook.util.request.DownloadCoordinator;
import com.syviria.dreambook.view.widget.CatalogPopupWindow;
import com.syviria.dreambook.view.widget.FaceRecordView;
import com.syviria.dreambook.view.widget.MattingView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import org.json.JSONObject;

/**
 * Acts as the DownloadCoordinator progress listener, registered in bindViews and cleared in
 * onDestroyView, and as the catalog popup's card listener.
 */
public class NormalBookOffLineReadFragment extends OffLineReadFragment implements OnClickListener, DownloadCoordinator.ProgressListener, CatalogPopupWindow.OnCardSelectedListener {

	protected ImageView continueReadButton;
	protected ImageView continueReadSecondButton;
	protected View defaultLayout = null;
	protected View customLayout = null;
	/**
	 * Filled from BookResourceParser in bindViews; list positions give course order, which
	 * showCurrentMarker and onActivityResult rely on when looking at neighbouring courses.
	 */
	ArrayList<CardCourse> cardCourses;
	// 播放状态标志位
	private static enum PlayState {
		/**
		 * Records which layer's button continuous reading last triggered, so hiding that layer
		 * stops reading and hiding the other layer does not.
		 */
		DEFAULT, UGC, STOP
	}

	private View defaultButton = null;
	private TextView defaultText = null; // 文字下方的文字
	private View customButton = null;
	private TextView customText = null;

	private CatalogPopupWindow chapterPopup;
	private ScanUnlockReceiver unlockReceiver; // 扫码解锁接收器

	protected View mainContentView = null;
	private MaterialProgressBar loadProgressBar;
	private ImageView readThroughView;
	/**
	 * Highest percent seen for each download path, so onProgress never moves the bar backwards for
	 * a path.
	 */
	private ArrayMap<String, Float> downloadProgressMap = new ArrayMap<>();

	private LinearLayout pageNumberContainer; // 页码容器
	private View emergencyDeleteView; // 紧急删除入口

	/**
	 * Time of the last accepted click; onClick drops clicks that come within 800 ms of it.
	 */
	private long lastClickTime2;

	private ImageView readUgcView;

	/**
	 * Resets to zero before showing, so a new download does not start from the previous one's
	 * value.
	 */
	private void showLoadProgress() {
		if (loadProgressBar == null) {
			return;
		}

		loadProgressBar.setProgress(0);

		loadProgressBar.setVisibility(View.VISIBLE);
	}

	private void hideLoadProgress() {
		if (loadProgressBar == null) {
			return;
		}

		loadProgressBar.setVisibility(View.GONE);
	}

	/**
	 * onCreateView calls this after super.onCreateView, and it uses superclass fields such as
	 * titleArrow, bookNameText, ugcBackground and contentSize.
	 */
	protected void bindViews(View view) {

		defaultButton = view.findViewById(R.id.iv_default);
		customButton = view.findViewById(R.id.iv_custom);

		readUgcView = (ImageView) view.findViewById(R.id.iv_read_ugc);
		readUgcView.setVisibility(View.VISIBLE);
		readUgcView.setOnClickListener(this);

		defaultText = (TextView) view.findViewById(R.id.tv_default);
		customText = (TextView) view.findViewById(R.id.tv_custom);

		defaultLayout = view.findViewById(R.id.ll_default);
		customLayout = view.findViewById(R.id.ll_custom);

		View backBtn = view.findViewById(R.id.iv_back);
		backBtn.setOnClickListener(this);

		ugcBackground = view.findViewById(R.id.iv_explore);
		ugcBackground.setOnClickListener(this);
		pageNumberContainer = (LinearLayout) view.findViewById(R.id.ll_number_container);

		defaultLayout.setOnClickListener(this);
		customLayout.setOnClickListener(this);

		faceRecordParent = (FrameLayout) view.findViewById(R.id.fl_face_record_parent);
		faceRecordView = new FaceRecordView(activity, faceRecordParent, contentSize);
		cardAnswerParent = view.findViewById(R.id.fl_card_answer_parent);
		emergencyDeleteView = view.findViewById(R.id.iv_emergency_delete);
		emergencyDeleteView.setOnClickListener(this);
		lockPageView = view.findViewById(R.id.iv_lock_page);
		cardCourses = BookResourceParser.getInstance().getCardCourses();

		// The catalog popup exists only for normal books with more than two courses, for example
		// three. Otherwise chapterPopup stays null and the title clicks in onClick do nothing.
		if (cardCourses.size() > 2 && activity.isNormalBook()) {// 根据页码选择跳转页面
			chapterPopup = new CatalogPopupWindow(activity);
			chapterPopup.setListener(this);
			// When the popup closes, the arrow goes back to the down icon, using the green variant
			// when isOrientation is true.
			chapterPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

				@Override
				public void onDismiss() {
					if (activity.isOrientation()) {
						titleArrow.setImageResource(R.drawable.arrow_green_down);
					} else {
						titleArrow.setImageResource(R.drawable.arrow_down);
					}
				}
			});

			titleArrow.setVisibility(View.VISIBLE);
			bookNameText.setOnClickListener(this);
			titleArrow.setOnClickListener(this);
			bookNameText.setText(R.string.mulu);

		}
		continueReadButton = (ImageView) view.findViewById(R.id.iv_continue_read);
		continueReadSecondButton = (ImageView) view.findViewById(R.id.iv_continue_read_1);

		readThroughView = (ImageView) view.findViewById(R.id.iv_read_through);

		loadProgressBar = (MaterialProgressBar) view.findViewById(R.id.load_progress);
		
		// Continue-read buttons get a click listener only when the book has audio. Card fragments
		// show the first button; other fragments wire only the second.
		boolean audio = BookResourceParser.getInstance().hasAudio();
		if (this instanceof CardOffLineReadFragment) {
			if (audio) {
				continueReadButton.setOnClickListener(this);
				continueReadButton.setVisibility(View.VISIBLE);
			}
		} else {
			if (audio) {
				continueReadSecondButton.setOnClickListener(this);
			}
		}
		// DIY books hide the read-through, explore and second continue-read controls.
		if (!activity.isDiyBook()) {
			ugcBackground.setVisibility(View.VISIBLE);
		} else {
			readThroughView.setVisibility(View.GONE);
			ugcBackground.setVisibility(View.GONE);
			continueReadSecondButton.setVisibility(View.GONE);
		}
		practiceButton = view.findViewById(R.id.btn_practice);
		practiceButton.setOnClickListener(this);

		// onProgress receives download updates from this point until onDestroyView passes null.
		DownloadCoordinator.getInstance().setProgressListener(this);
	}

	@Override
	public void setFaceLayoutParams(FrameLayout.LayoutParams params) {
		if (faceRecordParent != null) {
			faceRecordParent.setLayoutParams(params);
		}
		if (cardAnswerParent != null) {
			cardAnswerParent.setLayoutParams(params);
		}
	}

	/**
	 * Jumps to an added page picked from the thumbnail strip. position.pageIndex is the book page
	 * and position.markerIndex is the chosen entry within its custom marker.
	 */
	@Override
	protected void onSubPageSelected(final PagePosition position) {
		if (position == null) {
			return;
		}

		int curPageAddNum = 0;
		// A different book page: find its position in bitmaps, make that the current page, and
		// load its marker before selecting the entry.
		if (currentMarker2 == null || currentMarker2.getPageIndex() != position.pageIndex) {
			int index = 0;
			int i = 0;
			// Linear search for the first bitmap whose page index string matches; index stays 0
			// when nothing matches.
			for (CustomBitmap bitmap : bitmaps) {
				if (bitmap.getPageIndex().equals(String.valueOf(position.pageIndex))) {
					index = i;
					break;
				}
				i++;
			}
			pageIndex = index;
			onPageChanged(pageIndex);
			// The new page has no added pages, so only pageIndex and currentMarker2 change here.
			if (currentMarker2 == null)
				return;
			// getRealTotalAddedNum turns the strip's marker index into the added-page index inside
			// this marker.
			curPageAddNum = currentMarker2.getRealTotalAddedNum(position.markerIndex);
			currentMarker2.setCurrentAddPageIndex(curPageAddNum);
			activity.resetState();
			activity.stopContinueReadIfNeeded();
			// Animations are removed so a jump from the strip switches content at once.
			contentSwitcher.setInAnimation(null);
			contentSwitcher.setOutAnimation(null);
			if (animateEditToggle())
				nextButtonPosition();
			return;
		} else {
			curPageAddNum = currentMarker2.getRealTotalAddedNum(position.markerIndex);
			// Same book page and same added page already shown: nothing to redraw.
			if (currentMarker2.getCurrentAddPageIndex() == curPageAddNum) {
				return;
			}
		}
		currentMarker2.setCurrentAddPageIndex(curPageAddNum);
		activity.resetState();
		activity.stopContinueReadIfNeeded();
		contentSwitcher.setInAnimation(null);
		contentSwitcher.setOutAnimation(null);
		// Index 0 is the book page itself. It is drawn through showCurrentMarker, which can refuse
		// (for example when a locked course opens the test dialog), and then showCurrentPage is
		// skipped.
		if (curPageAddNum == 0) {
			if (showCurrentMarker()) {
				showCurrentPage();
			}
		} else {
			if (animateEditToggle())
				nextButtonPosition();
		}
	}

	/**
	 * Goes to the first page listed for the chosen course and scrolls the strip to it. The popup
	 * is dismissed even when the course lists no pages.
	 */
	@Override
	public void onCardSelected(CardCourse course) {
		List<Integer> pageIndexs = course.getPageIndexs();
		if (pageIndexs != null && pageIndexs.size() > 0) {
			goToPage(indexOfPage(pageIndexs.get(0)));
			photoScroll.scrollTo(pageWidth * pageIndex, 0);
		}
		chapterPopup.dismiss();
	}

	@Override
	protected void updateReadThrough(Marker marker) {
		super.updateReadThrough(marker);
		if (chapterPopup != null) {
			if (marker != null && marker.getPage() != null) {

				chapterPopup.selectCourse(marker.getPage().getCourseID());
			}
		}
	}

	/**
	 * Custom marker of the current book page, or null when that page has no added pages.
	 * onPageChanged sets it, addCustomPage creates it, and onFlipEnd clears it.
	 */
	private CustomMarker currentMarker2 = null;

	@Override
	public void addCustomPage(String path) {

		if (TextUtils.isEmpty(path)) {
			return;
		}
		View animView;
		int markerIndex = currentMarkerPageIndex();

		// First photo for this book page: create its marker and add it to customMarkers.
		// countCustomPages reads that list in order and stops at the first marker at or after the
		// current page.
		if (currentMarker2 == null) {
			currentMarker2 = new CustomMarker();
			currentMarker2.setPageIndex(markerIndex);
			if (customMarkers == null) {
				customMarkers = new CustomMarkers();
			}
			currentMarker2.setUGCJsonFolder(buttonStore.getUgcFolder());
			customMarkers.addCustomMarkerByOrder(currentMarker2);
		}

		// The custom marker file is created before saveCustomMarker writes to it.
		BookJsonBuilder.getInstance().createCustomMarkerFile(bookDir);

		PageMarker pageMarker = new PageMarker();
		pageMarker.setURL(path);
		// Numbers are one past the current total; a marker with 2 added pages gives the new page
		// number 3.
		pageMarker.setNum(currentMarker2.getTotalAddedNum() + 1);
		currentMarker2.addPageMarker(pageMarker, true);

		BookJsonBuilder.getInstance().saveCustomMarker(bookDir, currentMarker2);

		// Moves to the new page, which is the last one, so animateEditToggle below displays it.
		currentMarker2.setCurrentAddPageIndex(currentMarker2.getCurTotalNum());

		// If the thumbnail cannot be loaded, no strip view is added, but the page marker is
		// already saved.
		Bitmap photo = AppUtils.getInstance().loadSmallBitmap(path);

		if (photo != null) {
			int pageIndex = currentMarker2.getPageIndex();
			// The key has the form pageIndex-num, the same form onRefresh passes to
			// getVideoDurationMs when it removes the thumbnail.
			CustomBitmap customBitmap = new CustomBitmap(this.pageIndex, pageIndex + "-" + pageMarker.getNum(), photo);

			if (this instanceof CardOffLineReadFragment) {
				// Card fragments number pages from firstPageIndex. With firstPageIndex 5, page 7
				// and num 2, the card key is 7-(5-1) = 3, giving "3-2".
				if (pageIndex >= firstPageIndex) {
					customBitmap.setCardPageIndex((pageIndex - (firstPageIndex - 1)) + "-" + pageMarker.getNum());
				}

			}

			animView = createPhotoView(customBitmap);
			if (animView != null) {
				int index = currentIndex();

				photoContainer.addView(animView, index);

				if (activity.isDiyBook()) {
					updatePhotoSelection();
				}

				// Near the end of the strip (for example index 8 with 10 children), it scrolls
				// fully right after layout via post. Otherwise it scrolls straight to index *
				// pageWidth.
				if ((index + 2) >= photoContainer.getChildCount()) {
					photoContainer.post(new Runnable() {

						@Override
						public void run() {
							photoScroll.fullScroll(View.FOCUS_RIGHT);
						}
					});

				} else {
					photoScroll.scrollTo(pageWidth * index, 0);
				}
			}
		}

		// Clears running page animations before animateEditToggle draws the new page and
		// re-registers its buttons.
		clearPageAnimations();

		if (animateEditToggle()) {
			nextButtonPosition();
		}

	}

	@Override
	public void onProgress(String path, float percent, boolean readComplete) {

		if (TextUtils.isEmpty(path)) {
			return;
		}
		if ("readThrough.zip".equals(path) && readComplete) {
			readThroughView.setEnabled(true);

			return;
		}

		String baseName = FileUtils.getBaseName(path);

		// The folder name is compared without the .zip suffix, so "p3.zip" matches a marker folder
		// "p3".
		if (baseName.endsWith(".zip")) {

			baseName = baseName.substring(0, baseName.length() - ".zip".length());
		}

		if (currentMarker == null)
			return;

		if (!currentMarker.getFolderName().equals(baseName))
			return;
		Float progress = downloadProgressMap.get(path);

		// A lower report than the stored one keeps the bar at the stored value: stored 60,
		// incoming 40 shows 60. This check comes before the completion check, so a completion
		// report below the stored value only sets the bar.
		if (progress != null && progress > percent) {
			loadProgressBar.setProgress(progress.intValue());
		} else if (readComplete) {
			hideLoadProgress();
			showCurrentPage();
		} else {
			downloadProgressMap.put(path, percent);
			loadProgressBar.setProgress((int) percent);
		}
	}

	@SuppressLint("InflateParams")
	@Override
	public void addCustomButton(String path, final int pageIndex) {
		super.addCustomButton(path, pageIndex);
		showCustomParent = true;
		if (customLayout.getAlpha() == 0.3f) {
			setEditTipVisible(true);
		}
		if (readUgcView.getAlpha() == 0.3f) {
			setEditTipVisible(true);
		}

	}

	private FrameLayout faceRecordParent = null;
	private FaceRecordView faceRecordView = null;

	@Override
	public void updateFaceRecord(float x, float y, String videoPath) {
		if (faceRecordView != null) {
			faceRecordParent.setVisibility(View.VISIBLE);
			faceRecordView.showAt(x, y);
			faceRecordView.playVideo(videoPath);
		}
	}

	@Override
	public void setFaceRecordVisible(boolean visible) {
		if (faceRecordView != null) {
			// Passes the flag through to hideFaceRecord unchanged.
			faceRecordView.hideFaceRecord(visible);
		}
	}

	protected View cardAnswerParent = null;
	private View lockPageView;// 需要解锁显示的按钮
	private PlayState playState = NormalBookOffLineReadFragment.PlayState.STOP;

	/**
	 * 向前翻页
	 **/
	@Override
	public void flipToPrevious() {
		if (currentMarker2 != null) {
			if (currentMarker2.isScrollLeftMargin()) {
				if (!openSuggestion()) {
					return;
				}
				showCommentDialog();
			} else {
				currentMarker2.decCurrentAddPageIndex();
			}
		} else {
			if (!openSuggestion()) {
				return;
			}
			showCommentDialog();
		}
		// After openSuggestion, currentMarker2 is the previous page's marker positioned on its
		// last added page, or null.
		if (currentMarker2 == null) {
			super.flipToPrevious();
		} else {
			loadPages();
		}

	}

	@Override
	protected void onPageChanged(int pageIndex) {
		currentMarker2 = null;
		CustomMarker customMarker;
		if (customMarkers != null && customMarkers.size() > 0) {
			for (Iterator<CustomMarker> it = customMarkers.getCustomMarkers().iterator(); it.hasNext();) {
				customMarker = it.next();
				if (customMarker != null) {
					if (customMarker.getPageIndex() == getMarkerPageIndex(pageIndex)) {
						customMarker.setCurrentAddPageIndex(0);
						currentMarker2 = customMarker;
						currentMarker2.setUGCJsonFolder(buttonStore.getUgcFolder());
						break;
					}
				}
			}
		}

	}

	/**
	 * Draws the current position. An added page gets its photo, delete controls and strip
	 * highlight. A marker at its left edge goes to showCurrentMarker. With no marker it returns
	 * true. Callers treat true as permission to register the page's buttons or keep the flip
	 * animation.
	 */
	private boolean animateEditToggle() {

		String cardMarker = bitmaps.get(pageIndex).getCardPageIndex();

		// Keys with a dash are added pages such as "7-2" and are not recorded. A book page key
		// such as "7" is parsed to 7.
		if (!cardMarker.contains("-")) {

			// The collection record is closed only when the recorded page number changes, and
			// lastCollectedIndex then follows it.
			if (lastCollectedIndex != Integer.parseInt(cardMarker)) {
				CollectionManager.getInstance().endPageRecord(activity.getGUID());
				lastCollectedIndex = Integer.parseInt(cardMarker);
			}

		}

		if (this.currentMarker2 != null) {

			if (!currentMarker2.isScrollLeftMargin()) {
				showCommentDialog();
				// Returns false when the marker has no page at its current index or no strip view
				// exists for it.
				PageMarker pageMarker = currentMarker2.getPageMarkerByIndex();

				if (pageMarker == null)
					return false;
				clearButtonEntries();

				setNavigationVisible(true);

				updateEditState();

				ViewGroup pageView = this.currentPageGroup();

				if (pageView == null)
					return false;
				// Removes the previous strip highlight before marking the current thumbnail.
				if (selectedPageText != null) {
					selectedPageText.setBackgroundResource(R.color.book_percent_bg);
				}
				if (selectedPageGroup != null) {
					selectedPageGroup.setBackgroundResource(R.color.transparent);
				}

				if (pageView != null && pageView.getChildCount() > 0) {
					// Assumes each thumbnail view contains tv_photo_selected.
					selectedPageText = (TextView) pageView.findViewById(R.id.tv_photo_selected);
					selectedPageText.setBackgroundResource(R.color.blue_679AFF);
					selectedPageGroup = pageView;
					selectedPageGroup.setBackgroundResource(R.color.blue_679AFF);
				}

				onPageSwitched();

				// The photo URL is resolved with the book GUID, and the card subclass then filters
				// its markers for this page.
				showPageBitmap(pageMarker.getURL(activity.getGUID()), false);
				updateControlVisibility();
				if (this instanceof CardOffLineReadFragment) {
					((CardOffLineReadFragment) this).filterMarkers();
				}
				return true;
			} else {
				return showCurrentMarker();
			}

		}
		return true;
	}

	private View practiceButton;
	private CardCourse currentCourse;
	private CardCourse pendingCourse;

	/**
	 * Finds the first course whose page list contains the marker's page, and shows the practice
	 * button only when that course has test papers. currentCourse is reset first, so a page with
	 * no course hides the button. Nothing happens without a current marker.
	 */
	private void showCommentDialog() {

		if (currentMarker2 != null) {
			final int pageIndex = currentMarker2.getPageIndex();
			currentCourse = null;
			for (int i = 0; i < cardCourses.size(); i++) {
				CardCourse course = cardCourses.get(i);
				List<Integer> indexList = course.getPageIndexs();
				if (indexList.contains(pageIndex)) {
					currentCourse = course;
					break;
				}
			}

			if (currentCourse != null && currentCourse.getTestPaperCount() > 0) {
				practiceButton.setVisibility(View.VISIBLE);
			} else {
				practiceButton.setVisibility(View.GONE);
			}
		}
	}

	/***
	 * true 可以翻页
	 * 
	 * **/
	private boolean openSuggestion() {
		// Returns false on the first page. Otherwise it loads the previous page's marker.
		// pageIndex is decremented here only when that page has added pages, and its marker is
		// placed on the last added page so going back lands on the newest photo. Without a marker,
		// pageIndex is unchanged and super.flipToPrevious moves it.
		if (pageIndex == 0) {
			return false;
		}
		onPageChanged(pageIndex - 1);
		if (currentMarker2 != null) {
			pageIndex--;
			currentMarker2.setCurrentAddPageIndex(currentMarker2.getCurTotalNum());
		}
		return true;
	}

	/**
	 * Backward page change with right-push animations. At start, the animation plays the flip
	 * sound, sets flipping and clears page views. At end, it registers buttons for an added page
	 * or shows the book page, scrolls the strip to currentIndex and clears flipping.
	 */
	private void loadPages() {

		activity.resetState();
		Animation inAnimation = AnimationUtils.loadAnimation(activity, R.anim.push_right_in);
		Animation outAnimation = AnimationUtils.loadAnimation(activity, R.anim.push_right_out);
		contentSwitcher.setInAnimation(inAnimation);
		contentSwitcher.setOutAnimation(outAnimation);
		inAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

				activity.playAudio(R.raw.pageflip);
				flipping = true;
				clearPageViews();

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (currentMarker2 != null && !currentMarker2.isScrollLeftMargin()) {
					nextButtonPosition();
				} else {
					showCurrentPage();
				}
				photoScroll.scrollTo(pageWidth * currentIndex(), 0);
				flipping = false;
			}
		});

		// When animateEditToggle fails, the switcher's animations are dropped so the content
		// changes without the slide.
		if (!this.animateEditToggle()) {

			contentSwitcher.setInAnimation(null);
			contentSwitcher.setOutAnimation(null);
			contentSwitcher.clearAnimation();
		}

	}

	/**
	 * Hides the emergency delete button only when an event stored under "DE_EVENT_TRACKED+" plus
	 * the given id exists and has no actions. A missing event leaves it visible. The caller passes
	 * a marker id here.
	 */
	private void updateEmergencyDeleteVisibility(HashMap<String, BaseEvent> deleteEvents, String pressID) {
		BaseEvent baseEvent = deleteEvents.get("DE_EVENT_TRACKED+" + pressID);
		if (baseEvent != null && baseEvent.getInstanceGroup().getActions().size() == 0) {
			emergencyDeleteView.setVisibility(View.GONE);

		} else {
			emergencyDeleteView.setVisibility(View.VISIBLE);
		}
	}

	/***
	 * @return true可以翻页
	 * 
	 **/
	private boolean hideRubbish() {

		if (pageIndex == bitmaps.size() - 1) {
			activity.stopContinueReadIfNeeded();

			return false;
		} else {
			onPageChanged(pageIndex + 1);
			if (this.currentMarker2 != null) {
				pageIndex++;
			}
			return true;

		}
	}

	/**
	 * Forward page change with left-push animations. It works like loadPages, except that during
	 * continuous reading it waits 150 ms after the animation before clearing flipping and reading
	 * the next page.
	 */
	private void hideRubbishIfVisible() {

		activity.resetState();
		Animation inAnimation = AnimationUtils.loadAnimation(activity, R.anim.push_left_in);
		Animation outAnimation = AnimationUtils.loadAnimation(activity, R.anim.push_left_out);
		contentSwitcher.setInAnimation(inAnimation);
		contentSwitcher.setOutAnimation(outAnimation);

		inAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

				activity.playAudio(R.raw.pageflip);
				flipping = true;
				clearPageViews();

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {

				if (currentMarker2 != null && !currentMarker2.isScrollLeftMargin()) {
					nextButtonPosition();
				} else {
					showCurrentPage();
				}

				photoScroll.scrollTo(pageWidth * currentIndex(), 0);
				if (activity.isContinueReading()) {
					contentView.postDelayed(new Runnable() {

						@Override
						public void run() {

							flipping = false;

							activity.playNextPageContinueRead();
						}
					}, 150);
				} else {
					flipping = false;
				}
			}
		});

		if (!this.animateEditToggle()) {

			contentSwitcher.setInAnimation(null);
			contentSwitcher.setOutAnimation(null);
			contentSwitcher.clearAnimation();
		}
	}

	@Override
	public void flipToNext() {
		if (currentMarker2 == null) {
			if (!hideRubbish()) {
				showTestDialogIfNeeded();
				if (this instanceof CardOffLineReadFragment)
					AppUtils2.getInstance().showCustomToast(activity, activity.getString(R.string.is_scroll_right), 100);
				return;
			}
		} else {
			if (currentMarker2.isScrollRightMargin()) {
				if (!hideRubbish()) {
					showTestDialogIfNeeded();
					if (this instanceof CardOffLineReadFragment)
						AppUtils2.getInstance().showCustomToast(activity, activity.getString(R.string.is_scroll_right), 100);
					return;
				}
			} else {
				currentMarker2.incCurrentAddPageIndex();
			}
		}

		if (currentMarker2 == null) {
			super.flipToNext();
		} else {
			hideRubbishIfVisible();
		}

	}

	/**
	 * Always false here; when it returns true, showCurrentMarker skips the course lock check.
	 */
	public boolean isSpecialPage(int index) {
		return false;
	}

	@Override
	public void setCustomLayoutEnabled(boolean enabled) {
		if (enabled == true) {
			customLayout.setEnabled(true);
			customLayout.setAlpha(1.0f);
			readUgcView.setEnabled(true);
			readUgcView.setAlpha(1.0f);
		} else {
			customLayout.setEnabled(false);
			customLayout.setAlpha(0.3f);
			readUgcView.setEnabled(false);
			readUgcView.setAlpha(0.3f);
		}
	}

	@Override
	protected void setNavigationVisible(boolean visible) {
		boolean hide = false;
		if (this instanceof CardOffLineReadFragment) {
			switch (((FlashCardsActivity) activity).getCardType()) {
			case LISTEN:
			case LOOK:
			case COGNITION:
				hide = true;
				break;
			default:
				hide = false;
				break;
			}
		}
		if (deleteAddPage != null) {
			if (visible) {
				deleteAddPage.setVisibility(View.VISIBLE);
				if (!hide && defaultLayout != null) {
					defaultLayout.setVisibility(View.GONE);
				}
			} else {
				deleteAddPage.setVisibility(View.GONE);
				if (!hide && defaultLayout != null) {
					defaultLayout.setVisibility(View.VISIBLE);
				}
			}

		}
		if (deletePageButton != null) {
			if (visible) {

				deletePageButton.setVisibility(View.VISIBLE);

				addPageIcon.setVisibility(View.GONE);
			} else {

				deletePageButton.setVisibility(View.GONE);

				addPageIcon.setVisibility(View.VISIBLE);

			}
		}
	}

	/**
	 * Does nothing before bindViews. Turning on leaves edit mode, switches the button images, and
	 * restarts from the first button entry. Turning off pauses audio and resets the entry index.
	 */
	public void setContinueReading(boolean read) {
		if (continueReadButton == null)
			return;
		continueReading = read;
		if (read) {
			if (editType == MXRConstant.EDIT_TYPE.EDIT) {
				toggleEditMode();
			}
			continueReadButton.setBackgroundResource(R.drawable.select_btn_continue_reading);
			if (continueReadSecondButton != null)
				continueReadSecondButton.setBackgroundResource(R.drawable.select_btn_continue_reading);

			restartReading();

		} else {
			pauseReading();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (resultCode == Activity.RESULT_OK) {

			switch (requestCode) {
			case 3:

				if (data != null) {
					boolean firstUnlock = data.getBooleanExtra("firstUnlock", false);

					if (firstUnlock && currentCourse != null) {
						int curIndex = cardCourses.indexOf(currentCourse);
						// The unlocked course is the last one, so there is nothing to open.
						// Returning here also skips super.onActivityResult.
						if (curIndex == cardCourses.size() - 1) {
							return;
						}
						List<Integer> pageIndexs = cardCourses.get(curIndex + 1).getPageIndexs();
						if (pageIndexs != null && pageIndexs.size() > 0) {

							// Takes the smallest page index in the list: [12, 9, 10] gives 9.
							int pageIndex = pageIndexs.get(0);

							for (Integer index : pageIndexs) {
								if (index < pageIndex) {
									pageIndex = index;
								}
							}
							goToPage(indexOfPage(pageIndex));
							photoScroll.scrollTo(pageWidth * this.pageIndex, 0);
						}
					}
				}

				break;
			case 4:
				if (pendingCourse != null) {
					startTestActivity(pendingCourse);
				}
				break;
			default:
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		if (System.currentTimeMillis() - lastClickTime2 < 800) {
			return;
		}
		lastClickTime2 = System.currentTimeMillis();
		if (isNotControlView(v.getId())) {

			if (isLocked()) {
				onResumeHook();
			}
		}
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btn_practice:
			DatabaseHelper.getInstance(activity).getLoginUserId();
			if (AppUtils2.getInstance().isLoggedIn(activity)) {
				if (currentCourse != null) {
					startTestActivity(currentCourse);
				}
			} else {
				// Not logged in: the course is kept in pendingCourse so request code 4 can start
				// its test after login.
				pendingCourse = currentCourse;
				showLoginDialog();
			}

			break;
		case R.id.iv_explore:
			// 统计探索
			AnalyticsTracker.getInstance(activity).trackPressARScanButton();

			setFaceRecordVisible(false);
			activity.resetModelType();
			activity.responseExploreClick();
			break;
		case R.id.ll_default:

			toggleMessageDisplay();
			break;
		case R.id.iv_continue_read:
		case R.id.iv_continue_read_1:
			// Continue-read clicks are ignored while audio is playing.
			if (activity.isPlayingAudio())
				return;
			AnalyticsTracker.getInstance(activity).trackPressContinueRead();
			if (continueReading) {
				setContinueReading(false);
			} else {
				setContinueReading(true);
			}
			break;
		case R.id.iv_read_ugc:
		case R.id.ll_custom:
			onCustomParentShown();
			break;
		case R.id.iv_look:
			setFaceRecordVisible(false);
			activity.dismissCurrentDialog();
			activity.resetModelType();
			activity.responseExploreClick();
			break;
		case R.id.iv_emergency_delete:
			scheduleHideTimer();
			break;
		case R.id.tv_book_name:
		case R.id.title_arrow:
			if (chapterPopup != null) {
				if (chapterPopup.isShowing()) {
					chapterPopup.dismiss();
					if (activity.isOrientation()) {
						titleArrow.setImageResource(R.drawable.arrow_green_down);
					} else {
						titleArrow.setImageResource(R.drawable.arrow_down);
					}
				} else {
					chapterPopup.refresh();
					// The popup opens below the title at two thirds of the nav bar height; with a
					// 48 px bar the y offset is 32.
					chapterPopup.showAtLocation(bookNameText, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, (int) getResources().getDimension(R.dimen.nav_bar_bg_height) * 2 / 3);
					if (activity.isOrientation()) {
						titleArrow.setImageResource(R.drawable.arrow_green_up);
					} else {
						titleArrow.setImageResource(R.drawable.arrow_up);
					}
				}
			}
			break;
		case R.id.iv_back:
			// Card fragments close themselves through hideFragments; other fragments hide the face
			// record and hand back to the activity.
			if (this instanceof CardOffLineReadFragment) {
				activity.hideFragments(null);
			} else {
				setFaceRecordVisible(false);

				activity.responseBackClick();
			}

			break;
		default:
			break;
		}
	}

	// 点击继续读、显示切换和目录以外的控件时停止继续读
	private boolean isNotControlView(int id) {
		switch (id) {
		case R.id.iv_continue_read:
		case R.id.iv_continue_read_1:
		case R.id.iv_read_ugc:
		case R.id.ll_custom:
		case R.id.ll_default:
		case R.id.title_arrow:
		case R.id.tv_book_name:
			return false;
		default:
			return true;
		}
	}

	@Override
	public boolean isLocked() {
		return continueReading;
	}

	private boolean continueReading = false;
	/**
	 * Position in buttonEntries of the next entry continuous reading will play.
	 */
	private int playIndex = 0;

	@Override
	public void onResumeHook() {

		setContinueReading(false);
	}

	/**
	 * Starts continuous reading from the first button entry of the current page.
	 */
	private void restartReading() {
		playIndex = 0;
		onPageShown();
	}

	/**
	 * Does nothing before bindViews; otherwise it restores the idle button images, pauses audio
	 * and rewinds the entry index.
	 */
	private void pauseReading() {
		if (continueReadButton == null)
			return;
		playState = NormalBookOffLineReadFragment.PlayState.STOP;
		continueReadButton.setBackgroundResource(R.drawable.select_btn_continue_read);
		if (continueReadSecondButton != null)
			continueReadSecondButton.setBackgroundResource(R.drawable.select_btn_continue_read);
		activity.pauseAudio();
		playIndex = 0;
	}

	@Override
	public void onPageShown() {
		if (playIndex < 0) {
			return;
		}

		if (!continueReading) {
			return;
		}

		// Past the last entry, the index resets and the book flips forward. The forward animation
		// then calls playNextPageContinueRead while reading continues.
		if (buttonEntries == null || buttonEntries.size() <= playIndex) {
			playState = NormalBookOffLineReadFragment.PlayState.STOP;
			playIndex = 0;
			flipToNext();

			return;
		}

		ButtonEntry entry = buttonEntries.get(playIndex);
		// A null entry only advances the index; nothing plays and no recursion follows.
		if (entry == null) {
			playIndex++;
			return;
		}

		if (entry.button != null) {
			// The offline read count goes up for every entry with a button, including ones skipped
			// below because their layer is hidden.
			AppUtils.getInstance().incrementReadCount(activity, MXRConstant.READ_TYPE.OFFLINE);
			if (entry.button.isCustom()) {
				if (showCustomParent) {
					playState = NormalBookOffLineReadFragment.PlayState.UGC;
					activity.clickCustomButton3D(entry.button, entry.buttonView);
				} else {
					playState = NormalBookOffLineReadFragment.PlayState.STOP;
					playIndex++;
					onPageShown();
					return;
				}
			} else {
				if (showDefaultParent) {
					playState = NormalBookOffLineReadFragment.PlayState.DEFAULT;
					activity.clickDefaultButton3D(entry.button, entry.buttonView);
				} else {
					playState = NormalBookOffLineReadFragment.PlayState.STOP;
					playIndex++;
					onPageShown();
					return;
				}
			}
		}

		// The index advances after playback starts, and also for an entry without a button.
		playIndex++;
	}

	@Override
	public void onPageHidden() {
		playIndex++;

		onPageShown();
	}

	@Override
	public void onPageReset() {
		restartReading();
	}

	private void showMessage(final String key) {
		// Sends a DELETE for the given marker id of this book. On success the id is appended to
		// the comma-separated mDeleteMarkerIds (empty then "m1", then "m1,m2"), the default layer
		// is cleared, the list is saved on the book record, and cancelHideTimer refreshes the
		// delete button. Errors are ignored.
		MxrJsonRequest jsonRequest = new MxrJsonRequest(Request.Method.DELETE, URLS.BOOK_DELETE_PAGE_URL + activity.getGUID() + "/" + key,
				null, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						if (ResponseChecker.isError(response)) {
							return;
						}

						if (TextUtils.isEmpty(activity.mDeleteMarkerIds)) {
							activity.mDeleteMarkerIds = key;
						} else {
							activity.mDeleteMarkerIds = activity.mDeleteMarkerIds + "," + key;
						}

						defaultParent.removeAllViews();
						Book book = DatabaseHelper.getInstance(activity).getBookByGuid(activity.getGUID());
						book.setDeletedPageNos(activity.mDeleteMarkerIds);
						DatabaseHelper.getInstance(activity).saveBook(book);
						cancelHideTimer();

					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {

					}
				});
		RequestQueueManager.getInstance().add(jsonRequest);
	}

	@Override
	protected void onCustomParentShown() {
		if (showCustomParent) {
			if (isLocked() && playState == NormalBookOffLineReadFragment.PlayState.UGC) {
				onResumeHook();
			}
			showCustomParent = false;
			customParent.setVisibility(View.INVISIBLE);
			customButton.setBackgroundResource(R.drawable.select_btn_custom1);
			customText.setText(getString(R.string.display_message));
			activity.responseClick(true);
			updateContinueReadButtons(false);
			readUgcView.setImageResource(R.drawable.read_ugc_show);
		} else {
			showCustomParent = true;
			customParent.setVisibility(View.VISIBLE);
			customButton.setBackgroundResource(R.drawable.select_btn_custom2);
			customText.setText(getString(R.string.hide_message));
			updateContinueReadButtons(true);
			readUgcView.setImageResource(R.drawable.read_ugc_hide);
		}
	}

	@Override
	protected void setEditTipVisible(boolean active) {
		if (active == true) {
			customLayout.setEnabled(true);
			customLayout.setAlpha(1.0f);
			readUgcView.setEnabled(true);
			readUgcView.setAlpha(1.0f);
		} else {
			customLayout.setEnabled(false);
			customLayout.setAlpha(0.3f);
			readUgcView.setEnabled(false);
			readUgcView.setAlpha(0.3f);
		}
	}

	@Override
	protected void onFlipEnd() {
		currentMarker2 = null;
	}

	/**
	 * Toggles the default layer. It mirrors onCustomParentShown but stops reading only for DEFAULT
	 * playback and calls responseClick(false).
	 */
	private void toggleMessageDisplay() {
		if (showDefaultParent) {

			if (isLocked() && playState == NormalBookOffLineReadFragment.PlayState.DEFAULT) {
				onResumeHook();
			}
			showDefaultParent = false;
			defaultParent.setVisibility(View.INVISIBLE);
			defaultButton.setBackgroundResource(R.drawable.select_btn_default1);
			defaultText.setText(getString(R.string.display_message));
			activity.responseClick(false);
			updateContinueReadButtons(false);
		} else {
			showDefaultParent = true;
			defaultParent.setVisibility(View.VISIBLE);
			defaultButton.setBackgroundResource(R.drawable.select_btn_default2);
			defaultText.setText(getString(R.string.hide_message));
			updateContinueReadButtons(true);
		}
	}

	/**
	 * Continue-read is enabled while at least one layer is shown and disabled only when both are
	 * hidden. Hiding the default layer while the custom layer is shown leaves the buttons enabled.
	 */
	private void updateContinueReadButtons(boolean enabled) {
		if (continueReadButton == null)
			return;
		if (enabled) {
			if (showDefaultParent && showCustomParent)
				return;
			continueReadButton.setBackgroundResource(R.drawable.select_btn_continue_read);
			continueReadButton.setEnabled(true);
			if (continueReadSecondButton == null)
				return;
			continueReadSecondButton.setBackgroundResource(R.drawable.select_btn_continue_read);
			continueReadSecondButton.setEnabled(true);
		} else {
			if (showDefaultParent || showCustomParent)
				return;
			continueReadButton.setBackgroundResource(R.drawable.continue_read_disabled);
			continueReadButton.setEnabled(false);
			if (continueReadSecondButton == null)
				return;
			continueReadSecondButton.setBackgroundResource(R.drawable.continue_read_disabled);
			continueReadSecondButton.setEnabled(false);
		}
	}

	/**
	 * Counts added pages on markers before the current book page. With markers on page 1 (2 added)
	 * and page 3 (1 added), page 5 gives 3 and page 3 gives 2. It assumes the list is in ascending
	 * page order, because it stops at the first marker not before the current page.
	 */
	private int countCustomPages() {
		int count = 0;
		if (customMarkers != null && customMarkers.size() > 0) {
			for (CustomMarker marker : customMarkers.getCustomMarkers()) {
				if (marker != null) {
					int markerPageIndex = marker.getPageIndex();
					if (markerPageIndex >= currentMarkerPageIndex()) {
						return count;
					}
					count += marker.getCurTotalNum();
				}
			}
		}
		return count;
	}

	@Override
	protected int currentIndex() {
		int rt = currentMarker2 != null ? currentMarker2.getCurrentAddPageIndex() : 0;

		return rt + countCustomPages() + pageIndex;
	}

	@Override
	protected String currentPageKey() {
		if (currentMarker2 == null || currentMarker2.getCurrentAddPageIndex() < 1) {
			return super.currentPageKey();
		}
		PageMarker pageMarker = currentMarker2.getPageMarkerByIndex();
		if (pageMarker == null) {
			return super.currentPageKey();
		}
		StringBuffer buffer = new StringBuffer();
		buffer.append(currentMarker2.getPageIndex()).append("-").append(pageMarker.getNum());
		return buffer.toString();
	}

	@Override
	public void onRefresh() {
		if (currentMarker2 == null) {
			return;
		}
		PageMarker pageMarker = currentMarker2.getPageMarkerByIndex();
		if (pageMarker == null) {
			return;
		}
		getVideoDurationMs(currentMarker2.getPageIndex() + "-" + pageMarker.getNum());
		if (activity.isDiyBook()) {
			updatePhotoSelection();
		}
		currentMarker2.removePageMarkerByIndex();
		activity.resetState();
		activity.stopContinueReadIfNeeded();
		contentSwitcher.setInAnimation(null);
		contentSwitcher.setOutAnimation(null);
		if (currentMarker2.isScrollLeftMargin()) {
			if (showCurrentMarker()) {
				showCurrentPage();
			}
			if (currentMarker2.isEmpty()) {
				BookJsonBuilder.getInstance().removeCustomMarker(bookDir, currentMarker2.getPageIndex());
				customMarkers.remove(currentMarker2);
				currentMarker2 = null;
			} else {
				BookJsonBuilder.getInstance().saveCustomMarker(bookDir, currentMarker2);
			}
			return;
		} else {
			BookJsonBuilder.getInstance().saveCustomMarker(bookDir, currentMarker2);
		}
		if (animateEditToggle()) {
			nextButtonPosition();

		}
	}

	/**
	 * Removes the first strip child whose tag string equals the key. Every child checked before
	 * the match must have a non-null tag.
	 */
	private void getVideoDurationMs(String pageMarker) {
		if (!TextUtils.isEmpty(pageMarker) && photoContainer != null) {
			for (int i = 0; i < photoContainer.getChildCount(); i++) {
				String tag = photoContainer.getChildAt(i).getTag().toString();
				if (pageMarker.equals(tag)) {
					photoContainer.removeViewAt(i);
					break;
				}

			}

		}

	}

	@Override
	public void onPageSelected(int position) {
		String pageIndex = String.valueOf(position);
		if (TextUtils.isDigitsOnly(pageIndex)) {
			pageNumberContainer.removeAllViews();
			for (int i = 0; i < pageIndex.length(); i++) {
				ImageView imageView = createNumberView(Integer.parseInt("" + pageIndex.charAt(i)));
				pageNumberContainer.addView(imageView);
			}
		}
	}

	@Override
	protected boolean showCurrentMarker() {
		if (isSpecialPage(pageIndex)) {
			return true;
		}
		onPageSwitched();

		if (cardCourses.size() > 0) {
			Marker marker = activity.getMarkerByIndex(pageIndex);
			if (marker != null) {
				Page page = marker.getPage();
				if (page != null) {
					String cardName = page.getCourseID();
					if (!TextUtils.isEmpty(cardName)) {
						int[] indices = isVideoPath(cardName);
						int cardIndex = indices[0];
						int videoIndex = indices[1];
						// Only courses strictly between the two indices are checked: [1, 4] checks
						// 2 and 3. With no unlocked match the first index is -1, so [-1, 2] checks
						// 0 and 1.
						if (videoIndex > cardIndex + 1) {
							CardCourse lockedCourse = null;
							for (int i = cardIndex + 1; i < videoIndex; i++) {
								CardCourse course = cardCourses.get(i);
								if (course.islocked()) {
									lockedCourse = course;
									break;
								}
							}
							if (lockedCourse != null) {
								showTestDialog(lockedCourse);
								return false;
							}
						}
						// The second index defaults to 0, so a course id matching no card name
						// falls back to the first course.
						currentCourse = cardCourses.get(videoIndex);
						if (currentCourse != null && currentCourse.getTestPaperCount() > 0) {
							practiceButton.setVisibility(View.VISIBLE);
						} else {
							practiceButton.setVisibility(View.GONE);
						}
					}
				}
			}

		}
		return super.showCurrentMarker();
	}

	/**
	 * Returns {index of the course whose card name equals the value stored in UnlockTestPrefs for
	 * this book, index of the course named by path}, with defaults -1 and 0. The scan returns
	 * early once both are found. The stored value must be non-null for equals.
	 */
	private int[] isVideoPath(String path) {
		int[] indices = { -1, 0 };

		String bookGuid = UnlockTestPrefs.getValue(activity, activity.getBookGuid());
		for (int i = 0; i < cardCourses.size(); i++) {
			CardCourse course = cardCourses.get(i);
			String cardName = course.getCardName();
			if (bookGuid.equals(cardName)) {
				indices[0] = i;
				if (indices[1] != 0) {
					return indices;
				}
			}
			if (path.equals(cardName)) {
				indices[1] = i;
				if (indices[0] != -1) {
					return indices;
				}
			}
		}
		return indices;
	}

	/**
	 * Handles an unlock broadcast: for a non-empty guid it marks the activity unlocked, hides the
	 * lock button and refreshes the star state.
	 */
	private void isImagePath(String guid) {

		if (TextUtils.isEmpty(guid)) {
			return;
		}
		activity.setIsLocked();
		if (lockPageView != null) {
			lockPageView.setVisibility(View.GONE);
		}

		activity.setStarState();

	}

	/**
	 * If readThrough.zip is missing from the book folder, the download starts and the button stays
	 * disabled until onProgress reports its completion.
	 */
	private void checkReadThrough() {

		String readThroughPath = activity.getBookPath() + File.separator + "readThrough.zip";
		boolean exists = FileUtils.exists(readThroughPath);
		if (!exists) {
			DownloadCoordinator.getInstance().startReadThrough(activity.getGUID());
			readThroughView.setEnabled(false);
		} else {
			readThroughView.setEnabled(true);
		}

	}

	/**
	 * Disabled controls are made unclickable and dimmed to alpha 0.3.
	 */
	public void setExploreEnabled(boolean enabled) {
		ugcBackground.setClickable(enabled);
		continueReadSecondButton.setClickable(enabled);
		if (enabled) {
			ugcBackground.setAlpha(1);

			continueReadSecondButton.setAlpha(1);
		} else {
			ugcBackground.setAlpha(0.3f);

			continueReadSecondButton.setAlpha(0.3f);
		}

	}

	/**
	 * Clears current page views, then registers the buttons of the page now shown.
	 */
	private void nextButtonPosition() {
		clearPageViews();
		registerButtonsOnPage();
	}

	/**
	 * Empty hook called before a page is drawn in animateEditToggle and showCurrentMarker.
	 */
	public void onPageSwitched() {

	}

	@Override
	protected void onPageEvent(final int showMarker) {
		currentMarker = activity.getMarkerByIndex(pageIndex);

		if (showMarker <= 0) {

			hideLoadProgress();

			return;
		}

		if (DataServiceFacade.getInstance().findConnectedNetwork(activity) == null) {
			return;
		}

		if (currentMarker != null) {

			String guid = activity.getGUID();
			ArrayList<Marker> markers = activity.getMarkers();

			String dir = activity.getBookPath() + File.separator + currentMarker.getFolderName();

			BookInfoStore bookInfoStore = new BookInfoStore();
			boolean exist = FileUtils.exists(dir);
			if (!exist || !bookInfoStore.isZipReadyByGuid(activity.getGUID(), currentMarker.getFolderName())) {

				DownloadCoordinator.getInstance().startMarkerDownload(guid, currentMarker.getFolderName(), markers);

				showLoadProgress();
				return;
			}

			hideLoadProgress();
		}
	}

	private void showLoginDialog() {

		DialogHelper.defaultDialog(this.activity).getBuilder().cancelable(true).content(getResources().getString(R.string.go_login_before_dotest))
				.positiveText(getResources().getString(R.string.go_to_login)).onPositive(new MaterialDialog.SingleButtonCallback() {

					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						Intent intent = new Intent(NormalBookOffLineReadFragment.this.activity, LoginNewActivity.class);
						startActivityForResult(intent, 4);
						activity.overridePendingTransition(R.anim.anim_login_up, 0);
					}
				}).negativeText(getResources().getString(R.string.cancel)).show();
	}

	private void showTestDialogIfNeeded() {
		// Offered when the reader reaches the last page. If the page's course is not unlocked and
		// there is more than one course, the test for the last course is offered when it has test
		// papers.
		Marker marker = activity.getMarkerByIndex(pageIndex);
		if (marker != null) {
			Page Page = marker.getPage();
			if (Page != null) {
				boolean unLocked = UnlockTestPrefs.isUnlocked(activity, activity.getBookGuid(), Page.getCourseID());
				if (!unLocked) {
					if (cardCourses.size() > 1) {
						CardCourse course = cardCourses.get(cardCourses.size() - 1);
						if (course != null && course.getTestPaperCount() > 0) {
							showTestDialog(course);
						}
					}
				}
			}
		}
	}

	private void showTestDialog(final CardCourse targetCourse) {

		DialogHelper.defaultDialog(this.activity).getBuilder().cancelable(false).content(getResources().getString(R.string.do_test_tip))
				.positiveText(getResources().getString(R.string.go_right_now)).onPositive(new MaterialDialog.SingleButtonCallback() {

					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						DatabaseHelper.getInstance(activity).getLoginUserId();
						if (AppUtils2.getInstance().isLoggedIn(activity)) {
							startTestActivity(targetCourse);
						} else {
							dialog.dismiss();
							pendingCourse = targetCourse;
							showLoginDialog();
						}
					}
				}).negativeText("").show();
	}

	/**
	 * The test returns under request code 3. The parent chapter id is sent under two keys.
	 */
	private void startTestActivity(CardCourse course) {
		Intent intent = new Intent(activity, TestTipActivity.class);
		intent.putExtra("unlockScore", course.getLockScore());
		intent.putExtra("testCount", course.getTestPaperCount());
		intent.putExtra("chapterID", course.getChapterID());
		intent.putExtra("pertain_chapterID", course.getParentChapterID());
		intent.putExtra("bookGuid", activity.getBookGuid());
		intent.putExtra("courseID", course.getCardName());
		intent.putExtra("parentChapterID", course.getParentChapterID());
		startActivityForResult(intent, 3);
	}

	/**
	 * Returns false when the current page's marker id is among the book's deleted page ids, and
	 * true otherwise, including when the user or book is missing. It also reloads mDeleteMarkerIds
	 * from the book and shows the delete button only to permitted users on pages not yet deleted.
	 */
	public boolean cancelHideTimer() {
		User loginUser = DatabaseHelper.getInstance(activity).getLoginUser();
		Book book = DatabaseHelper.getInstance(activity).getBookByGuid(activity.getGUID());

		if (loginUser == null)
			return true;

		if (book == null)
			return true;

		String loginPressIds = loginUser.getUserPressIds();
		String pressID = book.getPressID();
		String markerID = activity.getMarkerIDByIndex(pageIndex);
		activity.mDeleteMarkerIds = book.getDeletedPageNos();

		// Permitted means authority 1 with the book's press among the user's press ids, or press
		// ids equal to "all".
		if ((1 == loginUser.getUserAuthority() && activity.isContainPressID(loginPressIds, pressID)) || "all".equals(loginPressIds)) {

			if (!TextUtils.isEmpty(activity.mDeleteMarkerIds) && activity.isContainPressID(activity.mDeleteMarkerIds, markerID)) {
				if (emergencyDeleteView != null) {
					emergencyDeleteView.setVisibility(View.GONE);
				}

				return false;

			} else {

				// For permitted users on a page not yet deleted, the button's visibility then
				// depends on the page's delete event.
				updateEmergencyDeleteVisibility(activity.getEvents(), markerID);

				return true;
			}

		} else {

			// Other users never see the delete button.
			if (emergencyDeleteView != null) {
				emergencyDeleteView.setVisibility(View.GONE);
			}

			if (TextUtils.isEmpty(activity.mDeleteMarkerIds)) {
				return true;
			}
			if (activity.isContainPressID(activity.mDeleteMarkerIds, markerID)) {
				return false;

			}
		}

		return true;
	}

	/**
	 * Asks for confirmation, then sends the delete for the current page's marker id through
	 * showMessage, only when the activity is a BaseARActivity.
	 */
	public void scheduleHideTimer() {
		new MaterialDialog.Builder(activity).cancelable(true).canceledOnTouchOutside(true).content(R.string.delete_add_page)
				.contentColor(activity.getResources().getColor(R.color.text_normal_color))
				.positiveText(activity.getResources().getString(R.string.delete))
				.positiveColor(activity.getResources().getColorStateList(R.color.dialog_button_color_selector)).onPositive(new MaterialDialog.SingleButtonCallback() {

					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						if (activity instanceof BaseARActivity) {
							String markerID = activity.getMarkerIDByIndex(pageIndex);
							showMessage(markerID);
						}
					}
				}).negativeText(activity.getResources().getString(R.string.cancel_message))
				.negativeColor(activity.getResources().getColor(R.color.text_assistant_color)).onNegative(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						dialog.dismiss();

					}
				}).show();
	}

	/**
	 * Listens for ".scan_unlock_book" and applies the unlock for the guid in the broadcast.
	 */
	private class ScanUnlockReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (".scan_unlock_book".equals(action)) {
				String isUnlocked = intent.getStringExtra("guid");
				isImagePath(isUnlocked);
				Toast.makeText(activity, getString(R.string.activate_suc), Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		unlockReceiver = new ScanUnlockReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(".scan_unlock_book");
		filter.setPriority(Integer.MAX_VALUE);
		getActivity().registerReceiver(unlockReceiver, filter);

		// Reset so that the first book page shown opens a new collection record.
		lastCollectedIndex = -1;
		if (container == null) {
			return null;
		}

		continueReading = false;

		// contentView is inflated before super.onCreateView runs, and bindViews runs after it.
		contentView = inflater.inflate(R.layout.fragment_normal_book_offline_layout, container, false);

		super.onCreateView(inflater, container, savedInstanceState);

		bindViews(contentView);
		activity.setStarState();

		cancelHideTimer();
		if (activity.getBookType() == MXRConstant.BOOK_TYPE.NORMAL_BOOK) {
			// For normal books, the last saved page is restored after 100 ms; the stored text is
			// parsed as an int.
			contentView.postDelayed(new Runnable() {

				@Override
				public void run() {
					String page = ReadingLogUtil.readLastPage(activity.getBookPath() + readingLogPath);
					if (!TextUtils.isEmpty(page)) goToPage(Integer.parseInt(page));
				}
			}, 100);
		}

		checkReadThrough();

		return contentView;
	}

	/** 上次看到的页面位置的文件名 */
	private final String defaultReadingLogPath = "/reading_log.json";

	/** 上次看到的页面位置的文件名 */
	protected String readingLogPath = defaultReadingLogPath;

	@Override
	public void onDestroyView() {
		/** 设置成没有继续读 */
		continueReading = false;
		ReadingLogUtil.savePosition(activity.getBookPath() + readingLogPath, pageIndex);
		DownloadCoordinator.getInstance().setProgressListener((DownloadCoordinator.ProgressListener) null);

		try {
			getActivity().unregisterReceiver(unlockReceiver);
		} catch (Exception e) {

		}
		super.onDestroyView();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Matting runs only when the default layer is a MattingView; it is paused here and resumed
		// in onResume.
		if (defaultParent instanceof MattingView) {
			((MattingView) defaultParent).pauseMatting();
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		if (defaultParent instanceof MattingView) {
			((MattingView) defaultParent).resumeMatting();
		}

	}

}
