/*
 * Runs a label-picking screen: five icon slots are filled from a GET request, or from five default
 * labels if that fails, and then grow in one after another before their captions fade in. Tapping
 * a slot's icon or check button toggles that label and keeps a selected list, and the begin button
 * is enabled only while that list is non-empty. Begin posts the selected ids only if the labels
 * came from the server, and then always opens MainManageActivity. onAttach must run before
 * onCreateView, and bindClickListeners must run before initResources, because later steps read the
 * activity and the looked-up views.
 */
package com.syviria.dreambook.fragment;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.syviria.dreambook.MainApplication;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.MainManageActivity;
import com.syviria.dreambook.activity.NavigationActivity;
import com.syviria.dreambook.activity.ScanActivity;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.NavigationLabel;
import com.syviria.dreambook.util.AnalyticsTracker;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.ResponseDecoder;
import com.syviria.dreambook.util.ViewSnapshotCache;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.account.UserDeviceStore;
import com.syviria.dreambook.util.network.DataServiceFacade;
import com.syviria.dreambook.util.network.MxrJsonRequest;
import com.syviria.dreambook.util.network.ResponseChecker;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NavigationFragment4 extends Fragment implements OnClickListener {
	private ImageView educationIcon;
	private ImageView knowledgeIcon;
	private ImageView junshiIcon;
	private ImageView natureIcon;
	private ImageView scienceIcon;
	private Button educationButton;
	private Button knowledgeButton;
	private Button junshiButton;
	private Button natureButton;
	private Button scienceButton;
	private Button beginButton;
	private TextView educationText;
	private TextView knowledgeText;
	private TextView junshiText;
	private TextView natureText;
	private TextView scienceText;
	private TextView selectText;
	// ICON整体布局
	private View educationLayout;
	private View knowledgeLayout;
	private View junshiLayout;
	private View natureLayout;
	private View scienceLayout;
	/**
	 * Passed as the first argument of the label GET request.
	 */
	private final int requestTimeoutMs = 2000;
	/**
	 * Passed as the first argument of the upload POST request.
	 */
	private final int uploadTimeoutMs = 5000;
	/**
	 * The five slot layouts in reveal order; an index into this list is the same as an index into
	 * labels and the position given to toggleLabel.
	 */
	private List<View> revealViews;
	private AnimatorSet animatorSet;
	private NavigationActivity activity;
	private float buttonCornerRadius;
	private float buttonHeight;
	private int errorColor;
	private int transparentColor;
	private int labelColor;
	private int whiteColor;
	/**
	 * Index of the next slot to reveal; it reaches 5 after the fifth reveal finishes.
	 */
	private int revealCount = 0;
	/**
	 * Slot-ordered labels, either parsed from the server or the five defaults; it is a field, so
	 * it survives the view being rebuilt while the fragment instance lives.
	 */
	private List<NavigationLabel> labels = new ArrayList<NavigationLabel>();
	/**
	 * Labels the user has checked, kept in tap order; this order becomes the order of ids in the
	 * upload body.
	 */
	private List<NavigationLabel> selectedLabels = new ArrayList<NavigationLabel>();
	private String deviceId;
	private int userId = 0;
	private Handler handler = new Handler();

	/**
	 * Reads activity, so onAttach must have run, and reads the slot layouts, so bindClickListeners
	 * must have run first; otherwise revealViews would hold nulls.
	 */
	private void initResources() {
		revealCount = 0;
		revealViews = new ArrayList<View>();
		userId = DatabaseHelper.getInstance(activity).getLoginUserId();
		deviceId = UserDeviceStore.getInstance().getDeviceId(activity,
				String.valueOf(userId));
		buttonHeight = activity.getResources().getDimension(R.dimen.login_register_50);
		buttonCornerRadius = activity.getResources().getDimension(R.dimen.login_register_01);
		errorColor = activity.getResources().getColor(R.color.net_error_color);
		transparentColor = activity.getResources().getColor(R.color.transparent);
		labelColor = activity.getResources().getColor(R.color.label_color);
		whiteColor =  activity.getResources().getColor(R.color.white);
		revealViews.add(educationLayout);
		revealViews.add(knowledgeLayout);
		revealViews.add(junshiLayout);
		revealViews.add(natureLayout);
		revealViews.add(scienceLayout);
	}

	/**
	 * Every tap plays the scale animation, even when position has no label yet, for example while
	 * labels are still loading.
	 */
	private void toggleLabel(int position, View icon, View button) {
		Animation animation = AnimationUtils.loadAnimation(activity,
				R.anim.anim_label_scale);
		icon.startAnimation(animation);

		if (position >= labels.size()) {
			return;
		}
		NavigationLabel label = labels.get(position);
		if (label.getSelected() == 0) {
			label.setSelected(1);
			selectedLabels.add(label);
			button.setBackgroundResource(R.drawable.label_icon_checked);
		} else {
			label.setSelected(0);
			// Removes by id rather than by reference, and drops every entry with that id.
			Iterator<NavigationLabel> iterator = selectedLabels.iterator();
			while (iterator.hasNext()) {
				NavigationLabel currentLabel = iterator.next();
				if (currentLabel.getId() == label.getId()) {
					iterator.remove();
				}
			}
			button.setBackgroundResource(R.drawable.label_icon);
		}
		// Refreshes the begin button after each change, so it is enabled only while at least one
		// label is checked.
		updateNextButton();
	}

	private void bindClickListeners(View view) {
		view.findViewById(R.id.btn_scan).setOnClickListener(this);
		view.findViewById(R.id.tv_jump).setOnClickListener(this);
		view.findViewById(R.id.btn_education_check).setOnClickListener(this);
		view.findViewById(R.id.btn_knowledge_check).setOnClickListener(this);
		view.findViewById(R.id.btn_junshi_check).setOnClickListener(this);
		view.findViewById(R.id.btn_nature_check).setOnClickListener(this);
		view.findViewById(R.id.btn_science_check).setOnClickListener(this);
		beginButton = (Button) view.findViewById(R.id.btn_begin);

		educationLayout = view.findViewById(R.id.fl_education);
		educationIcon = (ImageView) view.findViewById(R.id.iv_education);
		educationText = (TextView) view.findViewById(R.id.tv_education);
		educationButton = (Button) view.findViewById(R.id.btn_education_check);

		knowledgeLayout = view.findViewById(R.id.fl_knowledge);
		knowledgeIcon = (ImageView) view.findViewById(R.id.iv_knowledge);
		knowledgeText = (TextView) view.findViewById(R.id.tv_knowledge);
		knowledgeButton = (Button) view.findViewById(R.id.btn_knowledge_check);

		junshiLayout = view.findViewById(R.id.fl_junshi);
		junshiIcon = (ImageView) view.findViewById(R.id.iv_junshi);
		junshiText = (TextView) view.findViewById(R.id.tv_junshi);
		junshiButton = (Button) view.findViewById(R.id.btn_junshi_check);

		natureLayout = view.findViewById(R.id.fl_nature);
		natureIcon = (ImageView) view.findViewById(R.id.iv_nature);
		natureText = (TextView) view.findViewById(R.id.tv_nature);
		natureButton = (Button) view.findViewById(R.id.btn_nature_check);

		scienceLayout = view.findViewById(R.id.fl_science);
		scienceIcon = (ImageView) view.findViewById(R.id.iv_science);
		scienceText = (TextView) view.findViewById(R.id.tv_science);
		scienceButton = (Button) view.findViewById(R.id.btn_science_check);
		selectText = (TextView) view.findViewById(R.id.tv_select);
	
		educationIcon.setOnClickListener(this);
		knowledgeIcon.setOnClickListener(this);
		junshiIcon.setOnClickListener(this);
		natureIcon.setOnClickListener(this);
		scienceIcon.setOnClickListener(this);
		beginButton.setOnClickListener(this);
		educationLayout.setOnClickListener(this);
		knowledgeLayout.setOnClickListener(this);
		junshiLayout.setOnClickListener(this);
		natureLayout.setOnClickListener(this);
		scienceLayout.setOnClickListener(this);
		
		// Setting a click listener makes a view clickable, so this must come after
		// beginButton.setOnClickListener or the button would start enabled.
		beginButton.setClickable(false);

		// 高亮标签选择的字样
		highlightSelectText(selectText.getText().toString());
	}

	/**
	 * An empty icon URL keeps the layout's own image, and an empty name keeps the layout's text; a
	 * failed image load shows education_icon instead.
	 */
	private void bindLabelItem(ImageView imageView, TextView textView,
			String icon, String name) {
		if (!TextUtils.isEmpty(icon)) {
			Picasso.with(activity).load(icon)
			.error(R.drawable.education_icon).into(imageView);
		}
		if (!TextUtils.isEmpty(name)) {
			textView.setText(name);
		}
	}

	private void highlightSelectText(String text) {
		SpannableString spannableString = new SpannableString(text);
		ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#F9FE01"));
		// Colors characters 4 and 5 only, since the end index is exclusive; the text must be at
		// least 6 characters long or setSpan throws.
		spannableString.setSpan(colorSpan, 4, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		selectText.setText(spannableString);
	}

	private void updateNextButton() {
		Drawable drawable;
		// With nothing selected, the fourth color argument is errorColor and the text is white;
		// with a selection, it is whiteColor with labelColor text and the button can be clicked.
		if (selectedLabels == null || selectedLabels.size() == 0) {
			drawable = AppUtils2.getInstance().createRoundedDrawable(buttonHeight, buttonCornerRadius, transparentColor, errorColor);
			beginButton.setBackground(drawable);
			beginButton.setTextColor(whiteColor);
			beginButton.setClickable(false);
		} else {
			drawable = AppUtils2.getInstance().createRoundedDrawable(buttonHeight, buttonCornerRadius, transparentColor, whiteColor);
			beginButton.setTextColor(labelColor);
			beginButton.setBackground(drawable);
			beginButton.setClickable(true);
		}
	}

	/**
	 * Each call scales one slot from 0 to full size over 300 ms with an overshoot; when it ends,
	 * the next slot is scheduled 300 ms later, so the reveals form a chain started by one call on
	 * index 0.
	 */
	private void animateReveal(View view) {
		// Cancels any reveal still running before replacing animatorSet, so only one set is
		// tracked at a time.
		if (animatorSet != null && animatorSet.isRunning()) {
			animatorSet.cancel();
		}
		view.setVisibility(View.VISIBLE);
		// The slot is shown but made unclickable while it grows.
		view.setClickable(false);
		animatorSet = new AnimatorSet();
		ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, "scaleX", 0, 1);
		ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, "scaleY", 0, 1);
		animatorSet.setDuration(300);
		animatorSet.setInterpolator(new OvershootInterpolator());
		animatorSet.play(scaleX).with(scaleY);
		animatorSet.start();
		animatorSet.addListener(new AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// After the fifth end, revealCount is 5, so no further view is fetched and the
				// captions are shown instead.
				revealCount = revealCount + 1;
				if (revealCount < 5) {
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							try {
								animateReveal(revealViews.get(revealCount));
							} catch (Exception e) {
							}
						}
					}, 300);
				} else {
					// 显示标签的文字
					showLabelTexts();
				}
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});
	}

	/**
	 * Joins the ids with commas and strips the trailing one: ids 3 and 7 build "3,7," and return
	 * "3,7". It needs at least one selected label, because an empty string would make substring
	 * get an end index of -1.
	 */
	private String joinLabelIds() {
		String ids = "";
		for (int i = 0; i < selectedLabels.size(); i++) {
			ids += selectedLabels.get(i).getId() + ",";
		}
		ids = ids.substring(0, ids.length() - 1);
		return ids;
	}

	/**
	 * Replaces any labels with five entries whose ids are 0 to 4, with no name or icon, marked as
	 * not from the server; onClick checks that mark before uploading.
	 */
	private void createDefaultLabels() {
		if (labels != null) {
			labels.clear();
			for (int i = 0; i < 5; i++) {
				NavigationLabel label = new NavigationLabel();
				label.setId(i);
				// 默认标签不来自服务器
				label.setFromServer(false);
				labels.add(label);
			}
		}
	}

	/**
	 * Runs once, when the reveal chain has grown all five slots.
	 */
	private void showLabelTexts() {
		educationText.setVisibility(View.VISIBLE);
		knowledgeText.setVisibility(View.VISIBLE);
		junshiText.setVisibility(View.VISIBLE);
		natureText.setVisibility(View.VISIBLE);
		scienceText.setVisibility(View.VISIBLE);
		educationText.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.anim_label_alpha));
		knowledgeText.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.anim_label_alpha));
		junshiText.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.anim_label_alpha));
		natureText.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.anim_label_alpha));
		scienceText.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.anim_label_alpha));
	}

	// 加载所有标签
	private void bindLabels() {
		// With fewer than five labels nothing is bound, and the slots keep their layout content,
		// but the reveal chain still starts.
		if (labels.size() >= 5) {
			bindLabelItem(educationIcon, educationText, labels.get(0).getIcon(), labels.get(0).getName());
			bindLabelItem(knowledgeIcon, knowledgeText, labels.get(1).getIcon(), labels.get(1).getName());
			bindLabelItem(junshiIcon, junshiText, labels.get(2).getIcon(), labels.get(2).getName());
			bindLabelItem(natureIcon, natureText, labels.get(3).getIcon(), labels.get(3).getName());
			bindLabelItem(scienceIcon, scienceText, labels.get(4).getIcon(), labels.get(4).getName());
		}
		scheduleFirstReveal();
	}

	private void openMainManage() {
		if (!isAdded()) {
			return;
		}
		// Reuses the activity's own intent when there is one, only changing its target class, so
		// its extras are carried on to MainManageActivity.
		Intent intent = activity.getIntent();
		if (intent == null) {
			intent = new Intent(activity, MainManageActivity.class);
		} else {
			intent.setClass(activity, MainManageActivity.class);
		}

		intent.putExtra("webView_info",
				activity.userAgent);
		startActivity(intent);
		// Finishes the host activity so the navigation screen is not left on the back stack.
		activity.finish();

	}

	private void fetchLabels() {
		MxrJsonRequest request = new MxrJsonRequest(requestTimeoutMs,
				Method.GET, URLS.GET_NAVIGATION_LABELS, null,
				new Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// A response flagged as an error switches to the default labels and starts
						// the reveal chain; labels then hold only the defaults.
						if (ResponseChecker.hasError(response)) {
							createDefaultLabels();
							scheduleFirstReveal();
							return;
						}
						String body = response.optString("Body");
						// The Body field is passed through ResponseDecoder before it is parsed as
						// a JSON array of objects with id, name and icon.
						body = ResponseDecoder.decode(body);
						try {
							JSONArray array = new JSONArray(body);
							for (int i = 0; i < array.length(); i++) {
								NavigationLabel label = new NavigationLabel();
								int id = array.optJSONObject(i).optInt("id");
								String name = array.optJSONObject(i).optString(
										"name");
								String icon = array.optJSONObject(i).optString(
										"icon");
								label.setId(id);
								label.setName(name);
								label.setIcon(icon);
								label.setFromServer(true);
								// Server labels are appended in array order, which fixes which
								// slot each one fills.
								labels.add(label);
							}
							bindLabels();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError arg0) {
						// 请求失败时使用默认标签
						createDefaultLabels();
						// With no connected network the first reveal is delayed 300 ms; otherwise
						// it starts at once.
						if (DataServiceFacade.getInstance()
								.findConnectedNetwork(activity) == null) {
							scheduleFirstReveal();
						} else {
							animateReveal(revealViews.get(0));
						}
					}
				});
		RequestQueueManager.getInstance().addRequest(request);
	}

	private void scheduleFirstReveal() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				animateReveal(revealViews.get(0));
			}
		}, 300);
	}

	/**
	 * Both the success and the error listener open the main screen, so the user moves on whatever
	 * the upload result is.
	 */
	private void uploadLabels() {
		MxrJsonRequest request = new MxrJsonRequest(uploadTimeoutMs,
				Method.POST, URLS.UPLOAD_LABELS, null,
				new Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// The check's result is not used.
						ResponseChecker.hasError(response);
						// 完成后跳转主界面,异常情况也可以正常跳转
						openMainManage();
					}
				}, new ErrorListener() {
					@Override 
					public void onErrorResponse(VolleyError arg0) {
						openMainManage();
					}
				}) {

			@Override
			public byte[] getBody() {
				// The body holds deviceId, userId and the comma-joined selected ids, built when
				// the request is sent by encodeBody.
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("deviceId", deviceId);
				params.put("userId", userId);
				params.put("tagIds", joinLabelIds());
				return encodeBody(params);
			}
		};
		RequestQueueManager.getInstance().addRequest(request);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Casts the host, so this fragment can only be attached to a NavigationActivity;
		// initResources and the listeners rely on this field.
		activity = (NavigationActivity) context;
	}

	@Override
	public void onClick(View v) {
		// Each slot's icon and check button map to the same position, so both toggle the same
		// label; clicks on the slot layouts fall through to default and do nothing.
		if (v == null) {
			return;
		}
		switch (v.getId()) {
		case R.id.btn_education_check:
		case R.id.iv_education:
			toggleLabel(0, educationIcon, educationButton);
			break;
		case R.id.btn_knowledge_check:
		case R.id.iv_knowledge:
			toggleLabel(1, knowledgeIcon, knowledgeButton);
			break;
		case R.id.btn_junshi_check:
		case R.id.iv_junshi:
			toggleLabel(2, junshiIcon, junshiButton);
			break;
		case R.id.btn_nature_check:
		case R.id.iv_nature:
			toggleLabel(3, natureIcon, natureButton);
			break;
		case R.id.btn_science_check:
		case R.id.iv_science:
			toggleLabel(4, scienceIcon, scienceButton);
			break;
		case R.id.btn_scan: {
			// Scanning starts only when the application's isVoiceEnabled returns true; a snapshot
			// of the content view is attached to the intent before this activity finishes.
			if (((MainApplication) activity.getApplication()).isVoiceEnabled()) {
				AnalyticsTracker.getInstance(activity).trackGoToScan();
				Intent intent = new Intent(activity, ScanActivity.class);
				ViewSnapshotCache.getInstance().attachSnapshot(intent,
						activity.findViewById(android.R.id.content));
				startActivity(intent);
				activity.finish();
			}
		}
			break;
		case R.id.btn_begin:
			// Disabled at once so a second tap cannot queue another upload or open the main screen
			// twice.
			beginButton.setClickable(false);
			// Slot 0 tells the source of the whole list, because labels are either all defaults or
			// all parsed from the server.
			if (labels.get(0).isFromServer()) {
				// 只有成功加载到服务器端标签信息之后，才上传选中信息
				uploadLabels();
			} else {
				openMainManage();
			}
			break;
		case R.id.tv_jump:
			openMainManage();
			break;
		default:
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// bindClickListeners must come before initResources, because initResources adds the slot
		// layouts it looks up to revealViews.
		View view = inflater.inflate(R.layout.helpview4, container, false);
		bindClickListeners(view);
		initResources();
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// When the fragment keeps five or more labels from an earlier view, it rebinds them and
		// replays the reveal without a new request.
		if (labels != null && labels.size() >= 5) {
			bindLabels();
		} else {
			fetchLabels();
		}
	}
}
