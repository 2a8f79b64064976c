/*
 * Shows a full-screen dialog with the result of a knowledge practice test. It compares the share
 * of right answers with a pass threshold, records a first unlock in preferences with a short
 * animation, sets the host activity's result, and uploads the record once. The buttons either
 * finish the host activity or dismiss the dialog and restart the practice. onAttach must run
 * before onViewCreated, because initViews and initArguments use the activity. Values that must
 * survive the view being made again are kept in the arguments bundle.
 */
package com.syviria.dreambook.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.KnowledgePracticeActivity;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.Test;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.LogUtil;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.book.UnlockTestPrefs;
import com.syviria.dreambook.util.network.DataServiceFacade;
import com.syviria.dreambook.util.network.MxrJsonRequest;
import com.syviria.dreambook.util.network.ResponseChecker;
import com.syviria.dreambook.util.ResponseDecoder;
import com.syviria.dreambook.view.widget.PracticeResultProgressBar;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Acts as its own dialog back-key listener and button click listener, so one onKey and one onClick
 * handle every input.
 */
public class KnowledgeTestUploadFragment extends DialogFragment implements DialogInterface.OnKeyListener, View.OnClickListener {

    private int totalTestCount;
    private int rightAnswerCount;
    private TextView resultText;
    private Button continueButton;
    private Button redoButton;
    /**
     * Pass threshold as a fraction, compared with rightAnswerCount / totalTestCount in initViews.
     */
    private float rightRate;
    private View parentLayout;
    private View radiateView;
    private View lockHandView;
    private KnowledgePracticeActivity activity;
    /**
     * Time of the last accepted click, used by onClick to drop repeated taps.
     */
    private long lastClickTime = 0;
    private Test test;
    private String bookGuid;
    private String courseId;
    private Intent resultIntent;
    /**
     * Set in initViews. onClick uses it to decide which button finishes the activity and which
     * restarts it.
     */
    private boolean passed;
    private int userId;

    /**
     * Keeps every value in the arguments bundle so it survives the fragment being made again. The
     * keys "courseID" and "bookGUID" must match those read in initArguments.
     */
    public static KnowledgeTestUploadFragment newInstance(Test test, String courseId, String bookGuid, int totalTestCount, int rightAnswerCount, float rightRate) {
        KnowledgeTestUploadFragment fragment = new KnowledgeTestUploadFragment();
        Bundle args = new Bundle();
        args.putParcelable("test", test);
        args.putString("courseID", courseId);
        args.putString("bookGUID", bookGuid);
        args.putInt("totalTestCount", totalTestCount);
        args.putInt("rightAnswerCount", rightAnswerCount);
        args.putFloat("rightRate", rightRate);
        fragment.setArguments(args);
        return fragment;
    }

    private void initArguments() {
        Bundle bundle = getArguments();
        totalTestCount = bundle.getInt("totalTestCount");
        rightAnswerCount = bundle.getInt("rightAnswerCount");
        bookGuid = bundle.getString("bookGUID");
        rightRate = bundle.getFloat("rightRate");
        courseId = bundle.getString("courseID");
        test = bundle.getParcelable("test");
        // Set by a first unlock, so a view made again for this result (the screen turned) keeps it.
        resultIntent = bundle.getParcelable("resultIntent");
        // Read once here and sent later in the upload body. It needs activity, which onAttach has
        // already set.
        userId = DatabaseHelper.getInstance(activity).getLoginUserId();
    }

    private void initViews(View view) {
        initArguments();
        PracticeResultProgressBar rightRateView = (PracticeResultProgressBar) view.findViewById(R.id.right_rate);
        resultText = (TextView) view.findViewById(R.id.tv_test_result);
        continueButton = (Button) view.findViewById(R.id.btn_continue);
        redoButton = (Button) view.findViewById(R.id.btn_redo);
        parentLayout = view.findViewById(R.id.fl_parent);
        radiateView = view.findViewById(R.id.radiate);
        lockHandView = view.findViewById(R.id.iv_lock_hand);
        view.findViewById(R.id.iv_finish).setOnClickListener(this);
        continueButton.setOnClickListener(this);
        redoButton.setOnClickListener(this);
        // Float division, so 7 of 10 gives 0.7, which passes a threshold of 0.6. With
        // totalTestCount 0, a count of 0 gives NaN and fails, while a positive count gives
        // Infinity and passes.
        float rate = (float)rightAnswerCount / totalTestCount;
        if (rate >= rightRate) {
            // Only the first pass for this book and course plays the animation and marks the
            // unlock. Later passes skip straight to the passed texts.
            if (!UnlockTestPrefs.isUnlocked(activity, bookGuid, courseId)) {
                playRadiateAnimation();
                UnlockTestPrefs.putValue(activity, bookGuid, courseId);
                UnlockTestPrefs.setUnlocked(activity, bookGuid, courseId);
                resultIntent = new Intent();
                resultIntent.putExtra("firstUnlock", true);
                // Stored in the arguments so a view made again still reports firstUnlock to the
                // activity.
                getArguments().putParcelable("resultIntent", resultIntent);
            }
            passed = true;
            resultText.setText(getString(R.string.test_result, totalTestCount, rightAnswerCount));
            continueButton.setText(getString(R.string.continue_read));
            redoButton.setText(getString(R.string.redo));
            rightRateView.setProgress(rate, getResources().getColor(R.color.practice_color));
        } else {
            passed = false;
            resultText.setText(getString(R.string.test_failed));
            continueButton.setText(getString(R.string.do_again));
            redoButton.setText(getString(R.string.exit_test));
            rightRateView.setProgress(rate, getResources().getColor(R.color.result_paint_color));
        }
        // The activity gets RESULT_OK either way. Only a first unlock adds the firstUnlock extra.
        if (resultIntent != null) {
            activity.setResult(Activity.RESULT_OK, resultIntent);
        } else {
            activity.setResult(Activity.RESULT_OK);
        }
        // The record is uploaded whether the test was passed or failed, once for this result: a
        // view made again (the screen turned) does not send it again.
        if (!getArguments().getBoolean("uploaded")) {
            getArguments().putBoolean("uploaded", true);
            uploadTestRecord();
        }
    }

