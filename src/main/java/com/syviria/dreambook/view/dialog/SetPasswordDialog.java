/*
 * Collects a new password twice and hands it to the host activity that opened the dialog. onCreate
 * builds the sliding, toolbar-topped layout, then looks up the views and attaches listeners. A
 * text watcher on each field keeps a two-bit mask of which fields are non-empty, and the finish
 * button is enabled only while both bits are set. Tapping finish shows a loading state, checks
 * that both entries match and are 6 to 16 characters long, then calls the update method of
 * whichever supported activity type the context is.
 */
package com.syviria.dreambook.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.BindPhoneSuccessActivity;
import com.syviria.dreambook.activity.LoginNewActivity;
import com.syviria.dreambook.activity.SettingActivity;
import com.syviria.dreambook.util.DialogHelper;
import com.syviria.react.UserInfoActivity;

public class SetPasswordDialog extends ToolbarDialog implements View.OnClickListener{

    private Button spareButton = null;

    private RelativeLayout finishButton = null;

    protected EditText passwordInput = null;

    protected EditText confirmInput = null;

    private TextView statusText;

    private ProgressBar loadingBar;

    /**
     * The host activity; onClick tests its runtime type to decide which update method receives the
     * password.
     */
    protected Context context = null;

    /**
     * Time of the last accepted click, used to drop repeated taps on any of the three buttons.
     */
    private long lastClickTime = 0L;

    private Button clearPasswordButton = null;

    private Button clearConfirmButton = null;

    // bit 1: password field non-empty, bit 2: confirm field non-empty
    private int fieldFlags = 0;

    private Dialog dialog = null;
    
    private final int modeReset = 2;
    private final int modeSetting = 1;
    private final int modeBind = 3;
    
    /**
     * Account passed to the host's update call when no verification code was given.
     */
    private String account = null;

	/**
	 * Set only by the three-argument constructor; when it is non-empty, Setting and
	 * BindPhoneSuccess hosts get the id-based update, which takes only the password.
	 */
	private String verifyCode = null;
    
    public SetPasswordDialog(Context aContext, String aAccount) {
        super(aContext);
        this.context = aContext;
        this.account = aAccount;
        this.setCancelable(false);
        this.setCanceledOnTouchOutside(true);
    }

    public SetPasswordDialog(Context aContext, String aAccount, String aVerify) {
        super(aContext);
        this.context = aContext;
        this.account = aAccount;
        this.verifyCode = aVerify;
        this.setCancelable(false);
        this.setCanceledOnTouchOutside(true);
    }

