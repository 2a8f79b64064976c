/*
 * Shows a dialog that neither the back key nor an outside touch can close, with two lines of text.
 * Each line is built by putting the message or the count between a pair of string resources.
 * Pressing the confirm button dismisses it. If the host is a BaseARActivity, it also asks that
 * activity to show a toast dialog for 2000 ms.
 */
package com.syviria.dreambook.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.BaseARActivity;

public class ActivitySucceedDialog extends Dialog implements View.OnClickListener {

    private Context context = null;
    private String message = null;
    private int count = 0;

    public ActivitySucceedDialog(Context context, String message, int count) {
        super(context, R.style.Model_Dialog_Transparent);
        this.context = context;
        this.message = message;
        this.count = count;
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    private void initViews() {
        TextView textView1 = (TextView) findViewById(R.id.textView1);
        TextView textView2 = (TextView) findViewById(R.id.textView2);
        Button btn_confirm = (Button) findViewById(R.id.btn_confirm);
        btn_confirm.setOnClickListener(this);

        // Each line is plain concatenation: a resource prefix, the value, then a resource suffix.
        // With a count of 3, the second line reads asd_give1 + "3" + asd_give2.
        textView1.setText(context.getString(R.string.asd_lock1) + message + context.getString(R.string.asd_lock2));
        textView2.setText(context.getString(R.string.asd_give1) + count + context.getString(R.string.asd_give2));
    }

    private void dismissIfShowing() {
        if (ActivitySucceedDialog.this.isShowing()) {
            ActivitySucceedDialog.this.dismiss();
        }
    }

    @Override
    public void onClick(View view) {
        // A null view is ignored, so the switch below never dereferences null.
        if(view == null){
            return;
        }

        switch (view.getId()) {
            case R.id.btn_confirm:
                this.dismissIfShowing();

                // The dialog is already dismissed at this point. Only a BaseARActivity host gets
                // the toast request; any other context simply sees the dialog close.
                if(context instanceof BaseARActivity){
                    ((BaseARActivity) context).showToastDialog(context.getString(R.string.need_scan_activate_message),2000);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, because findViewById searches this content and
        // would return null before it.
        setContentView(R.layout.dialog_activitesucceed_layout);
        initViews();
    }
}
