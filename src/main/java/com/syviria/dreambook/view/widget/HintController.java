/*
 * Drives a hint overlay view. Construction and updateHintType show the overlay only when the
 * per-book hand-draw flag is set, clearing that flag as they read it. They then pick the
 * description background by hint type and show the content bitmap. When descriptions are on, a
 * back button and a balloon appear, and a Timer hides the balloon after five seconds; each new
 * schedule cancels the previous timer first, so at most one is pending. Tapping the overlay
 * toggles those controls together with the activity's AR head. Close hides the overlay, and back
 * hides it and also finishes the activity.
 */
package com.syviria.dreambook.view.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.BaseARActivity;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.util.AppUtils2;

import java.util.Timer;
import java.util.TimerTask;

public class HintController implements View.OnClickListener {

	private Context context = null;
	private View hintView = null;
	private MXRConstant.HINT_TYPE hintType = MXRConstant.HINT_TYPE.HAND_DRAW_BOOK;
	private View balloonView = null;
	private View backView = null;
	private ImageView contentImage = null;
	private Bitmap contentBitmap = null;
	private LinearLayout descLayout=null;
	private boolean showDescription = true;// 是否显示描述

	private Timer timer = null;
	/**
	 * Delay in milliseconds before the balloon is hidden.
	 */
	private final int hideDelay = 5000;

	public HintController(Context argContext, Bitmap argBitmap, View argHintView, MXRConstant.HINT_TYPE argBookType, boolean argShowDesc) {
		context = argContext;
		hintView = argHintView;
		hintType = argBookType;
		showDescription = argShowDesc;
		contentBitmap = argBitmap;

		// hintView must already be assigned here, because bindViews starts with refreshForBook,
		// which sets its visibility.
		bindViews(argHintView);
	}

	private void bindViews(View view) {
		refreshForBook();
		hintView.setOnClickListener(this);

		// Child views are looked up in the view passed in, which the constructor makes the same as
		// hintView.
		descLayout = (LinearLayout) view.findViewById(R.id.ll_pic_desc);
		contentImage = (ImageView) view.findViewById(R.id.iv_content);

		// FOUR_D_BOOK shares the hand-draw background; any other type leaves the layout's
		// background and image as they are.
		switch (hintType) {
		case HAND_DRAW_BOOK:
			descLayout.setBackgroundResource(R.drawable.handraw_description);
			contentImage.setImageBitmap(contentBitmap);
			break;
		case FOUR_D_BOOK:
			descLayout.setBackgroundResource(R.drawable.handraw_description);
			contentImage.setImageBitmap(contentBitmap);
			break;
		case PUZZLE_BOOK:
			descLayout.setBackgroundResource(R.drawable.puzzle_description);
			contentImage.setImageBitmap(contentBitmap);
			break;
		default:
			break;
		}

		view.findViewById(R.id.btn_close).setOnClickListener(this);
		backView = view.findViewById(R.id.iv_back);
		backView.setOnClickListener(this);
		balloonView = view.findViewById(R.id.tv_back_balloon);

		// Hides or shows the back button and balloon together; only the visible case starts the
		// five-second balloon timer.
		if (!showDescription) {
			balloonView.setVisibility(View.GONE);
			backView.setVisibility(View.GONE);
		} else {
			balloonView.setVisibility(View.VISIBLE);
			backView.setVisibility(View.VISIBLE);
			scheduleAutoHide();
		}
	}

	private void refreshForBook() {
		String bookCode="";
		// Without a BaseARActivity context, the flag lookup below uses the initial bookCode.
		if(context instanceof BaseARActivity){
			bookCode=((BaseARActivity) context).getBookGuid();
		}
		// The flag is cleared as soon as it reads true, so the overlay appears once per book and
		// later checks hide it.
		if(AppUtils2.getInstance().getHandDrawFlag(context,bookCode)){
			AppUtils2.getInstance().setHandDrawOption(context,bookCode,false);
			hintView.setVisibility(View.VISIBLE);
		}else{
			hintView.setVisibility(View.GONE);
		}
	}

