/*
 * Counts a rest that cannot be cancelled down once a second, then closes and resumes the host's
 * Unity player when the host is a PanoramaSafetyActivity. onCreate reads the count from the
 * arguments and the view draws it. onStart starts a handler tick that lowers the count each
 * second. When the count reaches zero the tick is removed, the dialog is dismissed and the player
 * resumes.
 */
package com.syviria.dreambook.view.dialog;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.PanoramaSafetyActivity;

/**
 * The forced rest of the VR reader: counts the rest down second by second, then closes and lets
 * the paused Unity player run again. It cannot be cancelled.
 */
public class PauseUnityDialog extends DialogFragment {

	private static final String REMAIN_TIME = "remainTime";

	private int remainTime;
	private TextView remainText;
	private final Handler handler = new Handler();

	/**
	 * Example: starting from 3, the tick shows 2 after one second and 1 after two. At three
	 * seconds it reaches 0 and finishes instead of posting again, so the rest lasts remainTime
	 * seconds.
	 */
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			remainTime--;
			if (remainTime <= 0) {
				finishRest();
				return;
			}
			showRemainTime();
			handler.postDelayed(this, 1000);
		}
	};

	public static PauseUnityDialog newInstance(int remainTime) {
		PauseUnityDialog dialog = new PauseUnityDialog();
		Bundle args = new Bundle();
		args.putInt(REMAIN_TIME, remainTime);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Missing arguments give 0, which makes onStart end the rest at once.
		remainTime = getArguments() != null ? getArguments().getInt(REMAIN_TIME) : 0;
		setCancelable(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		View view = inflater.inflate(R.layout.dialog_pause_unity_layout, container, false);
		remainText = (TextView) view.findViewById(R.id.tv_pause_remain);
		showRemainTime();
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		if (remainTime <= 0) {
			finishRest();
		} else {
			// Removing the tick first stops a second onStart from queuing two ticks, which would
			// count down twice a second.
			handler.removeCallbacks(tick);
			handler.postDelayed(tick, 1000);
		}
	}

	@Override
	public void onDestroyView() {
		// Stops the count once the view is gone, so the tick neither updates nor finishes a dialog
		// that is being torn down.
		handler.removeCallbacks(tick);
		super.onDestroyView();
	}

	private void showRemainTime() {
		if (remainText != null) {
			remainText.setText(getString(R.string.pause_unity_remain, remainTime));
		}
	}

	private void finishRest() {
		handler.removeCallbacks(tick);
		// State loss is allowed because onStop does not stop the tick, so it may fire after the
		// host has saved its state.
		dismissAllowingStateLoss();
		if (getActivity() instanceof PanoramaSafetyActivity) {
			((PanoramaSafetyActivity) getActivity()).getUnityPlayer().resume();
		}
	}
}
