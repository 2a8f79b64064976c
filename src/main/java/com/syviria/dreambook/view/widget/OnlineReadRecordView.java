/*
 * Runs the capture bar of an AR reading screen. A gallery picks photo or video mode, and the
 * record button either asks the hosting BaseARActivity for a photo or starts and stops a RecNow
 * screen recording. Touches on the footer go through a GestureDetector whose fling handler moves
 * the gallery by one item. Recording flows through RecNow callbacks: onStart starts a 7-second
 * RecordCountDownTimer that stops and saves when it runs out, onStop saves the file on a worker
 * thread or deletes it according to saveOnStop, and onPause stops without saving. Worker threads
 * report back through handler message codes 1 to 4, and animateFooter slides the footer or gallery
 * in and out.
 */
package com.syviria.dreambook.view.widget;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.aipai.recnow.RecNow;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.BaseARActivity;
import com.syviria.dreambook.adapter.GalleryFilterAdapter;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.fragment.Card4DRocketOnlineReadFragment;
import com.syviria.dreambook.fragment.CurriculumScheduleReadFragment;
import com.syviria.dreambook.fragment.HandDrawBookOnLineReadFragment;
import com.syviria.dreambook.fragment.NormalBookOnLineReadFragment;
import com.syviria.dreambook.fragment.OnLineReadFragment;
import com.syviria.dreambook.util.AnalyticsTracker;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.DisplayUtil;
import com.syviria.dreambook.util.FileUtils;

import java.util.ArrayList;
import java.util.List;

public class OnlineReadRecordView implements View.OnClickListener, View.OnTouchListener {
    /**
     * Seconds shown on the chronometer. Each tick (message 3) adds one, and both a finished save
     * and stopVideoRecord reset it to 0.
     */
    private int elapsedSeconds = 0;
    private Context context = null;
    private GalleryFilterAdapter galleryAdapter = null;
    private GestureDetector gestureDetector = null;
    private List<String> galleryItems = null;
    private OpearationGallery gallery = null;
    private LinearLayout footerLayout = null;
    private TextView nameText = null;
    private ImageView recordButton = null;
    /**
     * Toggled by each accepted video tap to choose between start and stop; photo taps and a failed
     * start clear it.
     */
    private boolean recording = false;
    private OnLineReadFragment fragment = null;
    private Chronometer chronometer;
    /**
     * Time of the last accepted click, used to drop taps that come within 500 ms of it.
     */
    private long lastClickTime = 0;
    /**
     * In this class it is set only by selectGalleryItem: position 0 gives TAKE_PHOTO, any other
     * position RECORD_VIDEO.
     */
    private MXRConstant.UNITY_RECORD_TYPE recordType = MXRConstant.UNITY_RECORD_TYPE.TAKE_PHOTO;
    private View footerView = null, downView, operationView;
    private ViewGroup galleryContainer;
    private View rootView;
    private ImageView cameraButton;
    /**
     * When true the gallery is rotated upright and animated together with downView, and
     * chronometer is never looked up, so it stays null.
     */
    private boolean verticalGallery = false;
    private RelativeLayout footerLayoutRelative = null;
    /**
     * Non-null from RecNow's onStart until cancelCountDown clears it while it is active; its flags
     * gate both gallery changes and record taps.
     */
    private RecordCountDownTimer countDownTimer = null;
    /**
     * Written by stopRecord just before stopping and consumed by the onStop listener, which then
     * resets it to false.
     */
    private boolean saveOnStop = false;

	private AnimatorSet animatorSet;

	/**
	 * Order matters: the detector and the item list must exist before initViews hands them to the
	 * gallery and its adapter.
	 */
	public OnlineReadRecordView(Context context, View rootView, OnLineReadFragment fragment) {
		this.context = context;
		this.fragment = fragment;
        gestureDetector = new GestureDetector(this.context,
                new GallerySwipeListener());
		initGalleryItems();
		initViews(rootView);
		registerRecNowListeners();
	}

	public OnlineReadRecordView(Context context, View rootView,
			OnLineReadFragment fragment, boolean verticalGallery) {
		this.context = context;
		this.fragment = fragment;
		// Set before initViews, which branches on it.
		this.verticalGallery = verticalGallery;
        gestureDetector = new GestureDetector(this.context,
                new GallerySwipeListener());
		initGalleryItems();
		initViews(rootView);
		registerRecNowListeners();
	}

