/*
 * Shows a spinning loading image with a simulated percentage. onCreate inflates the layout, starts
 * the rotation and starts a Timer whose ticks move to the UI thread to raise the number. complete
 * sets the number to 100 directly.
 */
package com.syviria.dreambook.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.syviria.dreambook.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 
 * 加载进度对话框
 *
 */
public class ProgressLoadingDialog extends Dialog {

    private int progress;
    private View loadingView;
    private TextView numText;
    private Timer progressTimer;
    private Context context;

    private void setProgress(int progress) {
	if (numText != null) {
	    numText.setText(String.valueOf(progress));
	    // Progress is stored only once numText exists, so calls made before onCreate change
	    // nothing.
	    this.progress = progress;
	}
    }

    private void stopTimer() {
	if (progressTimer != null) {
	    progressTimer.cancel();
	    progressTimer = null;
	}
    }

    private void startTimer() {
	progressTimer = new Timer();
	progressTimer.schedule(new TimerTask() {

	    @Override
	    public void run() {
		// The context is cast to Activity here, so ticks reach the UI thread only when the dialog
		// was built with an Activity.
		if (context != null)
		    ((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
			    int tempProgress = getProgress();
			    // Starting at 0, each 500 ms tick adds 5. At 90 it still advances to 95, and the
			    // next tick sees 95 and cancels the timer, so the number holds at 95 from about
			    // 9.5 s until complete is called.
			    if (tempProgress <= 90) // 模拟进度，每次推进5
				setProgress(tempProgress + 5);
			    else
				// 当进度超过90时结束定时器，等待操作完成
				stopTimer();
			}
		    });
	    }
	}, 500, 500);
    }

    private void initViews() {
	numText = (TextView) this.findViewById(R.id.tv_num);
	loadingView = this.findViewById(R.id.iv_loading_mun);

	Animation loadingAnimator = AnimationUtils.loadAnimation(context,
		R.anim.rotateloading);

	loadingView.startAnimation(loadingAnimator);
    }

    private int getProgress() {
	return progress;
    }

    public void complete() {
	setProgress(100);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.dialog_progress_loading_layout);
	initViews();
	startTimer();
    }

    /**
     * Protected, so instances are created only from this package or from subclasses.
     */
    protected ProgressLoadingDialog(Context context) {
	super(context);
	this.context = context;
    }

}
