/*
 * Lets the user set a child's age range, grade and gender, then opens the book list for the tag
 * passed in the fragment arguments. Saved user data from DatabaseHelper fills the form, the age
 * choices are a fixed list, and the grade choices arrive from a GET request. Tapping the age or
 * grade text opens a drop-down list, and picking an item writes it back into the text. On finish,
 * a guest's choices are stored locally, while a logged-in user's choices are POSTed to the server
 * and copied into the local user record once the server answers without error.
 */
package com.syviria.dreambook.view.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.BooksActivity;
import com.syviria.dreambook.adapter.GradeAdapter;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.Grade;
import com.syviria.dreambook.model.User;
import com.syviria.dreambook.util.AnalyticsTracker;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.LogUtil;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.ResponseDecoder;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.network.DataServiceFacade;
import com.syviria.dreambook.util.network.MxrJsonRequest;
import com.syviria.dreambook.util.network.ResponseChecker;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChildInfoDialog extends DialogFragment implements OnClickListener {
	private PopupWindow popupWindow;
	private View gradePopupView, agePopupView;
	private TextView gradeText, ageText, finishText;
	private ListView gradeListView, ageListView;
	private ArrayList<Grade> grades;
	private ArrayList<Grade> ageGrades;
	private RadioGroup sexGroup;
	private RadioButton maleRadio, femaleRadio;
	private View exitView;
	private int userId;
	private int tagId;
	private String tagName;
	private String[] bookGuids;
	private Context context;
	private User user;
	private int sex = 1; // 0:女,1:男
	/**
	 * Sent as gradeID unless the user picks an entry from the server grade list, which replaces it
	 * with that entry's id.
	 */
	private int gradeId = 11;
	/**
	 * Read from the text views on finish and written to the local user record in the POST success
	 * callback.
	 */
	private String ageValue;
	private String gradeValue;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		context = activity;
		Bundle bundle = getArguments();
		tagId = bundle.getInt("tag_id");
		tagName = bundle.getString("tag_name");
		bookGuids = bundle.getStringArray("book_guid");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The window feature must be requested before any content is added to the dialog, which is
		// why this comes before inflating.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		View view = inflater.inflate(R.layout.dialog_child_info, null, false);
		initViews(view);
		// Must follow initViews, because it writes into ageText, gradeText and the radio buttons
		// and sets the list adapters.
		loadUserInfo();
		return view;
	}

	private void loadUserInfo() {
		userId = DatabaseHelper.getInstance(context).getLoginUserId();
		user = DatabaseHelper.getInstance(context).queryUser(userId);
		String age = user.getAge();
		String grade = user.getGrade();
		int sexType = user.getGender();
		if (!TextUtils.isEmpty(age) && !"null".equals(age)) {
			// These three stored spellings are all shown as "18+", the same text as the last age
			// option, so the finish handler takes its fixed 18/-1 branch for them.
			if (age.equals("18--1") || age.equals("18-1") || age.equals("18+")) {
				ageText.setText("18+");
			}else{				
			ageText.setText(age);
			}
		}
		if (!TextUtils.isEmpty(grade)) {
			gradeText.setText(grade);
		}
		// Any other stored gender leaves both radios unchecked and sex at its default of 1.
		if (1 == sexType) {
			maleRadio.setChecked(true);
			sex = 1;
		} else if (0 == sexType) {
			femaleRadio.setChecked(true);
			sex = 0;
		}
		// Only the names of these entries are used, both as display text and as the "min-max"
		// string parsed on finish; the id of 1 is never read.
		ageGrades = new ArrayList<Grade>();
		ageGrades.add(new Grade(1, "0-3"));
		ageGrades.add(new Grade(1, "3-6"));
		ageGrades.add(new Grade(1, "6-9"));
		ageGrades.add(new Grade(1, "9-12"));
		ageGrades.add(new Grade(1, "12-15"));
		ageGrades.add(new Grade(1, "18+"));
		GradeAdapter ageGradeAdapter = new GradeAdapter(context, ageGrades);
		ageListView.setAdapter(ageGradeAdapter);
		loadGrades();
	}

	private void initViews(View view) {
		// Each popup content view is inflated once here and reused by every showPopup call.
		gradePopupView = LayoutInflater.from(context).inflate(R.layout.dialog_child_grade_listview, null);
		gradeListView = (ListView) gradePopupView.findViewById(R.id.lv_child_grade);
		agePopupView = LayoutInflater.from(context).inflate(R.layout.dialog_child_age_listview, null);
		ageListView = (ListView) agePopupView.findViewById(R.id.lv_child_age);
		sexGroup = (RadioGroup) view.findViewById(R.id.child_sex);
		maleRadio = (RadioButton) view.findViewById(R.id.child_sex_male);
		femaleRadio = (RadioButton) view.findViewById(R.id.child_sex_female);
		finishText = (TextView) view.findViewById(R.id.tv_finish);
		view.findViewById(R.id.ll_child_age).setOnClickListener(this);
		view.findViewById(R.id.ll_child_grade).setOnClickListener(this);
		exitView = view.findViewById(R.id.iv_exit);
		ageText = (TextView) view.findViewById(R.id.tv_child_age);
		gradeText = (TextView) view.findViewById(R.id.tv_child_grade);
		exitView.setOnClickListener(this);
		ageText.setOnClickListener(this);
		gradeText.setOnClickListener(this);
		gradeListView.setOnItemClickListener(new AgeGradeItemClickListener());
		ageListView.setOnItemClickListener(new AgeGradeItemClickListener());
		finishText.setOnClickListener(this);
		
		// Recomputing sex from the male radio keeps the field in step with any check change,
		// including the setChecked calls in loadUserInfo.
		sexGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				sex = maleRadio.isChecked() ? 1 : 0;
			}
		});
	}

	private final static int POPUPWINDOW_GRADE_TYPE = 1;
	private final static int POPUPWINDOW_AGE_TYPE = 2;

	private void showPopup(int type, TextView textView, View view) {
		int width = textView.getWidth();
		int height = (int) getResources().getDimension(R.dimen.age_window_height);
		// A new window is built on every call and replaces the field, so dismissPopup only closes
		// the most recent one; its width matches the tapped text view.
		popupWindow = new PopupWindow(view, width, height);
		// A background drawable together with outside-touchable lets a tap outside close the
		// popup; focusable lets it take the back key.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setTouchable(true);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		switch (type) {
		case POPUPWINDOW_GRADE_TYPE:
			popupWindow.showAsDropDown(textView);
			break;
		case POPUPWINDOW_AGE_TYPE:
			popupWindow.showAsDropDown(textView);
			break;
		}
	}

	/**
	 * One listener serves both lists, which are told apart by view id; only a grade pick changes
	 * gradeId, while an age pick changes only the shown text.
	 */
	class AgeGradeItemClickListener implements OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			switch (parent.getId()) {
			case R.id.lv_child_grade:
				gradeText.setText(grades.get(position).getGradeName());
				gradeId = grades.get(position).getGradeID();
				break;
			case R.id.lv_child_age:
				ageText.setText(ageGrades.get(position).getGradeName());
				break;
			default:
				// An unknown list returns before dismissPopup, leaving any popup open.
				return;
			}
			dismissPopup();
		}
	}

	private void dismissPopup() {
		if (null != popupWindow && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
	}

	/**
	 * With no connected network it shows a toast and sends nothing, so the grade list stays
	 * without an adapter and grades stays null.
	 */
	public void loadGrades() {

		NetworkInfo networkInfos = DataServiceFacade.getInstance().findConnectedNetwork(context);
		if (null == networkInfos) {
			AppUtils2.getInstance().showCustomToast(context, context.getString(R.string.network_error), Toast.LENGTH_LONG);
			return;
		}
		MxrJsonRequest request = new MxrJsonRequest(Method.GET, URLS.GET_GRADE, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				String res = "";
				// 服务器端报错时
				if (ResponseChecker.hasError(response)) {
					// On a server error grades is left as before and no adapter is set, so the
					// grade popup shows no rows.
					return;
				} else {
					// 获取Body节点
					res = response.optString("Body");
				}
				// 解码后对象节点
				String json = ResponseDecoder.decode(res);
				// The list is replaced before parsing, so a repeated load never appends to old
				// entries.
				grades = new ArrayList<Grade>();
				try {
					JSONArray jsonArray = new JSONArray(json);
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jobj = jsonArray.getJSONObject(i);
							Grade grade = new Grade();
							// optInt and optString give 0 and an empty string for a missing key
							// instead of throwing.
							grade.setGradeID(jobj.optInt("gradeID"));
							grade.setGradeName(jobj.optString("gradeName"));
							grades.add(grade);
						}
						GradeAdapter gradesAdapter = new GradeAdapter(context, grades);
						gradeListView.setAdapter(gradesAdapter);					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				LogUtil.logDebug("error");
			}
		});
		RequestQueueManager.getInstance().add(request);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Age and grade taps return early, so the dialog stays open behind the popup.
		case R.id.tv_child_age:
			showPopup(POPUPWINDOW_AGE_TYPE, ageText, agePopupView);
			return;
		case R.id.tv_child_grade:
			showPopup(POPUPWINDOW_GRADE_TYPE, gradeText, gradePopupView);
			return;
		case R.id.iv_exit:
			AnalyticsTracker.getInstance(context).trackCancelChildInfoEdit();
			break;
		case R.id.tv_finish:
			AnalyticsTracker.getInstance(context).trackFinishChildInfoEdit();
			ageValue = ageText.getText().toString();
			gradeValue = gradeText.getText().toString();
			// Both branches mark the first visit to the book store and store gradeId under userId;
			// guests then save age, grade and sex locally as strings, while logged-in users send
			// them to the server.
			if(!AppUtils2.getInstance().isLoggedIn(context)){//游客登录
				AppUtils.getInstance().setFirstToBookStore(getActivity());
				AppUtils.getInstance().saveIntByKey(context,gradeId ,userId);
				AppUtils.getInstance().saveUserInfo(context, ageValue, gradeId + "", sex + "");
			}else{//用户登录修改记录到
				AppUtils.getInstance().setFirstToBookStore(getActivity());
				AppUtils.getInstance().saveIntByKey(context,gradeId ,userId);
				int minAge = 0;
				int maxAge = 0;
				
				// Example: "18+" gives minAge 18 and maxAge -1; "6-9" splits at the dash into
				// minAge 6 and maxAge 9.
				if("18+".equals(ageValue)){
					minAge = 18;
					maxAge = -1;
				} else {
				// 年龄段格式为"最小-最大"
				int dash = ageValue.indexOf('-');
				minAge = Integer.parseInt(ageValue.substring(0, dash));
				maxAge = Integer.parseInt(ageValue.substring(dash + 1));
				}
				sendChangeSexAgeGrade(minAge, maxAge);
			}
			// The book list opens right away, without waiting for the POST reply.
			Intent intent = new Intent(getActivity(), BooksActivity.class);
			intent.putExtra("tagId", String.valueOf(tagId));
			intent.putExtra("tagName", String.valueOf(tagName));
			intent.putExtra("download_source_type", 4);
			startActivity(intent);
			break;
		default:
			return;
		}
		// Reached only for the exit and finish cases.
		dismiss();
	}

	private void sendChangeSexAgeGrade(final int minAge, final int maxAge) {
		// The POST succeeds only if ResponseChecker finds no error; only then are gender, age text
		// and grade text copied into the local user record.
		MxrJsonRequest request = new MxrJsonRequest(Method.POST, URLS.CHANGE_SEX_AGE_GRADE, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				//判断是否有错
				if(ResponseChecker.hasError(response)){
					return;
				}
				
				//更新登录用户性别和年龄班级
				DatabaseHelper.getInstance(context).updateUserGenderAndGrade(sex, ageValue,gradeValue);
				dismiss();
				
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				
				LogUtil.logDebug("error");
			}
		}) {
			@Override
			public byte[] getBody() {

				int userID = userId;

				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("userID", userID);
				params.put("sex", sex);
				params.put("minAge", minAge);
				params.put("maxAge", maxAge);
				params.put("gradeID", gradeId);
				return encodeBody(params);
			}
		};
		RequestQueueManager.getInstance().add(request);
	}

}
