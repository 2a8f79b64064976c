package com.syviria.dreambook.view.widget;

import android.content.Context;
import android.graphics.text.LineBreaker;
import android.os.Build;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * A TextView whose lines are stretched to both edges where the platform supports it.
 */
public class JustifyTextView extends AppCompatTextView {

    public JustifyTextView(Context context) {
        this(context, null);
    }

    public JustifyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setJustificationMode(LineBreaker.JUSTIFICATION_MODE_INTER_WORD);
        }
    }
}
