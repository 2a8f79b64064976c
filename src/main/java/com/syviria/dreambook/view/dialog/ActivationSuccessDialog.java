/*
 * Builds a non-cancellable AlertDialog with one confirm button. The button's click handler is
 * attached once the dialog is shown, so the dialog closes first and then the page's listener runs.
 */
package com.syviria.dreambook.view.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.syviria.dreambook.R;

/**
 * Tells that the activation succeeded (with a coin reward); its button hands the click to the
 * listener the page gave.
 */
public class ActivationSuccessDialog extends MxrDialogFragment {

	private View.OnClickListener listener;

	public static ActivationSuccessDialog newInstance(View.OnClickListener listener) {
		ActivationSuccessDialog dialog = new ActivationSuccessDialog();
		dialog.listener = listener;
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Back presses and outside taps are ignored, so the confirm button is the only way to
		// close the dialog.
		setCancelable(false);
		final AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setMessage(R.string.activate_suc)
				.setPositiveButton(R.string.confirm_message, null)
				.create();
		// getButton has no button to return before the dialog is shown, so the handler is set in
		// onShow. It replaces the builder's default click handling for the positive button.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface d) {
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The dismiss runs before the listener, and the state-loss variant does
						// not throw if the host's state was already saved.
						dismissAllowingStateLoss();
						if (listener != null) {
							listener.onClick(v);
						}
					}
				});
			}
		});
		return dialog;
	}
}
