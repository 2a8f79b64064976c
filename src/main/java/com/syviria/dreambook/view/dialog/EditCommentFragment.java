/*
 * Dialog fragment for writing a book comment, with an optional star rating. onCreate reads the
 * book guid, comment type, source tag and grading mode from the arguments, and onCreateView binds
 * the views and listeners. The send button passes the text to submitComment, which either posts it
 * to the server or, when offline or on failure, builds a locally cached BookComment. Results reach
 * the hosting screen as a BookComment posted on the EventBus. The star value comes from grade,
 * which the StarView callback updates, unless grading mode supplies gradeStar from the arguments.
 */
package com.syviria.dreambook.view.dialog;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.BookCommentActivity;
import com.syviria.dreambook.activity.BookDetailActivity;
import com.syviria.dreambook.bus.EventBus;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.BookComment;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.ResponseDecoder;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.network.MxrJsonRequest;
import com.syviria.dreambook.util.network.ResponseChecker;
import com.syviria.dreambook.view.widget.StarView;
import com.syviria.dreambook.util.JsonUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class EditCommentFragment extends DialogFragment implements StarView.OnGradeFinished, View.OnClickListener {

    private View blankView;
    private TextView cancelView;
    private TextView sendView;
    private StarView starView;
    private EditText commentInput;
    private LinearLayout starLayout;

    /**
     * Only the value 3 leads to a submission when send is tapped; any other type does nothing.
     */
    private int commentType;
    private String fromWhere;
    /**
     * Rating on a 0–10 scale, twice the number of filled stars.
     */
    private int grade;
    private long lastClickTime;
    
    /**
     * In grading mode the star row is hidden and gradeStar from the arguments is sent instead of
     * grade.
     */
    private boolean isGrade;
    private int gradeStar;
    
    private String guid;
    private Context context;
    private InputMethodManager inputMethodManager;

    /**
     * No arguments are set here, so the caller must set a Bundle with guid, commentType,
     * fromwhere, isGrade and gradeStar before the fragment is created, because onCreate reads them
     * without a null check.
     */
    public static EditCommentFragment newInstance() {
        return new EditCommentFragment();
    }

    private void bindViews(View rootView) {
        blankView = rootView.findViewById(R.id.view_blank);
        cancelView = (TextView) rootView.findViewById(R.id.tv_cancel);
        sendView = (TextView) rootView.findViewById(R.id.tv_send);
        starView = (StarView) rootView.findViewById(R.id.sv_grade);
        commentInput = (EditText) rootView.findViewById(R.id.et_edit_comment);
        starLayout = (LinearLayout)rootView.findViewById(R.id.ll_star);
    }

    /**
     * Shows a success toast and closes the dialog in every case, right after either building the
     * offline copy or queuing the request, without waiting for a server response.
     */
    private void submitComment(final String guid, final String commontContent, final int grade){
    	if(!AppUtils2.getInstance().hasNetwork(context)){ // 无网络时将评论保存到本地
    		// Only these two activities get a cached copy; with any other host nothing is posted
    		// while offline.
    		if(context instanceof BookDetailActivity || context instanceof BookCommentActivity){
				BookComment comment = new BookComment();
				comment.setUserID(DatabaseHelper.getInstance(context).getLoginUserId());
				comment.setUserAvatar(DatabaseHelper.getInstance(context).getLoginUser().getImagePath());
				comment.setNickname(DatabaseHelper.getInstance(context).getLoginUser().getName());
				comment.setContent(commontContent);
				comment.setTime(System.currentTimeMillis());
				comment.setStatus(2);
				// A random UUID without hyphens, in upper case, gives a 32-character client id
				// that identifies the cached copy.
				comment.setClientUuid(UUID.randomUUID().toString().replace("-", "").toUpperCase());
				comment.setCache(true);
				comment.setOperateType(14);
				comment.setFromWhere(fromWhere);
				// In grading mode the star count passed in the arguments is used; otherwise the
				// 0–10 value captured when send was tapped.
				if(isGrade){
					comment.setStarNum(gradeStar);
				}else{
					comment.setStarNum(grade);
				}
				EventBus.getInstance().post(comment);
    		}
    	}else{
			MxrJsonRequest commentRequest = new MxrJsonRequest(
					Request.Method.POST,
					URLS.COMMENT_BOOK_MOBILE,
					null,
					new Response.Listener<JSONObject>() {
						public void onResponse(JSONObject obj) {
							// A response that ResponseChecker flags as an error is handled like
							// the offline case: a cached copy is posted and the body is not read.
							if(ResponseChecker.isError(obj)){
								if(context instanceof BookDetailActivity || context instanceof BookCommentActivity){
									BookComment comment = new BookComment();
									comment.setUserID(DatabaseHelper.getInstance(context).getLoginUserId());
									comment.setUserAvatar(DatabaseHelper.getInstance(context).getLoginUser().getImagePath());
									comment.setNickname(DatabaseHelper.getInstance(context).getLoginUser().getName());
									comment.setContent(commontContent);
									comment.setTime(System.currentTimeMillis());
									comment.setStatus(2);
									comment.setClientUuid(UUID.randomUUID().toString().replace("-", "").toUpperCase());
									comment.setCache(true);
									comment.setOperateType(14);
									comment.setFromWhere(fromWhere);
									if(isGrade){
										comment.setStarNum(gradeStar);
									}else{
										comment.setStarNum(grade);
									}
									EventBus.getInstance().post(comment);
								}
								return;
							}
							// The Body field is decoded before parsing; on success the ids,
							// content and starNum come from the server instead of the client
							// values.
							String bodyStr = ResponseDecoder.decode(obj.optString("Body"));
							try {
								JSONObject jsonObj = new JSONObject(bodyStr);
								BookComment comment = new BookComment();
								comment.setCommentID(jsonObj.optInt("BCId"));
								comment.setClientUuid(JsonUtils.getString(jsonObj,"BcClientId"));
								comment.setUserID(jsonObj.optInt("BCUserId"));
								comment.setContent(JsonUtils.getString(jsonObj,"BCContent"));
								comment.setUserAvatar(DatabaseHelper.getInstance(context).getLoginUser().getImagePath());
								comment.setNickname(DatabaseHelper.getInstance(context).getLoginUser().getName());
								comment.setTime(System.currentTimeMillis());
								comment.setStatus(2);
								comment.setOperateType(14);
								comment.setFromWhere(fromWhere);
								comment.setStarNum(jsonObj.optInt("starNum"));
								EventBus.getInstance().post(comment);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}, new Response.ErrorListener() {
						// A network failure also falls back to a cached copy, built the same way
						// as in the offline branch.
						public void onErrorResponse(VolleyError error) {
							if(context instanceof BookDetailActivity || context instanceof BookCommentActivity){
								BookComment comment = new BookComment();
								comment.setUserID(DatabaseHelper.getInstance(context).getLoginUserId());
								comment.setUserAvatar(DatabaseHelper.getInstance(context).getLoginUser().getImagePath());
								comment.setNickname(DatabaseHelper.getInstance(context).getLoginUser().getName());
								comment.setContent(commontContent);
								comment.setTime(System.currentTimeMillis());
								comment.setStatus(2);
								comment.setClientUuid(UUID.randomUUID().toString().replace("-", "").toUpperCase());
								comment.setCache(true);
								comment.setOperateType(14);
								comment.setFromWhere(fromWhere);
								if(isGrade){
									comment.setStarNum(gradeStar);
								}else{
									comment.setStarNum(grade);
								}
								EventBus.getInstance().post(comment);
							}
						}
					}){
				@Override
				public byte[] getBody() {
					Map<String, Object> params = new HashMap<String, Object>();
					params.put("BCBookGuid", guid);
					params.put("BCUserId", DatabaseHelper.getInstance(context).getLoginUserId());
					params.put("BCContent", commontContent);
					
					if(isGrade){
						params.put("starNum", gradeStar);
					}else{
						params.put("starNum", grade);
					}
					return encodeBody(params);
				}

			};
			RequestQueueManager.getInstance().add(commentRequest);
    	}
  
    	// The same success toast is shown on the offline path and before any server reply arrives.
    	Toast.makeText(context, getString(R.string.comment_success),
				Toast.LENGTH_SHORT).show();
		hideKeyboard();
		dismiss();
    }
    
    private void bindListeners() {
        blankView.setOnClickListener(this);
        cancelView.setOnClickListener(this);
        sendView.setOnClickListener(this);
        starView.setOnFinishGradeListener(this);
    }

    private void initStars() {
        starView.setStarLevel(context, 0);
        // 评分模式下隐藏星级栏
        starLayout.setVisibility(isGrade ? View.GONE : View.VISIBLE);
    }

    public void hideKeyboard() {
        // The InputMethodManager is looked up on first use and reused after that.
        if(inputMethodManager == null) {
            inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        inputMethodManager.hideSoftInputFromWindow(commentInput.getWindowToken(), 0);
    }

    @Override
    public void onGradeFinished() {
        // Filled stars are clamped to 0–5 and then doubled; for example 3 stars give 6, and a
        // reported 7 is clamped to 5 and gives 10.
        grade = starView.getFillStars();
        if(grade < 0) {
            grade = 0;
        }else if(grade > 5) {
            grade = 5;
        }
        // 星数0-5换算为0-10分
        grade = grade * 2;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for toasts, the database helper and the host checks in submitComment.
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        // Same 800 ms repeat-tap guard as elsewhere: a tap inside that window is ignored without
        // updating lastClickTime.
        if(System.currentTimeMillis() - lastClickTime < 800) {
            return;
        }
        lastClickTime = System.currentTimeMillis();

        switch (v.getId()) {
            case R.id.tv_cancel:
            // A tap on the blank area outside the panel closes the dialog the same way as cancel.
            case R.id.view_blank:
                hideKeyboard();
                dismiss();
                break;
            case R.id.tv_send:
                String content = commentInput.getText().toString();
                // Text that is empty after trimming whitespace is rejected with a toast, and the
                // dialog stays open.
                if(TextUtils.isEmpty(content.trim())){
                    AppUtils2.getInstance().showToast(context, getString(R.string.do_not_send_empty_message));
                    return;
                }
                switch (commentType) {
                case 3:
            		// 提交参数到评论接口，完成评论的提交
            		submitComment(guid, content, grade);
            		break;
            	default:
            		break;
            	}
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Comment_Dialog);

        Bundle args = getArguments();
        guid = args.getString("guid");
        commentType = args.getInt("commentType");
        fromWhere = args.getString("fromwhere");
        isGrade = args.getBoolean("isGrade");
        gradeStar  = args.getInt("gradeStar");
           
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        // Resizing the window for the soft keyboard keeps the input and the send button visible
        // while typing.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        View rootView = inflater.inflate(R.layout.edit_comment_layout, container, false);
        bindViews(rootView);
        bindListeners();
        // Must follow bindViews, because it uses starView and starLayout.
        initStars();
        return rootView;
    }
}