    /**
     * Shows the overlay layout and spins the radiate view three full turns about its centre over 2
     * seconds. When the spin ends, the lock-hand animation starts.
     */
    private void playRadiateAnimation() {
        parentLayout.setVisibility(View.VISIBLE);
        RotateAnimation animation = new RotateAnimation(0, 1080, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(2000);
        radiateView.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                try {
                    // Waits 200 ms on the thread that calls the listener, then chains the next
                    // animation.
                    Thread.sleep(200);
                    playLockHandAnimation();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    private void playLockHandAnimation() {
        // Moves the lock hand 10 dp up, converted to pixels for this screen. fillAfter keeps it at
        // the raised position once the animation ends.
        TranslateAnimation animation = new TranslateAnimation(0, 0, 0,
                -TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()));
        animation.setDuration(100);
        animation.setFillAfter(true);
        lockHandView.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Hides the whole overlay again after a further 200 ms pause, which ends the
                // unlock sequence.
                parentLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

    }

    private void uploadTestRecord() {
        // Without network, will not upload test record!
        DataServiceFacade dataServiceFacade = DataServiceFacade.getInstance();
        // With no connected network, nothing is sent and no request is queued.
        if (dataServiceFacade.findConnectedNetwork(activity) == null) {
            return;
        }
        MxrJsonRequest request = new MxrJsonRequest(MxrJsonRequest.Method.POST, URLS.KNOWLEDGE_TEST_RECORD,
                null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Error responses, as judged by ResponseChecker, end the handling here.
                if (ResponseChecker.isErrorResponse(response)) {
                    return;
                }

                String id = response.optString("Body");
                id = ResponseDecoder.decode(id);

                try {
                    Integer.parseInt(id);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Failures are logged with the URL and passed to the shared network-error handler
                // with the activity.
                LogUtil.logVolleyError(error, URLS.KNOWLEDGE_TEST_RECORD);
                MxrJsonRequest.handleNetworkError(activity, error);
            }
        }) {

            @Override
            public byte[] getBody() {
                HashMap<String, Object> params = new HashMap<>();
                params.put("subjectBookId", test.getBookId());
                params.put("subjectChapterId", test.getChapterId()); //章的id
                params.put("subjectSectionId", test.getSectionId()); //小节的id
                params.put("questionTotalNum", totalTestCount);
                params.put("questionRightNum", rightAnswerCount);
                params.put("userId", String.valueOf(userId));
                params.put("bookGuid", bookGuid);
                return encodeBody(params);
            }
        };
        RequestQueueManager.getInstance().add(request);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a KnowledgePracticeActivity, otherwise this cast throws
        // ClassCastException.
        activity = (KnowledgePracticeActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.full_screen_sliding_style);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.activity_practice_result_layout, container, false);
        // The dialog already exists here, so the back key can be caught from the start.
        getDialog().setOnKeyListener(this);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        initViews(view);
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Back is handled on key release and finishes the whole activity. It returns true only
        // then. Every other key event returns false and goes on to the dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            activity.finish();
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // Ignore clicks that follow the previous one within 800 ms
        if (Math.abs(System.currentTimeMillis() - lastClickTime) < 800) {
            return;
        }
        lastClickTime = System.currentTimeMillis();
        // When passed, continue finishes and redo restarts. When failed, continue ("do again")
        // restarts and redo ("exit test") finishes. The close icon always finishes, and unknown
        // ids do nothing.
        switch (v.getId()) {
            case R.id.btn_continue:
                if (passed) {
                    activity.finish();
                    return;
                }
                break;
            case R.id.btn_redo:
                if (!passed) {
                    activity.finish();
                    return;
                }
                break;
            case R.id.iv_finish:
                activity.finish();
                return;
            default:
                return;
        }
        // Reached only by the restart cases. The dialog is dismissed before the activity restarts
        // the practice.
        dismiss();
        activity.restart();
    }
}