    private void initViews() {
        // The toolbar field is already set at this point, because onCreate calls setContentView
        // first and ToolbarDialog looks the toolbar up there.
        this.toolbar.setTitle(context.getResources().getString(R.string.pssword_to_find));
        // This replaces the navigation listener that ToolbarDialog attached, so the up arrow
        // dismisses only while the dialog is showing.
        this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissIfShowing();
            }
        });
        this.finishButton = (RelativeLayout) findViewById(R.id.btn_finish);
        this.passwordInput = (EditText) findViewById(R.id.et_psw);
        this.confirmInput = (EditText) findViewById(R.id.et_confirm_psw);
        this.clearPasswordButton = (Button) findViewById(R.id.btn_del1);
        this.clearConfirmButton = (Button) findViewById(R.id.btn_del2);
        this.statusText = (TextView) findViewById(R.id.tv_finish);
        this.loadingBar = (ProgressBar) findViewById(R.id.loading_progress);

    }

    private void bindListeners() {
        this.clearPasswordButton.setOnClickListener(this);
        this.clearConfirmButton.setOnClickListener(this);
        this.finishButton.setOnClickListener(this);
        this.passwordInput.addTextChangedListener(new PasswordWatcher(1));
        this.confirmInput.addTextChangedListener(new PasswordWatcher(2));
        // The finish button starts disabled and only the text watchers enable it, once both fields
        // hold text.
        this.finishButton.setEnabled(false);
    }

    private void dismissIfShowing() {
        if (this.isShowing()) {
            this.dismiss();
        }
    }

    /**
     * Reads the current field text, so every check in onClick sees what is typed at that moment.
     */
    protected String getInputText(EditText aInput) {
        return aInput.getText().toString();
    }

    /**
     * Reverts what showLoading did: it hides the progress bar and makes the finish button
     * clickable again. onClick calls it whenever validation fails.
     */
    public void setupToolbar() {
        this.loadingBar.setVisibility(View.GONE);
        this.statusText.setText(context.getResources().getText(R.string.finish));
        this.finishButton.setClickable(true);
    }

    protected void showMessage(final String aMessage) {
        // The message box cannot be cancelled, so the user must press the confirm button, which
        // only closes it.
        DialogHelper.defaultDialog(context).getBuilder().cancelable(false).content(aMessage)
                .positiveText(context.getResources().getString(R.string.confirm_message))
                .onPositive(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {

                    @Override
                    public void onClick(com.afollestad.materialdialogs.MaterialDialog aDialog, com.afollestad.materialdialogs.DialogAction aWhich) {
                        aDialog.dismiss();
                    }
                }).show();
    }

    public void showLoading() {
        this.loadingBar.setVisibility(View.VISIBLE);
        this.statusText.setText(context.getResources().getText(R.string.finish));
        // Making the button unclickable while loading stops a second submit; on a valid entry this
        // state is left in place after the host call.
        this.finishButton.setClickable(false);
    }
    
    @Override
    public void onClick(View aView) {
        // ignore clicks that follow the previous one within 800 ms
        if(System.currentTimeMillis() - lastClickTime < 800) {
            return;
        }
        // The timestamp is updated before the null check, so even a null view restarts the 800 ms
        // window.
        lastClickTime = System.currentTimeMillis();
        if(aView == null) {
            return;
        }
        String message;
        switch(aView.getId()) {
            case R.id.btn_del1:
                // Clearing the text fires the watcher with an empty value, which clears this
                // field's bit and disables the finish button.
                this.passwordInput.setText("");
                this.clearPasswordButton.setVisibility(View.INVISIBLE);
                break;
            case R.id.btn_del2:
                this.confirmInput.setText("");
                this.clearConfirmButton.setVisibility(View.INVISIBLE);
                break;
            case R.id.btn_finish:
            	this.showLoading();
            	// Each host branch runs the same checks: equality first, then length, so a short
            	// pair that does not match reports the mismatch. For example "abc" and "abd" gives
            	// password_not_same, while "abc12" twice gives psw_len_wrong.
            	if(context instanceof LoginNewActivity){
            		if(this.getInputText(this.passwordInput).equals(this.getInputText(this.confirmInput))) {
                        if(this.getInputText(this.passwordInput).length()<6||this.getInputText(this.passwordInput).length()>16){
                        	this.setupToolbar();
                            message = context.getResources().getString(R.string.psw_len_wrong);
                            this.showMessage(message);
                            // This break leaves the whole switch, so no update call is made after
                            // a length error.
                            break;
                        }
                        //修改密码
                        ((LoginNewActivity)context).updatePassword(account,this.getInputText(this.passwordInput));
                    } else {
                    	this.setupToolbar();
                        message = context.getResources().getString(R.string.password_not_same);
                        this.showMessage(message);
                    }
            	}else if(context instanceof SettingActivity){
            		if(this.getInputText(this.passwordInput).equals(this.getInputText(this.confirmInput))) {
                        if(this.getInputText(this.passwordInput).length()<6||this.getInputText(this.passwordInput).length()>16){
                        	this.setupToolbar();
                            message = context.getResources().getString(R.string.psw_len_wrong);
                            this.showMessage(message);
                            break;
                        }
                        //修改密码
						if(!TextUtils.isEmpty(this.verifyCode)){
							((SettingActivity)context).updatePasswordById(this.getInputText(this.passwordInput));
						}else{
							((SettingActivity)context).updatePassword(account,this.getInputText(this.passwordInput));
						}
                    } else {
                    	this.setupToolbar();
                        message = context.getResources().getString(R.string.password_not_same);
                        this.showMessage(message);
                    }
            	}else if(context instanceof UserInfoActivity){
            		if(this.getInputText(this.passwordInput).equals(this.getInputText(this.confirmInput))) {
                        if(this.getInputText(this.passwordInput).length()<6||this.getInputText(this.passwordInput).length()>16){
                        	this.setupToolbar();
                            message = context.getResources().getString(R.string.psw_len_wrong);
                            this.showMessage(message);
                            break;
                        }
                        //修改密码
                        ((UserInfoActivity)context).updatePassword(account,this.getInputText(this.passwordInput));
                    } else {
                    	this.setupToolbar();
                        message = context.getResources().getString(R.string.password_not_same);
                        this.showMessage(message);
                    }
            	}else if(context instanceof BindPhoneSuccessActivity){
            		if(this.getInputText(this.passwordInput).equals(this.getInputText(this.confirmInput))) {
                        if(this.getInputText(this.passwordInput).length()<6||this.getInputText(this.passwordInput).length()>16){
                        	this.setupToolbar();
                            message = context.getResources().getString(R.string.psw_len_wrong);
                            this.showMessage(message);
                            break;
                        }
                        //修改密码
						if(!TextUtils.isEmpty(this.verifyCode)){
							((BindPhoneSuccessActivity)context).updatePasswordById(this.getInputText(this.passwordInput));
						}else{
							((BindPhoneSuccessActivity)context).updatePassword(account,this.getInputText(this.passwordInput));
						}
                    } else {
                    	this.setupToolbar();
                        message = context.getResources().getString(R.string.password_not_same);
                        this.showMessage(message);
                    }
            	}
                break;
            default:
                break;
        }
    }

    /**
     * Watches one of the two password fields and keeps fieldFlags and the finish button in step
     * with it.
     */
    private class PasswordWatcher implements TextWatcher {

        /**
         * Either 1 or 2; it is both the field's case label and the bit it owns in fieldFlags.
         */
        private int fieldId = 0;

        public PasswordWatcher(int aFieldId) {
            this.fieldId = aFieldId;
        }

        @Override
        public void afterTextChanged(Editable aEditable) {
            // onTextChanged runs before this callback, so the mask already reflects the new text.
            // Both fields non-empty gives 3, which enables the button and brightens its label; any
            // other value disables and dims it.
            if(fieldFlags == 3) {
                SetPasswordDialog.this.finishButton.setEnabled(true);
                SetPasswordDialog.this.statusText.setTextColor(context.getResources().getColor(R.color.white_100));
            } else {
                SetPasswordDialog.this.finishButton.setEnabled(false);
                SetPasswordDialog.this.statusText.setTextColor(context.getResources().getColor(R.color.white_7));
            }
        }

        @Override
        public void beforeTextChanged(CharSequence aCharSequence, int aStart, int aCount, int aAfter) {

        }

        @Override
        public void onTextChanged(CharSequence aCharSequence, int aStart, int aBefore, int aCount) {
            switch(this.fieldId) {
                case 1:
                    if(!TextUtils.isEmpty(aCharSequence)) {
                        SetPasswordDialog.this.clearPasswordButton.setVisibility(View.VISIBLE);
                        // Setting the bit with OR makes repeated non-empty edits leave the mask
                        // unchanged.
                        SetPasswordDialog.this.fieldFlags = SetPasswordDialog.this.fieldFlags | 1;
                    } else if((SetPasswordDialog.this.fieldFlags & 1) == 1) {
                        SetPasswordDialog.this.fieldFlags = SetPasswordDialog.this.fieldFlags - 1;
                    }
                    break;
                case 2:
                    if(!TextUtils.isEmpty(aCharSequence)) {
                        SetPasswordDialog.this.clearConfirmButton.setVisibility(View.VISIBLE);
                        SetPasswordDialog.this.fieldFlags = SetPasswordDialog.this.fieldFlags | 2;
                    } else if((SetPasswordDialog.this.fieldFlags & 2) == 2) {
                        SetPasswordDialog.this.fieldFlags = SetPasswordDialog.this.fieldFlags - 2;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ToolbarDialog and BaseDialog handle this call, so the views that initViews looks up
        // exist afterwards.
        setContentView(R.layout.dialog_reset_finish_layout);
        this.initViews();
        this.bindListeners();
    }

}