	/**
	 * Hide and show the AR model graph
	 */
	private void applyHeadVisible(boolean visible) {
		/* 隐藏 和显示 AR模型 */
		if(context instanceof BaseARActivity){
			((BaseARActivity)context).setOnLineHeadVisible(visible);
		}
		// The hint controls follow the head: showing restarts the balloon timer and hiding cancels
		// it.
		setHintVisible(visible);
	}

	private void scheduleAutoHide() {
		cancelAutoHide();

		timer = new Timer();
		// The TimerTask runs on the timer's own thread, so the view change is posted with
		// runOnUiThread. Only the balloon is hidden and the back button stays. For a context that
		// is not a BaseARActivity the balloon stays visible.
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				if (context instanceof BaseARActivity) {
					((BaseARActivity) context).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							balloonView.setVisibility(View.GONE);
						}
					});
				}
			}
		}, hideDelay);
	}

	private void cancelAutoHide() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * Returns early when there is no overlay or it is already gone; otherwise it hides the overlay
	 * and cancels any pending balloon timer.
	 */
	public void hide() {
		if (hintView == null || hintView.getVisibility() == View.GONE) {
			return;
		}

		hintView.setVisibility(View.GONE);
		cancelAutoHide();
	}

	/**
	 * Reuses the child views bound by the constructor rather than looking them up again.
	 */
	public void updateHintType(MXRConstant.HINT_TYPE hintType, boolean argShowDesc) {
		this.hintType = hintType;
		this.showDescription = argShowDesc;

		if (hintView != null) {
			// Re-checks the per-book flag, so the overlay stays visible only if the flag is still
			// set.
			refreshForBook();
			switch (this.hintType) {
			case HAND_DRAW_BOOK:
				descLayout.setBackgroundResource(R.drawable.handraw_description);
				contentImage.setImageBitmap(contentBitmap);
				break;
			case FOUR_D_BOOK:
				descLayout.setBackgroundResource(R.drawable.handraw_description);
				contentImage.setImageBitmap(contentBitmap);
				break;
			case PUZZLE_BOOK:
				descLayout.setBackgroundResource(R.drawable.puzzle_description);
				contentImage.setImageBitmap(contentBitmap);
				break;
			default:

				break;
			}

			if (backView.getVisibility() != View.VISIBLE) {
				backView.setVisibility(View.VISIBLE);
			}
			if (!showDescription) {
				balloonView.setVisibility(View.GONE);
				backView.setVisibility(View.GONE);
			} else {
				balloonView.setVisibility(View.VISIBLE);
				backView.setVisibility(View.VISIBLE);
				scheduleAutoHide();
			}
		} 
	}

	/**
	 * set not show backView
	 * @param visibility true shows the back button and the balloon, false hides them
	 */
	public void setHintVisible(boolean visibility) {

		// Visibility is changed only when it differs; showing restarts the five-second timer,
		// while hiding cancels it before hiding the balloon.
		if (visibility) {
			if (backView.getVisibility() != View.VISIBLE) {
				backView.setVisibility(View.VISIBLE);
			}

			if (balloonView.getVisibility() != View.VISIBLE) {
				balloonView.setVisibility(View.VISIBLE);
			}

			scheduleAutoHide();
		} else {
			if (backView.getVisibility() != View.GONE) {
				backView.setVisibility(View.GONE);
			}

			cancelAutoHide();

			if (balloonView.getVisibility() != View.GONE) {
				balloonView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		switch (v.getId()) {
		case R.id.iv_cancel:
		case R.id.btn_close:
			hide();
			break;
		// Tapping the overlay toggles: if the back button is gone, the head and the controls are
		// shown; otherwise both are hidden.
		case R.id.fl_hint_view:
			boolean bVisible = false;
			if (backView.getVisibility() == View.GONE) {
				bVisible = true;
			}
			applyHeadVisible(bVisible);
			break;
		// Back hides the overlay before finishing the activity; if the overlay was showing, this
		// also cancels a pending timer.
		case R.id.iv_back:
			hide();
			if (context instanceof BaseARActivity) {
				((BaseARActivity) context).finish();
			}
			break;
		default:
			break;
		}
	}
}
