/*
 * Asks the user to pick an age from a list, uploads it, stores it locally and then either closes
 * or opens the main screen. onCreate reads the login user id, creates a WeakHandler that calls
 * back onMessage, reads the "from" extra, fills 16 age labels into the adapter and shows the age
 * dialog only for user id 0. Picking a list item copies its tag into ageText. The enter button
 * refuses the hint text; otherwise it disables itself and POSTs the age. The response becomes
 * handler message 100 on ErrCode 0 or 101 on failure, and onMessage saves the age in both cases
 * before leaving.
 */
package com.syviria.dreambook.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.R;
import com.syviria.dreambook.adapter.AgeSelectAdapter;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.util.AgeDialogManager;
import com.syviria.dreambook.util.LogUtil;
import com.syviria.dreambook.util.PreferenceUtil;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.WeakHandler;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.network.MxrJsonRequest;
import com.syviria.dreambook.util.network.ResponseChecker;
import com.syviria.mcl.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import org.json.JSONException;
import org.json.JSONObject;

public class SelecteAgeActivity extends AppCompatActivity implements View.OnClickListener, WeakHandler.MessageCallback,
        AgeDialogManager.AgeDialogListener {

    private AgeSelectAdapter ageAdapter;
    private ListView ageListView;
    private RelativeLayout ageLayout;
    private TextView ageText;
    private TextView enterButton;
    /**
     * The login user id. The age dialog opens only when it is 0.
     */
    private int userId;
    /**
     * Delivers the 100 and 101 messages from saveAge's callbacks to onMessage.
     */
    private WeakHandler handler;
    private List<String> ageOptions = new ArrayList<>();
    private MaterialProgressBar progressBar;
    /**
     * Stays empty unless the intent carries a "from" extra; the value "login" makes onMessage just
     * finish instead of opening the main screen.
     */
    private String fromPage = "";

    private void readFromIntent() {
        Intent triggerIntent = getIntent();
        if (triggerIntent != null && triggerIntent.getStringExtra("from") != null) {
            fromPage = triggerIntent.getStringExtra("from");
        }
    }

    private void showAgeDialog() {
        if (userId == 0) {
            AgeDialogManager.show(this, this);
        }
    }

    private void initViews() {
        ageLayout = (RelativeLayout) findViewById(R.id.relative_layout_age);
        ageLayout.setOnClickListener(this);
        ageListView = (ListView) findViewById(R.id.lv_grade);
        ageText = (TextView) findViewById(R.id.age_text);
        enterButton = (TextView) findViewById(R.id.enter_main);
        progressBar = (MaterialProgressBar) findViewById(R.id.exam_progressBar);
        enterButton.setOnClickListener(this);
    }

    private void fillAgeOptions() {
        ageOptions.add("1岁");
        ageOptions.add("2岁");
        ageOptions.add("3岁");
        ageOptions.add("4岁");
        ageOptions.add("5岁");
        ageOptions.add("6岁");
        ageOptions.add("7岁");
        ageOptions.add("8岁");
        ageOptions.add("9岁");
        ageOptions.add("10岁");
        ageOptions.add("11岁");
        ageOptions.add("12岁");
        ageOptions.add("13岁");
        ageOptions.add("14岁");
        ageOptions.add("15岁");
        ageOptions.add("15岁+");
        // The adapter gets the current ageText as its selected value and this activity as its
        // listener, so item taps reach onClick as tv_grade_item.
        ageAdapter = new AgeSelectAdapter(this, ageOptions, ageText.getText().toString(), this);
        ageListView.setAdapter(ageAdapter);
    }

    private void navigateToMain() {
        // Starts the main screen and finishes this one; the progress bar is hidden last.
        Intent mainPageIntent = new Intent(this, MainManageActivity.class);
        startActivity(mainPageIntent);
        finish();
        progressBar.setVisibility(View.GONE);
    }

    private void saveAge() {
        MxrJsonRequest mxrRequest = new MxrJsonRequest(Request.Method.POST, URLS.SAVE_AGE, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // A flagged response re-enables the button and sends 101, which still
                        // leads onMessage to save the age and leave.
                        if (ResponseChecker.hasError(response)) {
                            enterButton.setClickable(true);
                            handler.sendEmptyMessage(101);
                        } else {
                            String strHeader = response.optString("Header");
                            JSONObject joHeader;
                            try {
                                joHeader = new JSONObject(strHeader);
                                // Only ErrCode 0 sends message 100 and re-enables the button; any
                                // other code sends nothing, and a Header that fails to parse only
                                // re-enables the button.
                                int errCode = Integer.parseInt(joHeader
                                        .getString("ErrCode"));
                                if (errCode == 0) {
                                    handler.sendEmptyMessage(100);
                                    enterButton.setClickable(true);
                                }
                            } catch (JSONException e) {
                                enterButton.setClickable(true);
                                e.printStackTrace();
                            }
                        }
                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                enterButton.setClickable(true);
                handler.sendEmptyMessage(101);
                LogUtil.logDebug("error");
            }
        }) {
            @Override
            public byte[] getBody() {
                HashMap<String, Object> jsonMap = new HashMap<String, Object>();
                // The age label loses its 岁 suffix, so "7岁" is sent as "7", while "15岁+" becomes
                // "15+" and then "16".
                String age = ageText.getText().toString();
                age = age.replace("岁","");
                if (age.equals("15+")) {
                    age = "16";
                }
                jsonMap.put("age", age);
                return encodeBody(jsonMap);
            }
        };
        RequestQueueManager.getInstance().add(mxrRequest);
    }

    @Override
    public void onUserIdSuccess() {
        Log.i("TemporaryListener", "getUserId=Success=");
    }


    @Override
    public void onMessage(Message msg) {
        // Message 101 sets the "upload_age" preference to true. Both 100 and 101 then store the
        // age without 岁, so "15岁+" is stored locally as "15+" rather than the "16" sent to the
        // server.
        if (msg.what == 101) {
            PreferenceUtil.putBoolean(this, "upload_age", true);
        }
        PreferenceUtil.putString(this, "user_age", ageText.getText().toString().replace("岁",""));
        DatabaseHelper.getInstance(this).updateLoginUserExtStr2(ageText.getText().toString().replace("岁",""));
        if(fromPage.equals("login")){
            progressBar.setVisibility(View.GONE);
            finish();
        }else{
            navigateToMain();
        }

    }

    @Override
    public void onDetailFailed() {
        Log.i("TemporaryListener", "onDetailFailed=");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.relative_layout_age:
                break;
            case R.id.tv_grade_item:
                // The tapped view is the item itself, and its tag holds the age label such as
                // "3岁"; the adapter is told so it can mark the new selection.
                TextView textView = (TextView) v.findViewById(R.id.tv_grade_item);
                String ageStr = (String) textView.getTag();
                ageText.setText(ageStr);
                ageAdapter.setSelectedValue(ageText.getText().toString());
                break;
            case R.id.enter_main:
                String hintStr = getString(R.string.please_choose_age);
                // ageText still equal to the please_choose_age text means no age has been picked
                // yet.
                if (ageText.getText().toString().equals(hintStr)) {
                    Toast.makeText(this, getResources().getString(R.string.please_choose_age), Toast.LENGTH_SHORT).show();
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    // Disabling the button blocks repeat uploads until a response or an error
                    // re-enables it.
                    enterButton.setClickable(false);
                    saveAge();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_age_layout);
        // userId is read before showAgeDialog, which opens the dialog only when it is 0.
        userId = DatabaseHelper.getInstance(this).getLoginUserId();
        handler = new WeakHandler(this);
        readFromIntent();
        initViews();
        // initViews must run first because fillAgeOptions reads ageText and sets the list adapter.
        fillAgeOptions();
        showAgeDialog();
    }

}
