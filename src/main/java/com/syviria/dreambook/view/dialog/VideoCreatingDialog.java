package com.syviria.dreambook.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.syviria.dreambook.R;
import com.syviria.dreambook.util.AppUtils;

/**
 * Shown while a recorded AR video is being written; the reader dismisses it when the video is
 * ready.
 */
public class VideoCreatingDialog extends Dialog {

	public VideoCreatingDialog(Context context) {
		super(context, R.style.Model_Dialog_Transparent);
		Window window = getWindow();
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setCancelable(false);
		setCanceledOnTouchOutside(false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_book_loading_layout);
		AppUtils.getInstance().startLoadingAnimation(findViewById(R.id.iv_loading));
	}
}
