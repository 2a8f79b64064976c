/*
 * Records one audio clip through the host BaseARActivity's UGC record methods. In onCreate, after
 * 1500 ms a ding plays and the prepare animation gives way to the recording layout; 450 ms later
 * recording starts on its own if the dialog is still showing. The start/stop button then stops the
 * recording and, on success, hands the file path to the activity as a custom button of kind 2.
 * Cancel stops recording and deletes the file on a background thread. Both paths end in
 * releaseRecorder, which releases the activity's recorder and dismisses the dialog.
 */
package com.syviria.dreambook.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.BaseARActivity;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.FileUtils;

public class AudioCaptureDialog extends Dialog implements View.OnClickListener {

    /**
     * Stays null when the base path passed in is empty; startRecording then returns false at once.
     */
    private String recordingPath = null;
    /**
     * Decides what the start/stop button means: false begins recording, true stops and saves.
     */
    private boolean recording = false;
    private Button startStopButton = null;
    private String ongoingMessage = null;
    private TextView titleView = null;
    private View audioAnimationView = null;
    private View redCircleView = null;
    private Context context = null;
    private View audioLayout = null;
    private View prepareAnimationView = null;
    private Chronometer chronometer = null;
    /**
     * Time of the last accepted click, used by the 1 s debounce in onClick.
     */
    private long lastClickTime = 0;

    public AudioCaptureDialog(Context context, String recordingPathBase) {
        super(context, R.style.AR_Operation_theme);
        this.context = context;
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        if (!TextUtils.isEmpty(recordingPathBase)) {
            // The name is the base path plus epoch milliseconds plus ".3gpp". A base "/rec/" at
            // 1000 ms gives "/rec/1000.3gpp".
            recordingPath = recordingPathBase + System.currentTimeMillis() + ".3gpp";
        }
    }

    private void initViews() {
        this.ongoingMessage = context.getString(R.string.audio_ongoing_message);
        titleView = (TextView) findViewById(R.id.tv_title);
        startStopButton = (Button) findViewById(R.id.btn_start_stop);
        startStopButton.setOnClickListener(this);
        audioAnimationView = (View) findViewById(R.id.iv_audio_animation);
        redCircleView = (View) findViewById(R.id.iv_red_circle);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        audioLayout = (View) findViewById(R.id.rl_audio);
        // Hidden until the first delayed runnable in onCreate swaps it in for the prepare
        // animation.
        audioLayout.setVisibility(View.GONE);
        chronometer = (Chronometer) findViewById(R.id.chronometer);

        prepareAnimationView = (View) findViewById(R.id.iv_audio_prepare_animation);
        AppUtils.getInstance().startAnimation(prepareAnimationView);
    }

    /**
     * Returns false, leaving the chronometer untouched, when there is no path or the host is not a
     * BaseARActivity. Otherwise it shows and starts the chronometer and returns startUGCRecord's
     * result.
     */
    private boolean startRecording() {
        if (TextUtils.isEmpty(recordingPath)) return false;
        if (context instanceof BaseARActivity) {
            chronometer.setVisibility(View.VISIBLE);
            chronometer.start();
            return ((BaseARActivity) context).startUGCRecord(recordingPath);
        }
        return false;
    }

    private boolean stopRecording() {
        if (context instanceof BaseARActivity) {
            chronometer.stop();
            return ((BaseARActivity) context).stopUGCRecord();
        }
        return false;
    }


    /**
     * recording is set to true whatever startRecording returns, so the next start/stop click
     * always takes the stop branch.
     */
    private void beginRecording() {
        AppUtils.getInstance().startAnimation(redCircleView);
        AppUtils.getInstance().startAnimation(audioAnimationView);
        this.startRecording();
        recording = true;
        titleView.setText(ongoingMessage);
    }

    /**
     * Releases the host's recorder before dismissing. Both the cancel branch and the stop branch
     * end here.
     */
    private void releaseRecorder() {
        if (context instanceof BaseARActivity) {
            ((BaseARActivity) context).releaseUGCRecord();
        }
        if (AudioCaptureDialog.this.isShowing()) {
            AudioCaptureDialog.this.dismiss();
        }
    }

    @Override
    public void onClick(View view) {

        if (view == null) {
            return;
        }

        // Drops any click within 1000 ms of the last accepted one. A click at 5000 ms followed by
        // one at 5600 ms ignores the second.
        if (System.currentTimeMillis() - lastClickTime < 1 * 1000) {
            return;
        }

        lastClickTime = System.currentTimeMillis();

        switch (view.getId()) {
            case R.id.btn_cancel:
                // Recording is stopped first. The file is then deleted off the UI thread, so the
                // dialog can close without waiting for the file system.
                this.stopRecording();
                new Thread(
                        new Runnable() {
                            @Override
                            public void run() {
                                FileUtils.deleteFile(recordingPath);
                            }
                        }
                ).start();
                this.releaseRecorder();
                break;
            case R.id.btn_start_stop:
                if (!recording) {
                    this.beginRecording();
                } else {
                    // The path goes to the activity only when stopUGCRecord reports success; a
                    // failed stop still releases and dismisses.
                    if (this.stopRecording()) {
                        if (context instanceof BaseARActivity) {
                            ((BaseARActivity) context).addCustomButton(recordingPath, 2);
                        }
                    }
                    this.releaseRecorder();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_audio_capture_layout);
        this.initViews();
        // This timing chain waits 1500 ms, plays the ding and shows the recording layout, then
        // waits 450 ms more and begins recording.
        titleView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (context instanceof BaseARActivity) {
                    ((BaseARActivity) context).playAudio(R.raw.ding);
                }
                prepareAnimationView.setVisibility(View.GONE);
                audioLayout.setVisibility(View.VISIBLE);
                titleView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // If cancel dismissed the dialog during the wait, this check keeps
                        // recording from starting after the dialog has gone.
                        if (AudioCaptureDialog.this.isShowing()) {
                            beginRecording();
                        }
                    }
                }, 450);
            }
        }, 1500);
    }
}
