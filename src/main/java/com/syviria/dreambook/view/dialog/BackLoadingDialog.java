package com.syviria.dreambook.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.WindowManager;

import com.syviria.dreambook.R;

/**
 * Full-screen transparent dialog shown while a scene loads or is left; the caller sets its
 * content view.
 */
public class BackLoadingDialog extends Dialog {

    public BackLoadingDialog(Context context) {
        super(context, R.style.Model_Dialog_Transparent);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
