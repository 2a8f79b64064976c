/*
 * Shows the result of a book review or a shelf change, and can open its detail page. Arguments are
 * read in onAttach and applied to the views in onCreateView. Look detail marks the shared message
 * read, opens MessagePushContentActivity with a signed URL and dismisses. Later only dismisses.
 */
package com.syviria.dreambook.view.dialog;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.MessagePushContentActivity;
import com.syviria.dreambook.model.Message;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.network.DataServiceFacade;

public class DIYCheckResultDialog extends DialogFragment implements View.OnClickListener {

    private TextView titleText;
    private TextView contentText;
    private Button detailButton;
    private Button laterButton;
    private String titleType;
    private String content;
    private String url;
    private Context context;
    private DatabaseHelper userStore;
    private int appId;
    /**
     * Static, so it is shared by every instance of this dialog. While it is null, look detail
     * skips marking a message read.
     */
    private static Message currentMessage;
    private int versionCode;
    private String channel;

    /**
     * Reads the login user's ID, account type and name into appId, versionCode and channel, which
     * are later used to sign the detail URL.
     */
    private void initViews(View rootView) {
        userStore = DatabaseHelper.getInstance(context);
        appId = userStore.getLoginUserId();
        versionCode = userStore.getLoginUserAccountType();
        channel = userStore.getLoginUserName();
        detailButton = (Button) rootView.findViewById(R.id.btn_look_detail);
        laterButton = (Button) rootView.findViewById(R.id.btn_look_after);
        titleText = (TextView) rootView.findViewById(R.id.tv_check_result_title);
        contentText = (TextView) rootView.findViewById(R.id.tv_check_result_content);
        detailButton.setOnClickListener(this);
        laterButton.setOnClickListener(this);

        // Title and content are set only when both arguments are non-empty. Codes "0" to "3" pick
        // the pass, not-pass, on-shelf and off-shelf titles. Any other code keeps the layout's
        // title but still sets the content.
        if (!TextUtils.isEmpty(titleType) && !TextUtils.isEmpty(content)) {
            if ("0".equals(titleType)) {
                titleText.setText(getString(R.string.check_pass_message));
            } else if ("1".equals(titleType)) {
                titleText.setText(getString(R.string.check_not_pass_message));
            } else if ("2".equals(titleType)) {
                titleText.setText(getString(R.string.book_up_shelf));
            } else if ("3".equals(titleType)) {
                titleText.setText(getString(R.string.book_down_shelf));
            }
            contentText.setText(content);
        }

    }

    /**
     * The dialog must be created with an arguments bundle, because getArguments is read without a
     * null check. A missing key leaves that field null.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
        Bundle bundle = getArguments();
        titleType = bundle.getString("titleType");
        content = bundle.getString("content");
        url = bundle.getString("url");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title feature is removed before the content view exists, as requestFeature requires.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View rootView = inflater.inflate(R.layout.dialog_diy_check_result, null);
        initViews(rootView);
        return rootView;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_look_detail:
                if (currentMessage != null) {
                    // The message is flagged as read in memory, then saved through DatabaseHelper.
                    currentMessage.setHasread(1);
                    userStore.markMessageRead(currentMessage);
                }
                Intent intent = new Intent(context, MessagePushContentActivity.class);
                // The detail URL is signed from the stored url, appId, a device ID, versionCode
                // and channel before it is passed on.
                intent.putExtra("MessageUrl", DataServiceFacade.getInstance().buildSignature(url,appId ,AppUtils2.getInstance().getDeviceId2(context), versionCode, channel));
                startActivity(intent);
                dismiss();
                break;
            case R.id.btn_look_after:
                dismiss();
                break;
        }
    }
}
