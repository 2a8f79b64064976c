/*
 * Runs the AR reading screen by switching R.id.content between an online read fragment and an
 * offline read fragment, choosing which one to show from mReadType and the fragment class from
 * mBookType. setTabSelection hides both fragments, shows the chosen one, and commits; the offline
 * commit is delayed so that a requested orientation change can happen first. The Msg* entry points
 * run their work through runOnUiThread, so they can be called off the UI thread. Results from the
 * cover and upload screens update the DIY offline fragment and the book name and author.
 */
package com.syviria.dreambook.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.syviria.dreambook.R;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.fragment.Card4DRocketOnlineReadFragment;
import com.syviria.dreambook.fragment.ColorEggBookOnLineReadFragment;
import com.syviria.dreambook.fragment.CurriculumScheduleReadFragment;
import com.syviria.dreambook.fragment.DIYBookOffLineReadFragment;
import com.syviria.dreambook.fragment.HandDrawBookOnLineReadFragment;
import com.syviria.dreambook.fragment.NormalBookOffLineReadFragment;
import com.syviria.dreambook.fragment.NormalBookOnLineReadFragment;
import com.syviria.dreambook.model.Marker;
import com.syviria.dreambook.util.BookResourceParser;
import com.syviria.dreambook.util.ReadingLogUtil;

public class MXRARActivity extends BaseARActivity{

	public void MsgDismissNavigationBar() {

	}

