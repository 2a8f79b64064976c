/*
 * A title-less dialog fragment with a share button and a close button. Share dismisses the dialog
 * and asks the host AR activity, which must be set through setActivity before any share tap, to
 * open its share screen.
 */
package com.syviria.dreambook.view.dialog;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.BaseARActivity;

public class CanBabyShareDialog extends DialogFragment implements View.OnClickListener{

	private BaseARActivity activity;
	
	private long lastClickTime = 0;
	
	public void setActivity(BaseARActivity activity){
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
		// Taps within 800 ms of the last accepted tap are ignored and don't reset the timer. For
		// example, a tap accepted at 1000 is followed by an ignored tap at 1500, and a tap at 1900
		// is accepted again.
		if (System.currentTimeMillis() - lastClickTime < 800)
			return;
		lastClickTime = System.currentTimeMillis();
		switch (v.getId()) {
		case R.id.btn_share:
			this.dismiss();
			activity.goCustomShareSDKActivity();
			break;
		case R.id.iv_share_close:
			this.dismiss();
			break;
		default:
			break;
		}
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		return inflater.inflate(R.layout.dialog_canbaby_share_layout, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		view.findViewById(R.id.iv_share_close).setOnClickListener(this);
		view.findViewById(R.id.btn_share).setOnClickListener(this);
	}
}
