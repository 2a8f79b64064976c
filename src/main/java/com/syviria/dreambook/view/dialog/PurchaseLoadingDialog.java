package com.syviria.dreambook.view.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * The spinner shown while the purchase mode of a book is asked for; it cannot be cancelled.
 */
public class PurchaseLoadingDialog extends MxrDialogFragment {

	public static PurchaseLoadingDialog newInstance() {
		return new PurchaseLoadingDialog();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(new ProgressBar(getActivity()));
		dialog.setCanceledOnTouchOutside(false);
		setCancelable(false);
		return dialog;
	}

	@Override
	public void dismiss() {
		// The purchase answer can come back before the show transaction has run.
		if (getFragmentManager() != null) {
			dismissAllowingStateLoss();
		}
	}
}
