/*
 * Runs the password-change dialogs through network calls: goToChangePswStep opens the phone
 * dialog, checkMobileBinding asks the server whether that number exists and opens the code dialog,
 * goToChangePswStepThree opens the new-password dialog, and updatePassword or updatePasswordById
 * posts the new password. Each request callback returns the dialog that started it to its normal
 * toolbar and reports failures as toasts; a successful password post closes every open dialog.
 * checkMobileBinding needs phoneDialog and postPassword needs passwordDialog, so their opening
 * steps must come first.
 */
package com.syviria.dreambook.activity;

import android.os.Bundle;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.R;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.LogUtil;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.ResponseDecoder;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.network.DataServiceFacade;
import com.syviria.dreambook.util.network.MxrJsonRequest;
import com.syviria.dreambook.util.network.ResponseChecker;
import com.syviria.dreambook.view.dialog.CheckCodeDialog;
import com.syviria.dreambook.view.dialog.ResetPasswordDialog;
import com.syviria.dreambook.view.dialog.SetPasswordDialog;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shown once a phone is bound; it hosts the password dialogs the way SettingActivity does:
 * ChangePwdDialog checks the old password, ResetPasswordDialog asks for the phone, CheckCodeDialog
 * checks the SMS code and SetPasswordDialog sets the new password.
 */
public class BindPhoneSuccessActivity extends ToolbarActivity {

    /**
     * Reassigned each time its step opens; the latest dialog is the one the callbacks and
     * dismissDialogs act on.
     */
    private ResetPasswordDialog phoneDialog;
    private SetPasswordDialog passwordDialog;
    private CheckCodeDialog codeDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_phone_success_layout);
        toolbar.setTitle(R.string.bind_phone);
    }

    public void goToChangePswStep(int type) {
        phoneDialog = new ResetPasswordDialog(this, type);
        phoneDialog.show();
    }

    public void goToChangePswStepThree(String account, String verify) {
        passwordDialog = new SetPasswordDialog(this, account, verify);
        passwordDialog.show();
    }

    public void showErrorMessage(String message) {
        // Null or empty messages show nothing, so a server error without text gives no toast.
        if (!TextUtils.isEmpty(message)) {
            AppUtils2.getInstance().showToast(this, message);
        }
    }

    /** A registered number goes on to its SMS code; any other shows why it cannot. */
    public void checkMobileBinding(final int type, final String mobile) {
        // With no connected network the toast shows and the phone dialog is reset without any
        // request being sent.
        if (DataServiceFacade.getInstance().findConnectedNetwork(this) == null) {
            showErrorMessage(getString(R.string.network_error));
            phoneDialog.setupToolbar();
            return;
        }
        MxrJsonRequest request = new MxrJsonRequest(Request.Method.POST, URLS.USER_URL + "/check/mobile", null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Responses arriving after the activity is gone are ignored, so no dialog
                        // or toast is touched on a finished screen.
                        if (!isActivityAlive) {
                            return;
                        }
                        // Reset before branching, so every server answer, error or not, leaves the
                        // dialog usable again.
                        phoneDialog.setupToolbar();
                        if (ResponseChecker.isError(response)) {
                            showErrorMessage(ResponseChecker.getHeader(response).getErrMsg());
                            return;
                        }
                        try {
                            // The Body string is decoded by ResponseDecoder before it is parsed as
                            // a JSON object.
                            JSONObject body = new JSONObject(ResponseDecoder.decode(response.optString("Body")));
                            // Only isExists 1 counts as registered; a missing field reads as 0 and
                            // shows not_regist.
                            if (body.optInt("isExists") != 1) {
                                showErrorMessage(getString(R.string.not_regist));
                            } else if (type == 2) {
                                codeDialog = new CheckCodeDialog(BindPhoneSuccessActivity.this, type, mobile);
                                codeDialog.show();
                            } else {
                                showErrorMessage(getString(R.string.can_not_binding));
                            }
                        } catch (JSONException e) {
                            // A body that does not parse is only printed; the dialog has already
                            // been reset and no toast appears.
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The error callback resets the dialog without the isActivityAlive check
                        // the response callback makes.
                        phoneDialog.setupToolbar();
                        LogUtil.logDebug("error");
                    }
                }) {
            @Override
            public byte[] getBody() {
                // Built when the request is sent, from the mobile captured by the final parameter.
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("mobile", mobile);
                return encodeBody(params);
            }
        };
        RequestQueueManager.getInstance().addRequest(request);
    }

    /**
     * Sets the password by phone number, while updatePasswordById sets it for the logged-in user
     * id from DatabaseHelper; the two differ only in URL and field names.
     */
    public void updatePassword(String mobile, String password) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("mobile", mobile);
        params.put("pwd", password);
        postPassword(URLS.USER_URL + "/update/pwd", params);
    }

    public void updatePasswordById(String password) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("userID", DatabaseHelper.getInstance(this).getLoginUserId());
        params.put("userNewPassword", password);
        postPassword(URLS.USER_URL + "/update/user/password/id", params);
    }

    /**
     * Shared by both password updates; params is final so the anonymous request can encode it in
     * getBody.
     */
    private void postPassword(String url, final HashMap<String, Object> params) {
        if (DataServiceFacade.getInstance().findConnectedNetwork(this) == null) {
            showErrorMessage(getString(R.string.network_error));
            passwordDialog.setupToolbar();
            return;
        }
        MxrJsonRequest request = new MxrJsonRequest(Request.Method.POST, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (!isActivityAlive) {
                            return;
                        }
                        if (ResponseChecker.isError(response)) {
                            // On a server error the password dialog stays open and is reset, so
                            // the user can try again.
                            passwordDialog.setupToolbar();
                            showErrorMessage(ResponseChecker.getHeader(response).getErrMsg());
                            return;
                        }
                        // showErrorMessage also serves for the success toast.
                        showErrorMessage(getString(R.string.revise_pwd_success));
                        dismissDialogs();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        passwordDialog.setupToolbar();
                        LogUtil.logDebug("error");
                    }
                }) {
            @Override
            public byte[] getBody() {
                return encodeBody(params);
            }
        };
        RequestQueueManager.getInstance().addRequest(request);
    }

    /**
     * Each dialog is checked for null and for showing, since a flow need not have opened all
     * three.
     */
    private void dismissDialogs() {
        if (passwordDialog != null && passwordDialog.isShowing()) {
            passwordDialog.dismiss();
        }
        if (codeDialog != null && codeDialog.isShowing()) {
            codeDialog.dismiss();
        }
        if (phoneDialog != null && phoneDialog.isShowing()) {
            phoneDialog.dismiss();
        }
    }
}
