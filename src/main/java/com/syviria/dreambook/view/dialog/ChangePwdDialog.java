/*
 * First step of a password change: the user retypes the current password, which is posted with the
 * logged-in user id to the password-check endpoint. An isExisted value of 1 in the decoded reply
 * sends the host activity to its next step with the logged-in account and the "EmailAccount" type.
 * Any other value makes the host show a wrong-password message, and the forgot-password link jumps
 * the host to step 2. The host must be a SettingActivity, BindPhoneSuccessActivity or
 * UserInfoActivity, captured in onAttach; with any other host these outcomes do nothing.
 */
package com.syviria.dreambook.view.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.BindPhoneSuccessActivity;
import com.syviria.dreambook.activity.SettingActivity;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.LogUtil;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.ResponseDecoder;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.network.MxrJsonRequest;
import com.syviria.dreambook.util.network.ResponseChecker;
import com.syviria.react.UserInfoActivity;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePwdDialog extends ToolbarDialogFragment implements View.OnClickListener {
    /**
     * Host activity saved in onAttach; every view, resource and host call goes through it, and the
     * fragment lifecycle sets it before onCreateView runs.
     */
    private Context attachedContext;
    private ProgressBar loadingProgress;
    private TextView forgetPasswordView;
    /**
     * Label inside the next button; its text shows the loading or idle state, and its colour shows
     * whether input exists.
     */
    private TextView originalPwdLabel;
    private RelativeLayout nextStepButton;
    private View deleteButton;
    private EditText passwordInput;

    /**
     * No arguments are stored; all state comes from the host in onAttach and from the views.
     */
    public static ChangePwdDialog newInstance() {
        return new ChangePwdDialog();
    }

    private void submitPassword() {
        // The body is built in getBody when the queue sends the request, so it carries the input
        // text as it is at that moment.
        MxrJsonRequest mxrJsonRequest = new MxrJsonRequest(Request.Method.POST,
                URLS.CHECK_PASSWORD, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // Error replies and network errors both end with a commit-failed toast and
                        // the loading state cleared.
                        if (ResponseChecker.isError(response)) {
                            hideLoading();
                            Toast.makeText(attachedContext, R.string.str_commit_failed, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        hideLoading();
                        // The payload sits encoded in the Body field and is decoded before
                        // parsing; if parsing fails, it only clears loading and prints the trace,
                        // with no message for the user.
                        String body = ResponseDecoder.decode(response.optString("Body"));

                        try {
                            JSONObject json = new JSONObject(body);
                            int isExisted = json.optInt("isExisted");

                            // The three host calls differ only in method name, and each receives
                            // the logged-in account and the EmailAccount type.
                            if (1 == isExisted) {
                                if (attachedContext instanceof SettingActivity) {
                                    ((SettingActivity) attachedContext).showAlertDialog(AppUtils.getInstance()
                                            .getLoggedInAccount(attachedContext), "EmailAccount");
                                } else if (attachedContext instanceof BindPhoneSuccessActivity) {
                                    ((BindPhoneSuccessActivity) attachedContext).goToChangePswStepThree(AppUtils.getInstance()
                                            .getLoggedInAccount(attachedContext), "EmailAccount");
                                } else if (attachedContext instanceof UserInfoActivity) {
                                    ((UserInfoActivity) attachedContext).showChangePwdInputDialog(AppUtils.getInstance()
                                            .getLoggedInAccount(attachedContext), "EmailAccount");
                                }
                            } else {
                                // Any isExisted value other than 1 is treated as a wrong password,
                                // including a missing key, which optInt reads as 0.
                                if (attachedContext instanceof SettingActivity) {
                                    ((SettingActivity) attachedContext).showMessage(attachedContext.getResources().getString(R.string.input_psw_error));
                                } else if (attachedContext instanceof BindPhoneSuccessActivity) {
                                    ((BindPhoneSuccessActivity) attachedContext).showErrorMessage(attachedContext.getResources().getString(R.string.input_psw_error));
                                } else if (attachedContext instanceof UserInfoActivity) {
                                    ((UserInfoActivity) attachedContext).showMessageDialog(attachedContext.getResources().getString(R.string.input_psw_error));
                                }
                            }
                        } catch (JSONException e) {
                            hideLoading();
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                hideLoading();
                Toast.makeText(attachedContext, R.string.str_commit_failed, Toast.LENGTH_SHORT).show();
                LogUtil.logDebug("error");
            }
        }) {

            @Override
            public byte[] getBody() {
                HashMap<String, Object> body = new HashMap<>();
                DatabaseHelper db = DatabaseHelper.getInstance(attachedContext);
                // The user id comes from the local login record, read at send time.
                int userID = db.getLoginUserId();
                body.put("userID", userID);
                body.put("userPassword", passwordInput.getText().toString());
                // encodeBody, inherited from MxrJsonRequest, turns the map into the bytes that are
                // posted.
                return encodeBody(body);
            }

        };
        RequestQueueManager.getInstance().addRequest(mxrJsonRequest);
    }

    /**
     * Each host shows its own step-2 screen; an unknown host makes this do nothing.
     */
    private void goToStepTwo() {
        // 2 is the second step of the password change flow
        if (attachedContext instanceof SettingActivity) {
            ((SettingActivity) attachedContext).showStatusDialog(2);
        } else if (attachedContext instanceof BindPhoneSuccessActivity) {
            ((BindPhoneSuccessActivity) attachedContext).goToChangePswStep(2);
        } else if (attachedContext instanceof UserInfoActivity) {
            ((UserInfoActivity) attachedContext).showBindPhoneDialog(2);
        }
    }

    public void hideLoading() {
        // Restores the idle label and re-applies the non-empty rule, so an empty input keeps the
        // button disabled after a reply.
        loadingProgress.setVisibility(View.GONE);
        originalPwdLabel.setText(attachedContext.getResources().getText(R.string.next_step));
        nextStepButton.setClickable(!TextUtils.isEmpty(passwordInput.getText()));
    }

    public void showLoading() {
        // Disabling the button while the check runs stops a second tap from queueing a duplicate
        // request.
        loadingProgress.setVisibility(View.VISIBLE);
        originalPwdLabel.setText(attachedContext.getResources().getText(R.string.next_step_now));
        nextStepButton.setClickable(false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        attachedContext = activity;
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            // Loading is shown before the request is queued, so the button is disabled at once.
            case R.id.btn_next_step:
                showLoading();
                submitPassword();
                break;
            case R.id.tv_forget_password:
                // Resets the loading UI before handing over to step 2.
                hideLoading();
                goToStepTwo();
                break;
            case R.id.btn_del:
                // Clearing the text fires afterTextChanged, which hides this button and disables
                // next.
                passwordInput.setText("");
                break;
        }
    }

    private void initViews(View view) {
        initToolbar(view);
        toolbar.setTitle(attachedContext.getResources()
                .getString(R.string.change_psw));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        passwordInput = (EditText) view.findViewById(R.id.et_input_psw);
        loadingProgress = (ProgressBar) view.findViewById(R.id.loading_progress);
        originalPwdLabel = (TextView) view.findViewById(R.id.tv_original_pwd);
        nextStepButton = (RelativeLayout) view.findViewById(R.id.btn_next_step);
        forgetPasswordView = (TextView) view.findViewById(R.id.tv_forget_password);
        // With the bind-phone host, the forgot-password link is hidden, so there the flow goes on
        // only by checking the password.
        if (attachedContext instanceof BindPhoneSuccessActivity) {
            forgetPasswordView.setVisibility(View.GONE);
        }
        deleteButton = view.findViewById(R.id.btn_del);
        nextStepButton.setOnClickListener(this);
        forgetPasswordView.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        // Must come after setOnClickListener, which makes a view clickable; the button stays
        // disabled until text is entered.
        nextStepButton.setClickable(false);
        passwordInput
                .addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start,
                                              int before, int count) {

                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // The white_100 label colour goes with an enabled next button, and white_7
                        // goes with a disabled one.
                        if (!TextUtils.isEmpty(s)) {
                            deleteButton.setVisibility(View.VISIBLE);
                            originalPwdLabel.setTextColor(attachedContext.getResources().getColor(R.color.white_100));
                            nextStepButton.setClickable(true);
                        } else {
                            deleteButton.setVisibility(View.GONE);
                            originalPwdLabel.setTextColor(attachedContext.getResources().getColor(R.color.white_7));
                            nextStepButton.setClickable(false);
                        }
                    }
                });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The base call is made first so rootView exists. The content must be added before
        // initViews, which calls initToolbar and looks up the views. The fragment returns
        // rootView, not the inflated content.
        super.onCreateView(inflater, container, savedInstanceState);
        View contentView = inflater.inflate(
                R.layout.dialog_change_password, null, false);
        addContentView(contentView);
        initViews(contentView);
        return rootView;
    }
}
