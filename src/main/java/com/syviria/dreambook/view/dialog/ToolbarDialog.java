/*
 * Adds a toolbar to the sliding dialog and makes it the host activity's support action bar, with
 * an up arrow that dismisses the dialog. The host context must be an AppCompatActivity.
 */
package com.syviria.dreambook.view.dialog;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.syviria.dreambook.R;

public class ToolbarDialog extends BaseDialog {

    protected AppCompatActivity activity = null;

    private Context hostContext = null;

    protected Toolbar toolbar;

    public ToolbarDialog(Context aContext) {
        super(aContext);
        this.hostContext = aContext;
        // The cast throws a ClassCastException when the dialog is built with any other kind of
        // context.
        this.activity = (AppCompatActivity) this.hostContext;
    }

    private void setupToolbar() {
        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        activity.setSupportActionBar(this.toolbar);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                ToolbarDialog.this.dismiss();
            }
        });
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Runs after the layouts are inflated, because the toolbar view is looked up inside them.
        setupToolbar();
    }
}