	private void initViews(View rootView) {
		this.rootView = rootView;
		galleryContainer = (ViewGroup) rootView
				.findViewById(R.id.fl_gallery_view);
		gallery = (OpearationGallery) rootView.findViewById(R.id.gallery);
		gallery.setGestureDetector(gestureDetector);
        galleryAdapter = new GalleryFilterAdapter(context, galleryItems, this);
		galleryAdapter.setSelectedPosition(0);
		gallery.setAdapter(galleryAdapter);
		cameraButton = (ImageView) rootView.findViewById(R.id.iv_camera);
		footerView = rootView.findViewById(R.id.footer_view);
		// These two footers are looked up only for the three listed fragment types and stay null
		// otherwise, so the horizontal animateFooter path, and showFooter while the model is
		// showing, need one of those fragments.
		if(fragment != null && (fragment instanceof HandDrawBookOnLineReadFragment
                || fragment instanceof Card4DRocketOnlineReadFragment || fragment instanceof CurriculumScheduleReadFragment)) {
			footerLayoutRelative = (RelativeLayout) rootView.findViewById(R.id.rl_footer_view);
			footerLayout = (LinearLayout) rootView
					.findViewById(R.id.ll_footer_view);

		} 
		// Every touch on the footer reaches onTouch and so the swipe detector.
		footerView.setOnTouchListener(this);
		recordButton = (ImageView) rootView.findViewById(R.id.iv_record);
		recordButton.setOnClickListener(this);
		if (verticalGallery) {
         gallery.setRotation(-90.0f);//这里角度是将选择栏竖着变过来
			// Posted so it runs once the gallery is attached with its RelativeLayout params. Width
			// and height apply to the unrotated view, so on screen they appear swapped by the -90°
			// turn.
			gallery.post(new Runnable() {
				@Override
				public void run() {
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) gallery
							.getLayoutParams();
					int height = (int) context.getResources().getDimension(
							R.dimen.login_register_25);
					int width = (int) context.getResources().getDimension(
							R.dimen.login_register_200);
					params.width = width;
					params.height = height;
					galleryContainer.updateViewLayout(gallery, params);

				}
			});
			downView = rootView.findViewById(R.id.fl_down);

		} else {
			chronometer = (Chronometer) rootView
					.findViewById(R.id.ar_chronometer);
		}
		// If the gallery already reports position 0, this returns early and the TAKE_PHOTO default
		// stays in place.
		selectGalleryItem(0);
	}

	/**
	 * Photo is always item 0. Video is added as item 1 only when the host is a BaseARActivity on
	 * an ARMv7 CPU, so the list holds one or two entries.
	 */
	private void initGalleryItems() {
		galleryItems = new ArrayList<>();
		galleryItems.add(this.context.getString(R.string.photo_message));
		if (this.context instanceof BaseARActivity) {
			if (((BaseARActivity) this.context).isARMv7CPU()) {
				galleryItems.add(this.context
						.getString(R.string.video_message));
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Debounce example: a second tap 300 ms after the first is dropped and does not move
		// lastClickTime, while one 600 ms later is handled.
		if (System.currentTimeMillis() - lastClickTime < 500) {
			return;
		}
		lastClickTime = System.currentTimeMillis();
		if (v == null) {
			return;
		}
		int viewId = v.getId();
		switch (viewId) {
		case R.id.iv_record:
		// Tapping the gallery name text does the same as the record button.
		case R.id.tv_gallery_name:
            handleRecordClick();
			break;
		}
	}

    /**
     * Photo modes play a sound, ask the activity for a photo and count the press. Video taps are
     * ignored during the countdown's early window and in landscape. Otherwise the sound and
     * loading dialog come first, then recording toggles between stopping with save and starting.
     */
    private void handleRecordClick() {
        switch (recordType) {
            case TAKE_PHOTO: {
                if (this.context instanceof BaseARActivity) {
                    ((BaseARActivity) this.context).playAudio(R.raw.ka);
                    ((BaseARActivity) this.context).responseTakePhoto(MXRConstant.UNITY_SHARE_TYPE.TAKE_PHOTO);
                }
                this.recording = false;
                AnalyticsTracker.getInstance(this.context).trackPressContinueTakePhoto();
                break;
            }
            case TAKE_PHOTO_SHARE: {
                if (this.context instanceof BaseARActivity) {
                    ((BaseARActivity) this.context).playAudio(R.raw.ka);
                    ((BaseARActivity) this.context).responseTakePhoto(MXRConstant.UNITY_SHARE_TYPE.SHOW_PHOTO);
                }
                this.recording = false;
                AnalyticsTracker.getInstance(this.context).trackPressTakePhotoShare();
                break;
            }
            case RECORD_VIDEO: {
                // Because warned starts true and clears only at a tick with 2000 ms or less left,
                // taps during roughly the first 5 of the 7 seconds cannot stop the recording.
                if (isInCountDown()) return;

                if (this.context instanceof BaseARActivity) {
                    BaseARActivity activity = (BaseARActivity) this.context;
                    if (activity.isLandscape()) {
                        return;
                    }

                    activity.playAudio(R.raw.ding);
                    activity.showModelLoadingDialog();
                    if (this.recording) { // 要结束录像
                        this.recording = false;
                        stopRecord(true);
                    } else { // 要开始录像
                        this.recording = true;
                        startVideoRecord();
                    }
                }


                AnalyticsTracker.getInstance(this.context).trackPressRecordVideo();
                break;
            }
        }
    }

    private boolean isInCountDown() {
        return (countDownTimer != null && countDownTimer.isWarned());
    }

    /**
     * Reached only from handleRecordClick's BaseARActivity branch, which makes the cast hold. A
     * non-zero result from RecNow.startRecord counts as failure: recording is cleared, message 4
     * is sent from a new thread, and the handler closes the dialog and shows the not-supported
     * toast. On success only the UI changes here; the timer starts later in the onStart callback.
     */
    private void startVideoRecord() {
		if (!((BaseARActivity) this.context).isARMv7CPU()) {
			return;
		}

		if (RecNow.startRecord() != 0 && this.context instanceof BaseARActivity) {// 录像启动失败
			this.recording = false;
			new Thread(new Runnable() {
				@Override
				public void run() {
					if (handler != null) {
						handler.sendEmptyMessage(4);
					}
				}
			}).start();
		} else {
			startRecordingUi();
		}
	}

    /**
     * Built with no Looper argument, so it runs on the thread that created this object. Code 1
     * shows the video-creating dialog; 2 closes it, refreshes the album and shows the saved toast;
     * 3 advances the timer text; 4 reports a failed start.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (OnlineReadRecordView.this.context == null) return;

            if (msg != null) {
                switch (msg.what) {
                    case 1: {
                        if (OnlineReadRecordView.this.context instanceof BaseARActivity) {
                            ((BaseARActivity) OnlineReadRecordView.this.context).showVideoCreatingDialog();
                        }
                        break;
                    }
                    case 2: {
                        if (OnlineReadRecordView.this.context instanceof BaseARActivity) {
                            ((BaseARActivity) OnlineReadRecordView.this.context).dismissCurrentDialog();
                        }

                        ((BaseARActivity) OnlineReadRecordView.this.context).updateAlbumView();
                        AppUtils2.getInstance().showToast(OnlineReadRecordView.this.context, OnlineReadRecordView.this.context.getString(R.string.save_photo_sdcard_succeed_message), 50);
                        OnlineReadRecordView.this.elapsedSeconds = 0;
                        break;
                    }
                    case 3: {
                        // One tick per chronometer second, so after 65 ticks the text shows
                        // formatDuration(65).
                        OnlineReadRecordView.this.elapsedSeconds++;
                        OnlineReadRecordView.this.chronometer.setText(AppUtils2.getInstance().formatDuration(OnlineReadRecordView.this.elapsedSeconds));
                        break;
                    }
                    case 4: {
                        if (OnlineReadRecordView.this.context instanceof BaseARActivity) {
                            ((BaseARActivity) OnlineReadRecordView.this.context).dismissCurrentDialog();
                        }
                        Toast.makeText(OnlineReadRecordView.this.context, OnlineReadRecordView.this.context.getString(R.string.record_video_not_support), Toast.LENGTH_SHORT).show();
                        break;
                    }
                }
            }
        }
    };
	/**
	 * Cancelling the timer first keeps its onFinish from calling stopRecord a second time.
	 * RecNow.stopRecord then leads to the onStop callback, which reads saveOnStop. Resetting the
	 * chronometer base makes the next start count from zero.
	 */
	private void stopVideoRecord() {
		if (!((BaseARActivity) this.context).isARMv7CPU()) {
			return;
		}

        cancelCountDown();

		recordButton.setBackgroundResource(R.drawable.video_red);
		RecNow.stopRecord();
		cameraButton.setVisibility(View.VISIBLE);
		recording = false;
		if (chronometer != null) {
			chronometer.setBase(SystemClock.elapsedRealtime());
			chronometer.setVisibility(View.GONE);
			chronometer.stop();
		}
		elapsedSeconds = 0;
	}

	private void registerRecNowListeners() {
        RecNow.setOnStartListener(new RecNow.OnStartListener() {
            @Override
            public void onStart(int count, int framerate, String path) {
                // Any earlier timer is cancelled before a fresh 7-second one starts, so each new
                // recording gets the full window; the timer's constructor also sets the button
                // image and closes the dialog.
                cancelCountDown();

                if (OnlineReadRecordView.this.context instanceof BaseARActivity) {
                    ((BaseARActivity) OnlineReadRecordView.this.context).MsgShowWaterMark();
                }
                countDownTimer = new RecordCountDownTimer();
                countDownTimer.start();
                ((BaseARActivity) OnlineReadRecordView.this.context).dismissCurrentDialog();
            }
        });

		RecNow.setOnStopListener(new RecNow.OnStopListener() {
			@Override
			public void onStop(int stop, int framerate, final String path) {
				if (nameText != null) {
					nameText.setVisibility(View.VISIBLE);
				}
                if (OnlineReadRecordView.this.context instanceof BaseARActivity) {
                    ((BaseARActivity)OnlineReadRecordView.this.context).MsgHideWaterMark();
                }

				// 保存录制的视频 开启子线程保存
                if (saveOnStop) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (handler != null) {
                                handler.sendEmptyMessage(1);
                            }
                            AppUtils.getInstance().saveVideoToAlbum(OnlineReadRecordView.this.context, path);
                            if (handler != null) {
                                handler.sendEmptyMessage(2);
                            }
                        }
                    }).start();
                } else {
                    FileUtils.deleteFile(path);
                }
                // Cleared so any stop not set up through stopRecord(true) discards its file.
                saveOnStop = false;
            }
        });
        RecNow.setOnPauseListener(new RecNow.OnPauseListener() {
            @Override
            public void onPause() {
                // A pause ends the recording, and its file is deleted.
                stopRecord(false);
            }
        });
    }

    public void resetGallerySelection() {
        selectGalleryItem(0);
    }

	/**
	 * Ignored while the countdown timer is active, so the mode cannot change mid-recording, and
	 * when the position is already selected. Position 0 means photo and any other position video.
	 */
	public void selectGalleryItem(int position) {
        if (gallery != null) {
            if (isRecordingActive()) return;
            if (gallery.getSelectedItemPosition() == position) {
                return;
            }

            gallery.setSelection(position, true);
            if (this.context instanceof BaseARActivity) {
                ((BaseARActivity) this.context).stopOnLineTimer();
            }

            if (position == 0) {
                this.recordType = MXRConstant.UNITY_RECORD_TYPE.TAKE_PHOTO;
                recordButton.setBackgroundResource(R.drawable.select_btn_online_photo);
            } else {
                this.recordType = MXRConstant.UNITY_RECORD_TYPE.RECORD_VIDEO;
                recordButton.setBackgroundResource(R.drawable.video_red);
            }
            galleryAdapter.setSelectedPosition(position);
        }
    }

	public void selectPreviousItem(int position) {
		if (position > 0) {
			selectGalleryItem(position - 1);
		}
	}

	/**
	 * With two items, next from 0 selects 1 and next from 1 does nothing; previous mirrors this at
	 * 0.
	 */
	public void selectNextItem(int position) {
		if (position < galleryItems.size() - 1) {
			selectGalleryItem(position + 1);
		}
	}

	/**
	 * Same bounds as the horizontal pair; onFling uses these when the gallery stands vertical.
	 */
	public void selectPreviousItemVertical(int position) {
		if (position > 0) {
			selectGalleryItem(position - 1);
		}
	}

	public void selectNextItemVertical(int position) {
		if (position < galleryItems.size() - 1) {
			selectGalleryItem(position + 1);
		}
	}

	/**
	 * The flag must be stored before stopVideoRecord, because RecNow's stop callback reads it to
	 * save or delete.
	 */
	public void stopRecord(boolean saveOnStop) {
        this.saveOnStop = saveOnStop;
        stopVideoRecord();
	}

   /**
    * Returning true consumes every footer touch, so views under the footer never see them.
    */
   @Override
	public boolean onTouch(View v, MotionEvent event) {
		gestureDetector.onTouchEvent(event);
		return true;
	}

	/**
	 * The chronometer and its tick messages exist only in horizontal mode; the operation panel is
	 * hidden only for NormalBookOnLineReadFragment.
	 */
	public void startRecordingUi() {
		recordButton.setBackgroundResource(R.drawable.video_ing);
		if (chronometer != null) {
			chronometer.setVisibility(View.VISIBLE);
			cameraButton.setVisibility(View.GONE);
			chronometer.start();
			chronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
				@Override
				public void onChronometerTick(Chronometer chronometer) {
					handler.sendEmptyMessage(3);
				}
			});
		}
		if (fragment != null
				&& fragment instanceof NormalBookOnLineReadFragment) {
			operationView = rootView.findViewById(R.id.rl_operation);
			if (operationView != null) {
				operationView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 以动画切换选择栏与底部栏的显示
	 */
	public void animateFooter(boolean isShowCLose) {
		// With isShowCLose false, the vertical form slides downView down by the screen height
		// while the gallery fades in. The horizontal form slides footerLayoutRelative left by the
		// screen width while footerLayout fades in. True runs the same moves in reverse, and each
		// takes 400 ms.
		ObjectAnimator moveAnimatorShow, alphaAnimatorShow;
		if (!isShowCLose) {
			if (verticalGallery) {
				// A running set is cancelled so two sets never drive the same properties at once.
				if (animatorSet != null && animatorSet.isRunning()) {
					animatorSet.cancel();
				}
				galleryContainer.setVisibility(View.VISIBLE);
				downView.setVisibility(View.VISIBLE);
				animatorSet = new AnimatorSet();

				moveAnimatorShow = ObjectAnimator.ofFloat(downView,
								"translationY",
								0,
								DisplayUtil.getScreenHeight(context));
				alphaAnimatorShow = ObjectAnimator.ofFloat(galleryContainer, "alpha", 0, 1.0f);
				animatorSet.play(moveAnimatorShow).with(alphaAnimatorShow);
				animatorSet.setDuration(400);
				animatorSet.start();
				animatorSet.addListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) {
						galleryContainer.setVisibility(View.VISIBLE);
					}

					@Override
					public void onAnimationRepeat(Animator animation) {

					}

					@Override
					public void onAnimationEnd(Animator animation) {
						galleryContainer.setVisibility(View.VISIBLE);
						downView.setVisibility(View.GONE);
					}

					@Override
					public void onAnimationCancel(Animator animation) {

					}
				});
			} else {
				if (animatorSet != null && animatorSet.isRunning()) {
					animatorSet.cancel();
				}
				footerLayoutRelative.setVisibility(View.VISIBLE);
				showFooter();
				animatorSet = new AnimatorSet();
				moveAnimatorShow = ObjectAnimator.ofFloat(footerLayoutRelative,
						"translationX",
						0,
						-DisplayUtil.getScreenWidth(context));
				alphaAnimatorShow = ObjectAnimator.ofFloat(footerLayout, "alpha", 0,
						1.0f);
				animatorSet.play(moveAnimatorShow).with(alphaAnimatorShow);
				animatorSet.setDuration(400);
				animatorSet.start();
				animatorSet.addListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) {				
					}

					@Override
					public void onAnimationRepeat(Animator animation) {
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						// At the end of the slide-out only footerLayout stays enabled, and it is
						// visible only if the model is showing.
						footerLayoutRelative.setVisibility(View.GONE);
						showFooter();
						footerLayoutRelative.setEnabled(false);
						footerLayout.setEnabled(true);
					}

					@Override
					public void onAnimationCancel(Animator animation) {

					}
				});

			}
		} else {
			if (verticalGallery) {
				if (animatorSet != null && animatorSet.isRunning()) {
					animatorSet.cancel();
				}
				galleryContainer.setVisibility(View.VISIBLE);
				downView.setVisibility(View.VISIBLE);
				animatorSet = new AnimatorSet();
				moveAnimatorShow = ObjectAnimator.ofFloat(downView, "translationY",
								DisplayUtil.getScreenHeight(context),
						0);
				alphaAnimatorShow = ObjectAnimator.ofFloat(galleryContainer, "alpha", 1.0f,
						0);
				animatorSet.play(moveAnimatorShow).with(alphaAnimatorShow);

				animatorSet.setDuration(400);
				animatorSet.start();
				animatorSet.addListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) {
					}

					@Override
					public void onAnimationRepeat(Animator animation) {
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						galleryContainer.setVisibility(View.GONE);
						downView.setVisibility(View.VISIBLE);
					}

					@Override
					public void onAnimationCancel(Animator animation) {
					}
				});
			} else {
				if (animatorSet != null && animatorSet.isRunning()) {
					animatorSet.cancel();
				}
				footerLayoutRelative.setVisibility(View.VISIBLE);
				showFooter();
				animatorSet = new AnimatorSet();
				moveAnimatorShow = ObjectAnimator.ofFloat(footerLayoutRelative,
						"translationX",
						-DisplayUtil.getScreenWidth(context),
						0);
				alphaAnimatorShow = ObjectAnimator.ofFloat(footerLayout,
						"alpha",
						1.0f, 0);
				animatorSet.play(moveAnimatorShow).with(alphaAnimatorShow);
				animatorSet.setDuration(400);
				animatorSet.start();
				animatorSet.addListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) {
					}

					@Override
					public void onAnimationRepeat(Animator animation) {

					}

					@Override
					public void onAnimationEnd(Animator animation) {
						// Reverse swap: the relative footer is enabled and raised above its
						// siblings so it is drawn and touched first.
						footerLayoutRelative.setEnabled(true);
						footerLayout.setEnabled(false);
						footerLayoutRelative.bringToFront();
					}

					@Override
					public void onAnimationCancel(Animator animation) {

					}
				});

			}
		}

	}

	/**
	 * Only ever shows the footer, and only while the fragment reports its model showing; it never
	 * hides it.
	 */
	public void showFooter() {
		if (this.fragment.isModelShowing) {
			footerLayout.setVisibility(View.VISIBLE);
		} 

	}

    /**
     * True from RecNow's onStart until the timer finishes or cancelCountDown stops it.
     */
    public boolean isRecordingActive() {
        return (countDownTimer != null && countDownTimer.isActive());
    }

    /**
     * Only an active timer is cancelled and dropped; a finished one stays referenced with active
     * false.
     */
    public void cancelCountDown() {
        if (countDownTimer != null) {
            if (countDownTimer.isActive()) {
                countDownTimer.setActive(false);
                countDownTimer.cancel();
                countDownTimer = null;
            }
        }
    }

	/**
	 * Compares the end and start positions of a fling, not its speed, against 70 pixels.
	 */
	private class GallerySwipeListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent downEvent, MotionEvent moveEvent,
                float velocityX, float velocityY) {
			if (verticalGallery) {
				// Dragging down more than 70 px moves to the next item, and dragging up moves
				// back.
				if ((moveEvent.getY() - downEvent.getY()) > 70) {
					selectNextItemVertical(gallery.getSelectedItemPosition());
				} else if ((moveEvent.getY() - downEvent.getY()) < -70) {
					selectPreviousItemVertical(gallery.getSelectedItemPosition());
				}
			} else {
				// A drag from x=300 to x=200 gives -100 and selects the next item; a rightward
				// drag of over 70 px goes back.
				if ((moveEvent.getX() - downEvent.getX()) > 70) {
					selectPreviousItem(gallery.getSelectedItemPosition());
				} else if ((moveEvent.getX() - downEvent.getX()) < -70) {
					selectNextItem(gallery.getSelectedItemPosition());
				}
			}

            return true;
		}
	}

    /**
     * Caps a recording at 7000 ms with 50 ms ticks. warned starts true and is cleared at the first
     * tick with 2000 ms or less left. active is cleared by cancelCountDown or onFinish, and
     * onFinish stops and saves.
     */
    private class RecordCountDownTimer extends CountDownTimer {
        private boolean active = true;
        private boolean warned = true;

        public RecordCountDownTimer() {
            this(7000, 50);
        }

        public RecordCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            recordButton.setBackgroundResource(R.drawable.video_ing);
            ((BaseARActivity) OnlineReadRecordView.this.context).dismissCurrentDialog();
        }

        public void setActive(boolean active) {
            this.active = active;
        }

        public boolean isWarned() {
            return warned;
        }

        public boolean isActive() {
            return active;
        }

        @Override
        public void onFinish() {
            if (active) {
                active = false;
            }

            stopRecord(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (active) {
                if (millisUntilFinished <= 2000 && warned) {
                    warned = false;
                    recordButton.setBackgroundResource(R.drawable.video_ing);
                }
            }
        }
    }
}
