package com.syviria.dreambook.view.dialog;

import android.support.v7.widget.Toolbar;
import android.view.View;

import com.syviria.dreambook.R;
import com.syviria.dreambook.fragment.SlidingBaseDialogFragment;

/**
 * Sliding dialog whose content, put in with addContentView, holds a Toolbar with the id toolbar.
 * The toolbar's navigation button dismisses the dialog unless the subclass sets its own.
 */
public class ToolbarDialogFragment extends SlidingBaseDialogFragment {

    protected Toolbar toolbar;

    protected void initToolbar(View view) {
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