	/**
	 * Maps the marker id to its index on the UI thread; an unknown id becomes index 0.
	 */
	public void MsgChangePage(final String markerId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mCurrentMarkerIndex = getIndexByMarkerID(markerId);
			}
		});

	}

	/**
	 * Forces offline reading and rebuilds the fragment selection on the UI thread.
	 */
	public void MsgUnityBackStartBack() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mReadType = MXRConstant.READ_TYPE.OFFLINE;
				setTabSelection();
			}
		});

	}

	@Override
	public void finish() {
		// Requests portrait before finishing whenever mIsOrientation is set.
		if (mIsOrientation)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.finish();
	}

	/**
	 * 根据markerID获取对应的索引值
	 */
	private int getIndexByMarkerID(String marker) {
		// Linear search over mMarkers. For markers [A, B, C], "B" gives 1, while "Z" or an empty
		// list gives 0.
		int index = 0;
		while (index < mMarkers.size() && !marker.equals(mMarkers.get(index).getMarkerID())) {
			index++;
		}
		return index < mMarkers.size() ? index : 0;
	}


	/**
	 * Request codes handled in onActivityResult.
	 */
	public static final int UP_LOAD = 100;
	public static final int UPDATE_BOOKCOVER = 101;

	@Override
	public void hideFragments(FragmentTransaction transaction) {
		// Hides whichever fragments already exist, so only the one shown afterwards is visible.
		if (mOnLineReadFragment != null)
			transaction.hide(mOnLineReadFragment);
		if (mOffLineReadFragment != null)
			transaction.hide(mOffLineReadFragment);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Window window = getWindow();
		WindowManager.LayoutParams wl = window.getAttributes();
		// Dims the system bars while the AR view is up.
		wl.systemUiVisibility = View.SYSTEM_UI_FLAG_LOW_PROFILE;
		window.setAttributes(wl);
		
		setContentView(R.layout.activity_ar_layout);
		// init receives null here and the new intent in onNewIntent.
		init(null);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		init(intent);
	}

	@Override
	public void setPageNavByMarkerIndex(int markerIndex) {
		// Loads markers lazily. An out-of-range index is still stored in mCurrentMarkerIndex but
		// skips navigation; with 5 markers, index 5 is stored and nothing moves.
		if (mMarkers == null)
			mMarkers = BookResourceParser.getInstance().getMarkers();
		mCurrentMarkerIndex = markerIndex;
		if (mCurrentMarkerIndex >= mMarkers.size() || mCurrentMarkerIndex < 0)
			return;
		Marker marker = mMarkers.get(mCurrentMarkerIndex);
		// Markers without a page leave the page navigation unchanged.
		if (marker.getPage() != null) {
			setPageNavByPageIndex(marker.getPage().getPageIndex());
		}
	}

	@Override
	protected void setTabSelection() {
		resetState();
		final FragmentTransaction transaction = mFragmentManager.beginTransaction();
		hideFragments(transaction);
		switch (mReadType) {
		case ONLINE:
			if(mIsOrientation)
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			// On the first online show, the root view is hidden behind a loading dialog while the
			// fragment is added. On later shows the fragment is reset and, unless a 4D model was
			// clicked, either reloads the book marker or opens the 360 scene and clears
			// canGo360Scene.
			if (mOnLineReadFragment == null) {
				mIsUnityCall = true;
				showLoadingDialog();
				mRootView.setVisibility(View.INVISIBLE);
				showOnLineReadFragment(transaction);
			} else {
				mOnLineReadFragment.resetView();
				if(!isClickModel4D()) {
					mOnLineReadFragment.resetUnityCallSucceed();
					showLoadingDialog();
					if (!has360SceneAction) {
						MsgOnLineAndLoadBookMarker();
					} else {
						MsgHideHeadViews();
						MsgShow360Secne();
						canGo360Scene = false;
					}
				}
				transaction.show(mOnLineReadFragment);
			}
			transaction.commitAllowingStateLoss();
			break;
		default:
			// If the screen orientation differs from the wanted one, the orientation is requested
			// and the commit waits 200 ms; otherwise the commit waits 500 ms.
			// commitAllowingStateLoss avoids an exception if the state is saved before the delayed
			// commit runs.
			if (isLandscape() != mIsOrientation) {
				showOffLineReadFragment(transaction);
				mRootView.postDelayed(new Runnable() {
					@Override
					public void run() {
						if(mIsOrientation)
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
						else
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						transaction.commitAllowingStateLoss();
					}
				}, 200);
			} else {
				showOffLineReadFragment(transaction);
				mRootView.postDelayed(new Runnable() {
					@Override
					public void run() {
						transaction.commitAllowingStateLoss();
					}
				}, 500);

			}

			break;
		}
	}

	@Override
	protected void showOffLineReadFragment(FragmentTransaction transaction) {
		// Creates the offline fragment only once. DIY books get their own fragment; normal,
		// hand-draw, card and colour-egg books share NormalBookOffLineReadFragment.
		if (mOffLineReadFragment == null) {
			switch (mBookType) {
			case NORMAL_BOOK:
				mOffLineReadFragment = new NormalBookOffLineReadFragment();
				break;
			case DIY_BOOK:
				mOffLineReadFragment = new DIYBookOffLineReadFragment();
				break;
			case HAND_DRAW_ACTIVE_BOOK:
			case HAND_DRAW_INACTIVE_BOOK:
				mOffLineReadFragment = new NormalBookOffLineReadFragment();
				break;
			case CARD_DABAIKE:
				mOffLineReadFragment = new NormalBookOffLineReadFragment();
				break;
			case COLOR_EGG_BOOK:
				mOffLineReadFragment = new NormalBookOffLineReadFragment();
				break;
			default:
				break;
			}
			// Before the new fragment is added, the current marker index is written to
			// reading_log.json under the book path. An existing fragment instead gets the page set
			// directly.
			if (mIsSetCurMarkerFromUnity) {
				ReadingLogUtil.saveMarkerIndex(getBookPath() + "/reading_log.json", mCurrentMarkerIndex);
			}
			transaction.add(R.id.content, mOffLineReadFragment);
		} else {
			mOffLineReadFragment.setCurrentPage(mCurrentMarkerIndex);
			transaction.show(mOffLineReadFragment);
		}
		// When online reading is active, the online fragment's timer is stopped, its multi-view is
		// hidden if there are multiple views, and audio is stopped.
		if (mIsUnityCall) {
			MsgWhenSwitchOnLineToOffline();
		}
		if (mOnLineReadFragment != null) {
			mOnLineReadFragment.stopTimer();
			if (mMultiViewCount > 0)
				mOnLineReadFragment.setMultiViewVisible(false);
			stopAudio(true);
		}
	}

	@Override
	protected void showOnLineReadFragment(FragmentTransaction transaction) {
		// Only creates and adds the online fragment; showing an existing one happens in
		// setTabSelection. The curriculum fragment is given the book GUID and the marker count.
		if (mOnLineReadFragment == null) {
			switch (mBookType) {
			case NORMAL_BOOK:
				mOnLineReadFragment = new NormalBookOnLineReadFragment();
				break;
			case HAND_DRAW_ACTIVE_BOOK:
				mOnLineReadFragment = new HandDrawBookOnLineReadFragment();
				break;
			case HAND_DRAW_INACTIVE_BOOK:
				mOnLineReadFragment = new HandDrawBookOnLineReadFragment();
				break;
			case COLOR_EGG_BOOK:
				mOnLineReadFragment = new ColorEggBookOnLineReadFragment();
				break;
			case CARD_DABAIKE:
				mOnLineReadFragment = new Card4DRocketOnlineReadFragment();
				break;
			case CURRICULUM_SCHEDULE:
				mOnLineReadFragment = CurriculumScheduleReadFragment.newInstance(mBook.getGUID(), mMarkers.size());
				break;
			default:
				break;
			}
			transaction.add(R.id.content, mOnLineReadFragment);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case UP_LOAD:
				// Type 0 refreshes the DIY cover and book name; any other type closes the reader.
				int type = data.getIntExtra("type", 0);
				if (type == 0) {
					if (mOffLineReadFragment instanceof DIYBookOffLineReadFragment){
						((DIYBookOffLineReadFragment)mOffLineReadFragment).refreshCover("", getDiyBookCoverPath(), true);
						String bookName = data.getStringExtra("bookName");
						((DIYBookOffLineReadFragment)mOffLineReadFragment).updateBookName(bookName);
					}
				} else {
					finish();
				}
				break;
			case UPDATE_BOOKCOVER:
				// The cover is redrawn only when isAlterCover is true, but the name and author are
				// always applied to the fragment and the activity.
				if (mOffLineReadFragment instanceof DIYBookOffLineReadFragment && data != null) {
					if (data.getBooleanExtra("isAlterCover", false))
						((DIYBookOffLineReadFragment)mOffLineReadFragment).refreshCover("", getDiyBookCoverPath(), true);
					String bookName = data.getStringExtra("bookName");
					String bookAuthor = data.getStringExtra("bookAuthor");
					((DIYBookOffLineReadFragment)mOffLineReadFragment).updateBookName(bookName);
					setBookName(bookName);
					setAuthorName(bookAuthor);
				}
				break;
			default:
				break;
			}

		} 
		super.onActivityResult(requestCode, resultCode, data);
	}
}
