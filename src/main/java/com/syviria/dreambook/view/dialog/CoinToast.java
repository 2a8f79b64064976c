package com.syviria.dreambook.view.dialog;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

/**
 * A centred toast telling how many coins were earned.
 */
public class CoinToast {

	private final Toast toast;

	public CoinToast(Context context, String text) {
		toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
	}

	public void show() {
		toast.show();
	}
}
