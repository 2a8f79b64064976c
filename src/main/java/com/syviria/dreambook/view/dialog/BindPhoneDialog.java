/*
 * Prompts the user to bind a phone number. The bind button launches BindPhoneActivity with the
 * user's ID for a result, but only from a MainManageActivity or LoginNewActivity host; the dialog
 * itself stays open. The "not bind" text and the toolbar navigation both dismiss the dialog.
 * Because dismiss is overridden, every dismissal from a LoginNewActivity host first passes the
 * user to onUserLoaded. Clicks within 800 ms of the last accepted one are dropped.
 */
package com.syviria.dreambook.view.dialog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.BindPhoneActivity;
import com.syviria.dreambook.activity.LoginNewActivity;
import com.syviria.dreambook.activity.MainManageActivity;
import com.syviria.dreambook.model.User;

public class BindPhoneDialog  extends ToolbarDialog implements View.OnClickListener {

    private Button bindPhoneButton;
    private Context context;
    /**
     * Request code the host activity receives in onActivityResult when BindPhoneActivity returns.
     */
    private final int requestCodeBindPhone = 101;
    private User user;

    private TextView notBindPhoneView;

    private long lastClickTime;

    public BindPhoneDialog(Context context, User user) {
        super(context);
        this.context = context;
        this.user = user;
        setCancelable(false);
        // On the platform Dialog, passing true here also turns cancelable back on. An outside
        // touch therefore cancels the dialog, and that runs through the overridden dismiss.
        setCanceledOnTouchOutside(true);
    }

    /**
     * Uses the toolbar supplied by ToolbarDialog, so it must run after setContentView in onCreate.
     */
    private void setupToolbar(){
        bindPhoneButton = (Button) findViewById(R.id.btn_bind_phone);
        notBindPhoneView = (TextView) findViewById(R.id.tv_not_bind_phone);
        toolbar.setTitle(R.string.bind_phone);
        bindPhoneButton.setOnClickListener(this);
        notBindPhoneView.setOnClickListener(this);
    }

    private void dismissIfShowing(){
        if(BindPhoneDialog.this.isShowing()){
            BindPhoneDialog.this.dismiss();
        }
    }

    @Override
    public void dismiss() {
        // Every close path runs through here, including the "not bind" link, the navigation icon
        // and cancel, so a LoginNewActivity host is always told about the user.
        if(context instanceof LoginNewActivity){
            ((LoginNewActivity) context).onUserLoaded(user);
        }
        super.dismiss();
    }

    @Override
    public void onClick(View view) {
        // The timestamp is updated before the null check, so even a null view click restarts the
        // 800 ms window.
        if(System.currentTimeMillis() - lastClickTime < 800){
            return;
        }
        lastClickTime = System.currentTimeMillis();

        if(view == null){
            return;
        }

        switch (view.getId()) {
            case R.id.btn_bind_phone:
                Intent intent = new Intent(context, BindPhoneActivity.class);
                intent.putExtra("userId", user.getUserID());
                // For any other kind of host the intent is built but never started.
                if (context instanceof MainManageActivity) {
                    ((MainManageActivity) context).startActivityForResult(intent, requestCodeBindPhone);
                } else if (context instanceof LoginNewActivity) {
                    ((LoginNewActivity) context).startActivityForResult(intent, requestCodeBindPhone);
                }
                break;
            case R.id.tv_not_bind_phone:
                this.dismissIfShowing();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_bind_phone_layout);
        this.setupToolbar();
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BindPhoneDialog.this.dismissIfShowing();
            }
        });
    }
}
