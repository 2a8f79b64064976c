package com.syviria.dreambook.model;

import android.content.Context;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Button callback of the not-enough-memory notice: closes it and, when "do not tell me again" is
 * ticked, turns the notice off.
 */
public class MemoryNotEnoughCallback implements MaterialDialog.SingleButtonCallback {

	/**
	 * The flag AppUtils.getDefaultFlag reads (its "app_utils" preferences, key "memory_tip").
	 */
	private static final String PREFS_NAME = "app_utils";

	private static final String KEY_MEMORY_TIP = "memory_tip";

	protected Context mContext;

	protected AtomicBoolean mNotTip;

	public MemoryNotEnoughCallback(Context context, AtomicBoolean notTip) {
		mContext = context;
		mNotTip = notTip;
	}

	@Override
	public void onClick(MaterialDialog dialog, DialogAction which) {
		dialog.dismiss();
		if (mNotTip.get()) {
			mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
					.putBoolean(KEY_MEMORY_TIP, false).commit();
		}
	}

	/**
	 * For callers that add their own step after the notice closes.
	 */
	public static class SubMemoryNotEnoughCallback extends MemoryNotEnoughCallback {

		public SubMemoryNotEnoughCallback(Context context, AtomicBoolean notTip) {
			super(context, notTip);
		}
	}
}
