/*
 * Lets the user pick a child's age from a list and uploads it when they press the enter button.
 * The chosen value moves from a list tap into ageText, and from there into the POST body and the
 * stored preference. uploadAge reports the outcome through the WeakHandler as message 100
 * (success) or 101 (failure). onMessage then stores the age locally and passes it to the host's
 * SelectAgeCallback. The host activity must implement that callback, and the view must be created
 * before any click, because onViewCreated builds the handler and fills the list.
 */
package com.syviria.dreambook.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import java.util.Map;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @title 孩子的学龄我选
 */


public class SelectAgeFragment extends Fragment implements View.OnClickListener , WeakHandler.MessageCallback,AgeDialogManager.AgeDialogListener{
    private ListView ageList;
    private List<String> gradeItems = new ArrayList<>();
    private AgeSelectAdapter gradeAdapter;
    private TextView ageText;
    private TextView enterButton;
    private RelativeLayout ageLayout;

    /**
     * Filled from DatabaseHelper.getLoginUserId() in onViewCreated; a value of 0 makes
     * loadGradeOptions open the age dialog.
     */
    private int savedAge;

    private MaterialProgressBar progressBar;

    /**
     * Created in onViewCreated; upload callbacks post to it and it calls back into onMessage.
     */
    private WeakHandler messageHandler;

    private void initViews(View rootView){
        ageLayout = (RelativeLayout) rootView.findViewById(R.id.relative_layout_age);
        ageLayout.setOnClickListener(this);
        ageList = (ListView) rootView.findViewById(R.id.lv_grade);
        ageText = (TextView) rootView.findViewById(R.id.age_text);
        enterButton = (TextView) rootView.findViewById(R.id.enter_main);
        progressBar = (MaterialProgressBar) rootView.findViewById(R.id.exam_progressBar);
        enterButton.setOnClickListener(this);
        enterButton.setText(R.string.next_step);
        enterButton.setTextColor(getResources().getColor(R.color.select_age_text));
    }

    private void loadGradeOptions() {
        if (savedAge == 0) {
            AgeDialogManager.show(getActivity(), this);
        }
    }

    private void fillGradeList() {
        // Cleared first so that refilling does not duplicate the sixteen entries added below.
        gradeItems.clear();
        gradeItems.add("");
        gradeItems.add("");
        gradeItems.add("");
        gradeItems.add("");
        gradeItems.add("");
        gradeItems.add("");
        gradeItems.add("");
        gradeItems.add("");
        gradeItems.add("");
        gradeItems.add("");
        gradeItems.add("");
        gradeItems.add("");
        gradeItems.add("");
        gradeItems.add("");
        gradeItems.add("");
        gradeItems.add("");
        // The adapter gets the currently shown age as its selected value, and this fragment as the
        // listener for item taps, which arrive in onClick as tv_grade_item.
        gradeAdapter = new AgeSelectAdapter(getActivity(), gradeItems, ageText.getText().toString(), this);
        ageList.setAdapter(gradeAdapter);
    }

    private void uploadAge() {
        MxrJsonRequest request = new MxrJsonRequest(Request.Method.POST, URLS.SAVE_AGE, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (ResponseChecker.isFailed(response)) {
                    messageHandler.sendEmptyMessage(101);
                    return;
                }
                String header = response.optString("Header");
                try {
                    JSONObject jsonObject = new JSONObject(header);
                    // Success is 100 only when the Header's ErrCode parses to 0; a checker failure
                    // or a network error sends 101.
                    int errCode = Integer.parseInt(jsonObject.getString("ErrCode"));
                    if(errCode==0){
                        messageHandler.sendEmptyMessage(100);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                messageHandler.sendEmptyMessage(101);  // 连接 服务器失败
                LogUtil.logDebug("error");
            }
        }){

            @Override
            public byte[] getBody() {
                Map<String,Object> p = new HashMap<>();
                String age = ageText.getText().toString().replace("","");
                // The body is built when the request is sent, from the text shown at that moment;
                // "15+" is sent as "16", any other value as shown.
                p.put("age", age.equals("15+")?"16":age);
                return encodeBody(p);
            }
        };
        RequestQueueManager.getInstance().addRequest(request);

    }



    /**
     * Only calls through; with the support Fragment this leads to the deprecated
     * onAttach(Activity) below, which sets the callback.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_select_age_layout, container, false);
        initViews(rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        savedAge = DatabaseHelper.getInstance(getActivity()).getLoginUserId();
        messageHandler = new WeakHandler(this);
        // The list is filled before loadGradeOptions may open the dialog.
        fillGradeList();
        loadGradeOptions();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_grade_item:
                TextView textView = (TextView) v.findViewById(R.id.tv_grade_item);
                // Each item view carries its age value as its tag, and that tag becomes the shown
                // age and the adapter's selection.
                String age = (String) textView.getTag();

                ageText.setText(age);
                callback.onGradeClicked();
                gradeAdapter.setSelectedValue(ageText.getText().toString());
                break;

            case R.id.relative_layout_age:

                break;

            case R.id.enter_main:
                String ageTextString = ageText.getText().toString();
                // The upload starts only after an age has replaced the please_choose_age prompt;
                // otherwise the prompt is shown as a toast.
                if(!ageTextString.equals(getString(R.string.please_choose_age))){
                    progressBar.setVisibility(View.VISIBLE);
                    uploadAge();
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.please_choose_age), Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onUserIdSuccess() {
        Log.i("TemporaryListener","getUserId=Success="+ DatabaseHelper.getInstance(getActivity()).getLoginUserId());
    }

    @Override
    public void onMessage(Message message) {

        // Runs for both 100 and 101, so the age is saved to preferences and the database, and
        // reported to the host, whether or not the upload succeeded.
        String ageText = this.ageText.getText().toString().replace("","");

        PreferenceUtil.putString(getActivity(),"user_age",ageText);
        DatabaseHelper.getInstance(getActivity()).updateLoginUserExtStr2(ageText);
        progressBar.setVisibility(View.GONE);
        String ageString ;
        // Any value containing "+" is reported as 15; for example "15+" is uploaded as 16 but
        // passed to onAgeUpdated as 15. The text must otherwise be all digits or parseInt throws.
        if(ageText.contains("+")){
            ageString = "15";
        }else {
            ageString = ageText;
        }
        callback.onAgeUpdated(Integer.parseInt(ageString));
        switch (message.what) {
            // Only the failure case sets the upload_age preference to true.
            case 101:   // 失败
                PreferenceUtil.putBoolean(getActivity(), "upload_age", true);
                break;
        }

    }

    @Override
    public void onDetailFailed() {
        Log.i("TemporaryListener","onDetailFailed=");
    }


    /**
     * Must be implemented by the host activity: onGradeClicked runs on every list pick, and
     * onAgeUpdated runs once the upload has finished.
     */
    public interface SelectAgeCallback {
        void onGradeClicked();
        /**选择年龄后回调，age是年龄*/
        void onAgeUpdated(int age);
    }

    private SelectAgeCallback callback;

    @Override
    public void onAttach(Activity activity) {
        // The host activity must implement SelectAgeCallback or this cast throws; onClick and
        // onMessage rely on callback being set.
        callback = (SelectAgeCallback) activity;
        super.onAttach(activity);
    }
}
