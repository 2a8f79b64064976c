package com.syviria.dreambook.view.dialog;

import android.app.Dialog;
import android.content.Context;

import com.syviria.dreambook.R;

/**
 * A borderless, untitled dialog on a transparent window, for short messages whose layout the
 * caller sets.
 */
public class ToastDialog extends Dialog {

    public ToastDialog(Context context) {
        super(context, R.style.ToastDialogStyle);
    }
}
