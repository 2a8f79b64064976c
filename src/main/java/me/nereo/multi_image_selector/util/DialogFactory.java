/*
 * Builds the shared MaterialDialog base: it can be cancelled with back or an outside touch, has a
 * centered title, and uses mis_black_1 for the content and both buttons. Callers take its builder
 * through getBuilder() to add text and callbacks.
 */
package me.nereo.multi_image_selector.util;

import android.content.Context;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;

import me.nereo.multi_image_selector.R;

/**
 * 自定义样式的dialog
 */
public class DialogFactory {

    public static MaterialDialog buildStyledDialog(Context context) {
        return new MaterialDialog.Builder(context)
            .cancelable(true)
            .canceledOnTouchOutside(true)
            .titleGravity(GravityEnum.CENTER)
            .contentColor(context.getResources().getColor(R.color.mis_black_1))
            .positiveColor(context.getResources().getColor(R.color.mis_black_1))
            .negativeColor(context.getResources().getColor(R.color.mis_black_1))
            .build();
    }
}
