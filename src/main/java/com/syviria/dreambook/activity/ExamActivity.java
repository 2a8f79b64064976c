/*
 * Runs a quiz screen. It fetches an exam by id, shows one question per ViewPager page, enforces
 * how many answers each question needs, and scores the exam on the last page. The score is sent to
 * the server, result views are saved as PNG files, and a mission-complete screen is opened.
 * Afterwards the saved unanswered copy is reloaded with shuffled answers. The fields examTest,
 * questionList and passThrough are shared across these steps, and WeakHandler message codes chain
 * them in order: 1 after the exam is parsed, 2 after the result is parsed, 5 after the result
 * images are saved, 4 then 3 for the help screenshot and share, and 6 when the exam cannot be
 * parsed.
 */
package com.syviria.dreambook.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.R;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.fragment.ExamFragment;
import com.syviria.dreambook.model.Answer;
import com.syviria.dreambook.model.ExamReactData;
import com.syviria.dreambook.model.ExamTest;
import com.syviria.dreambook.model.PassThrough;
import com.syviria.dreambook.model.Question;
import com.syviria.dreambook.model.StoreBook;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.LogUtil;
import com.syviria.dreambook.util.PreferenceUtil;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.ResponseDecoder;
import com.syviria.dreambook.util.StringUtils;
import com.syviria.dreambook.util.UserLoginStore;
import com.syviria.dreambook.util.WeakHandler;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.network.MxrJsonRequest;
import com.syviria.dreambook.util.network.ResponseChecker;
import com.syviria.dreambook.util.share.ShareHelper;
import com.syviria.dreambook.view.widget.CircleImageView;
import com.syviria.react.MissionCompleteActivity;
import com.syviria.react.ReactParamsBuilder;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own pager listener, click listener and WeakHandler callback, so every step
 * of the flow ends up in onPageSelected, onClick or onMessage.
 */
public class ExamActivity extends ToolbarActivity implements ViewPager.OnPageChangeListener, View.OnClickListener, WeakHandler.MessageCallback {

    private ViewPager viewPager;
    private ExamPagerAdapter pagerAdapter;
    private TextView nextBtn, helpBtn, examTitleText;
    private ImageView passThroughImage, screenHot, shareQrcodeImage, editBtn;
    private TextView passText, shareGetHelpText;
    private MaterialProgressBar examProgressBar;
    private FrameLayout mainFrameLayout;
    private RelativeLayout screenLayout, passThroughDream;

    /**
     * Starts as an empty list, so the adapter shows zero pages. Message 1 replaces it with
     * examTest's list, and message 5 replaces it with the reloaded copy's list.
     */
    private List<Question> questionList = null;
    /**
     * Keyed by page position. It holds only the pages the adapter currently has instantiated:
     * added in instantiateItem, removed in destroyItem.
     */
    private SparseArray <ExamFragment> fragments = null;
    /**
     * Set from the network response in requestExam. The delayed reset in message 5 replaces it
     * with the stored copy, so references held elsewhere can go stale.
     */
    public ExamTest examTest;
    private int loginUserId;

    private WeakHandler messageHandler;
    private StoreBook storeBook;

    private PassThrough passThrough;
    private RelativeLayout passThroughLayout;
    private ImageView passShareQrcode;
    private CircleImageView passHeadImage;
    private TextView passUserName;
    private ExamTest placeholderTest = new ExamTest();

    /**
     * Accuracy string sent with the result request. It stays "0" until the last question is
     * submitted.
     */
    private String accuracy ="0";
    /**
     * Overwritten in onCreate whenever the activity has an intent. A missing "qaId" extra gives
     * "0".
     */
    private String qaId ="7";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exam_layout);

        // The login user id keys the saved exam copy.
        loginUserId = DatabaseHelper.getInstance(this).getLoginUserId();

        storeBook = new StoreBook();

        questionList = new ArrayList <>();

        fragments = new SparseArray <>();

        // Messages sent through this handler are delivered to onMessage below.
        messageHandler = new WeakHandler(this);

        // Must run before loadExam, because the exam URL is built from qaId.
        readQaIdFromIntent();

        // Views must exist before loadExam, because requestExam shows examProgressBar straight
        // away.
        initViews();

        loadExam();
    }

    @Override
    protected void onDestroy() {
        // Resets this shared preference flag to false each time the screen is destroyed.
        PreferenceUtil.putBoolean(this, ".share_no_upload_img", false);
        super.onDestroy();
    }

    private void initViews() {
        passThroughImage = (ImageView)findViewById(R.id.pass_through_image);
        examProgressBar = (MaterialProgressBar)findViewById(R.id.exam_progressBar);

        shareGetHelpText = (TextView)findViewById(R.id.tv_share_get_help);

        passThroughDream = (RelativeLayout)findViewById(R.id.pass_through_dream);

        passText = (TextView)findViewById(R.id.pass_text);
        passThroughLayout = (RelativeLayout)findViewById(R.id.pass_through_layout);
        passHeadImage = (CircleImageView)findViewById(R.id.pass_through_head_image);
        passUserName = (TextView)findViewById(R.id.pass_user_name);
        passShareQrcode = (ImageView)findViewById(R.id.pass_through_share_qrcode);

        mainFrameLayout = (FrameLayout)findViewById(R.id.main_framelayout);

        viewPager = (ViewPager)findViewById(R.id.vp_practice);
        examTitleText = (TextView)findViewById(R.id.exam_title_text);
        // Placeholder title. onPageSelected replaces it with the numbered form for each page.
        examTitleText.setText(getString(R.string.first_text));
        pagerAdapter = new ExamPagerAdapter(getSupportFragmentManager());
        // The adapter is attached while questionList is still empty, so no pages exist until
        // message 1 notifies it.
        viewPager.setAdapter(pagerAdapter);

        editBtn = (ImageView)findViewById(R.id.iv_edit);
        nextBtn = (TextView)findViewById(R.id.next_btn);
        helpBtn = (TextView)findViewById(R.id.help_btn);
        screenHot = (ImageView)findViewById(R.id.screen_hot);
        shareQrcodeImage = (ImageView)findViewById(R.id.iv_share_qrcode);
        screenLayout = (RelativeLayout)findViewById(R.id.screen_layout);

        nextBtn.setOnClickListener(this);
        editBtn.setOnClickListener(this);
        helpBtn.setOnClickListener(this);
        viewPager.addOnPageChangeListener(this);

        viewPager.setCurrentItem(0, false);
        nextBtn.setText(getString(R.string.next_exam));
        setButtonColor(nextBtn, ContextCompat.getColor(this, R.color.exam_color));
        // The pager is on page 0 here, so the up arrow is hidden.
        updateActionBarState();
    }

    private void readQaIdFromIntent() {
        final Intent intent = getIntent();
        if (intent != null) {
            // getIntExtra falls back to 0 when the extra is absent, so the request then asks for
            // exam id 0.
            qaId =  String.valueOf(intent.getIntExtra("qaId", 0));
        }
    }

    public void loadExam() {
        requestExam();
    }

    private void requestExam() {
        examProgressBar.setVisibility(View.VISIBLE);

        // GET to URLS.EXAM + qaId. On success the "Body" field is decoded and parsed into
        // examTest. An error response or a network error only hides the spinner.
        MxrJsonRequest examActivityReq = new MxrJsonRequest(Method.GET, URLS.EXAM + qaId, null, new Response.Listener <JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (ResponseChecker.hasError(response)) {
                    examProgressBar.setVisibility(View.GONE);
                    return;
                }

                final String decodeString = ResponseDecoder.decode(response.optString("Body"));

                try {
                    JSONObject object = new JSONObject(decodeString);
                    examTest = ExamTest.parseItem(object);
                    if(examTest == null){
                        // A null parse result means there is no exam to show. Message 6 toasts,
                        // returns RESULT_OK and closes the screen.
                        messageHandler.sendEmptyMessage(6);
                        return;
                    }
                    // The handler runs message 1 on a later loop pass, so the save below happens
                    // first. The save is taken before any answer can be chosen.
                    messageHandler.sendEmptyMessage(1);
                    // The key combines ".file_exam" and the login user id. The delayed reset in
                    // message 5 reads it back under the same key.
                    UserLoginStore.saveObject(ExamActivity.this, examTest, ".file_exam" + loginUserId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                examProgressBar.setVisibility(View.GONE);
                LogUtil.logDebug("error");
            }
        });
        RequestQueueManager.getInstance().addRequest(examActivityReq);
    }

    @Override
    public void onMessage(Message msg) {
        Bundle bundle;
        if (msg.getData() != null) {
            bundle = msg.getData();
            // Message 4 comes from saveExamDream and carries the screenshot bitmap. It is handled
            // here, outside the switch, whose default branch then ignores code 4.
            if (msg.what == 4) {
                // Guards the questionList.get call below. After message 1, questionList is the
                // same list as examTest's.
                if (examTest == null || examTest.getQuestionList() == null) return;
                if (examTest.getQuestionList().size() == 0) return;
                final Bitmap dream = bundle.getParcelable("examDream");
                screenHot.setImageBitmap(dream);
                // QR payload is EXAM_qrcode + qaId + "&qId=" + the current page's question id. For
                // example, qaId "12" on a page whose question id is 40 gives EXAM_qrcode +
                // "12&qId=40".
                String imgContent = MXRConstant.EXAM_qrcode + qaId+ "&qId=" + questionList.get(viewPager.getCurrentItem()).getQuestionId();
                Bitmap bitmap = AppUtils2.getInstance().createQrBitmap(imgContent);
                shareQrcodeImage.setImageBitmap(bitmap);

                examProgressBar.setVisibility(View.VISIBLE);

                // Capture is delayed one second so the new bitmaps can be laid out and drawn into
                // screenLayout before it is rendered to EXAM_TEXT_OUT.
                Handler mHandler = new Handler();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        saveViewAsPng(screenLayout, MXRConstant.EXAM_TEXT_OUT);

                        // Message 3 shares the file just written. It is sent even if saving
                        // failed, because saveViewAsPng swallows errors.
                        messageHandler.sendEmptyMessage(3);
                    }
                }, 1000);
            }
        }
        switch (msg.what) {
            case 1:
                examProgressBar.setVisibility(View.GONE);

                // Points the adapter's list at the parsed questions. notifyDataSetChanged then
                // builds one page per question.
                questionList = examTest.getQuestionList();

                pagerAdapter.notifyDataSetChanged();
                shareGetHelpText.setText(getString(R.string.exam_find_help,DatabaseHelper.getInstance(this).getLoginUserName()));
                String loginUserNick = DatabaseHelper.getInstance(this).getLoginUserName();
                if(StringUtils.isNotEmpty(loginUserNick)) {
                    passUserName.setText(loginUserNick);
                }

                if(StringUtils.isNotEmpty(DatabaseHelper.getInstance(this).getLoginUserImgPath())){
                    Picasso.with(this).load(DatabaseHelper.getInstance(this).getLoginUserImgPath())
                            .error(R.drawable.message_dreamer_default)
                            .into(passHeadImage);
                }
                // The pager does not fire onPageSelected when it stays on page 0. A one-question
                // exam therefore gets the red commit label here instead.
                if (questionList != null && questionList.size() == 1) {
                    nextBtn.setText(getString(R.string.exam_commit));
                    setButtonColor(nextBtn, ContextCompat.getColor(this, R.color.red));
                } else {
                    nextBtn.setText(getString(R.string.next_exam));
                    setButtonColor(nextBtn, ContextCompat.getColor(this, R.color.exam_color));
                }
                // This QR encodes only the exam id, without a question id. It is shown on the
                // pass-through layout saved in message 2.
                passShareQrcode.setImageBitmap(AppUtils2.getInstance().createQrBitmap(MXRConstant.EXAM_qrcode + qaId));

                viewPager.setCurrentItem(0, false);

                break;
            case 2:
                // For each question, records the indexes of its chosen answers in their current
                // display order. For example, choices on the 2nd and 4th of four answers give [1,
                // 3].
                final List <Question> questionListTemp = examTest.getQuestionList();
                for (int i = 0; i < questionListTemp.size(); i++) {
                    List <Integer> selectedArray = new ArrayList <>();
                    for (int j = 0; j < questionListTemp.get(i).getAnswer().size(); j ++) {
                        if (questionListTemp.get(i).getAnswer().get(j).isChoose()) {
                            selectedArray.add(j);
                        }
                    }
                    questionListTemp.get(i).setSelectedIndexArray(selectedArray);
                }

                passThrough.setQuestionArray(questionListTemp);
                passThroughImage.setImageResource(R.drawable.pass_through_icon);

                // Uses the integer set in onClick. Above 60 shows the HTML share text with name
                // and accuracy. Exactly 60 or lower uses the second text, which has no score.
                if (examTest.getAccuracy() > 60) {
                    String shareStringTemp = getString(R.string.pass_text_share, examTest.getQaName(), examTest.getAccuracy());
                    passText.setText(Html.fromHtml(shareStringTemp));
                }
                else {
                    String shareStringTemp = getString(R.string.pass_text_share_two, examTest.getQaName());
                    passText.setText(shareStringTemp);
                }

                examProgressBar.setVisibility(View.VISIBLE);
                Handler newHandler = new Handler();
                // After one second, both result views are rendered to their files, then message 5
                // opens the completion screen.
                newHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        saveViewAsPng(passThroughLayout,MXRConstant.PASS_THROUGH_OUT);
                        saveViewAsPng(passThroughDream, MXRConstant.PASS_THROUGH_DREAM);

                        messageHandler.sendEmptyMessage(5);
                    }
                }, 1000);

                break;
            case 5:
                ExamReactData data = new ExamReactData();
                // The React parameter string is built from examTest and the server result. A fresh
                // ExamReactData is filled for it.
                String param = ReactParamsBuilder.fillExamReactData(examTest ,passThrough, data);
                Intent activityIntent = new Intent(this, MissionCompleteActivity.class);
                activityIntent.putExtra(".react_param", param);
                // Request code 1. onActivityResult closes this screen when the completion screen
                // returns RESULT_OK.
                startActivityForResult(activityIntent, 1);

                Handler mHandler = new Handler();
                // Three seconds later the quiz is reset for another try while the completion
                // screen is on top.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Reloads the copy saved when the exam was first parsed, before any answer
                        // was chosen. This discards the choices just submitted. It reads under the
                        // same ".file_exam" + loginUserId key used in requestExam.
                        examTest = (ExamTest)UserLoginStore.readObject(ExamActivity.this, ".file_exam" + loginUserId);
                        // Empties the answered list before the reference is swapped for the
                        // reloaded one.
                        questionList.clear();
                        questionList =  examTest.getQuestionList();
                        for (int i =0; i < questionList.size(); i++) {
                            // Shuffles each question's answer order, so a retry shows the answers
                            // rearranged.
                            Collections.shuffle(questionList.get(i).getAnswer());
                        }
                        pagerAdapter.notifyDataSetChanged();

                        viewPager.setCurrentItem(0, false);
                        examProgressBar.setVisibility(View.GONE);

                        // Re-enables the button that onClick disabled when the last question was
                        // submitted.
                        nextBtn.setClickable(true);
                    }
                },3000);

                break;
            case 3:
                examProgressBar.setVisibility(View.GONE);

                // Sharing needs a recommended book. Without one, only the spinner is hidden.
                if (examTest == null||examTest.getRecommendBook() == null) {
                   return;
                }
                storeBook.setSdkShareType(1);
                    storeBook.setBookIconRealPath(examTest.getRecommendBook().getBookIconUrl());
                    storeBook.setBookDesc(examTest.getRecommendBook().getBookDesc());
                    storeBook.setBookName(examTest.getRecommendBook().getBookName());
                    storeBook.setGUID(examTest.getRecommendBook().getBookGuid());
                    storeBook.setQaId(examTest.getQaId());
                    storeBook.setStars(examTest.getRecommendBook().getBookStar());
                    ShareHelper.getInstance().buildBookstoreUrl(examTest.getRecommendBook().getBookGuid());
                    ShareHelper.getInstance().setPublishPending(true);
                    // Shares using the files written earlier: EXAM_TEXT_OUT from message 4 and
                    // EXAM_DREAM from saveExamDream.
                    ShareHelper.getInstance().shareWithCustomLogo(ExamActivity.this, storeBook, MXRConstant.EXAM_TEXT_OUT,
                            " ", MXRConstant.SHARE_TITLE, "", MXRConstant.EXAM_DREAM, null, "exam");

                break;
            case 6:
                Toast.makeText(this, getString(R.string.exam_xiajia), Toast.LENGTH_SHORT).show();
                // RESULT_OK tells the caller the screen closed because the exam could not be
                // loaded.
                setResult(RESULT_OK);
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Returns the live list, not a copy. Messages 1 and 5 replace it, so callers should fetch it
     * again rather than keep it.
     */
    public List <Question> getQuestionList() {
        return questionList;
    }

    private class ExamPagerAdapter extends FragmentPagerAdapter {
        public ExamPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager drop and re-add every page on each
            // notifyDataSetChanged. Replaced or shuffled questions are then redrawn.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            if (questionList == null) {
                return 0;
            }
            return questionList.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Only the page index is passed. The question itself is not handed to the fragment
            // here.
            return ExamFragment.newInstance(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ExamFragment fragment = (ExamFragment) super.instantiateItem(container, position);
            // The fragment may be reused from the FragmentManager rather than created by getItem.
            // It is recorded either way.
            fragments.append(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            fragments.remove(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        updateActionBarState();
        // Titles count from 1, so position 0 shows question 1.
        examTitleText.setText(getString(R.string.first_text_two, position + 1));
        // The last page switches to the red commit label. For example, with 5 questions, position
        // 4 shows commit and positions 0–3 show next.
        if (position + 1 == questionList.size()) {
            nextBtn.setText(getString(R.string.exam_commit));
            setButtonColor(nextBtn, ContextCompat.getColor(this, R.color.red));
        } else {
            nextBtn.setText(getString(R.string.next_exam));
            setButtonColor(nextBtn, ContextCompat.getColor(this, R.color.exam_color));
        }
    }

    /**
     * Hides the up arrow on the first page and shows it on later ones. It does nothing if the
     * activity has no action bar.
     */
    private void updateActionBarState() {
        if (getSupportActionBar() == null) {
            return;
        }

        if (viewPager.getCurrentItem() == 0) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        } else {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any request code is accepted. An OK result from the completion screen closes this screen
        // too.
        if (resultCode == RESULT_OK) {
            finish();
        }
    }


    @Override
    public void onBackPressed() {
        int index = viewPager.getCurrentItem();
        // Back steps one page toward the start without animation. Only from page 0 does it leave
        // the activity.
        if (index > 0) {
            viewPager.setCurrentItem(--index, false);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.next_btn:
                if (questionList == null) {
                    return;
                }
                if (questionList.size() == 0) {
                    return;
                }
                int currentItem = viewPager.getCurrentItem();
                // The number of answers the question requires. The user must choose exactly that
                // many. For example, multiCount 2 with one choice shows the toast and stays on the
                // page.
                final int count = questionList.get(currentItem).getMultiCount();
                int chosenCount = 0;
                for (Answer answer : questionList.get(currentItem).getAnswer()) {
                    if (answer.isChoose()) {
                        chosenCount++;
                    }
                }

                if (chosenCount != count) {
                    Toast.makeText(this, getResources().getString(R.string.correct_count, count), Toast.LENGTH_SHORT).show();
                    return;
                }

                int nextPage =  currentItem;
                nextPage++;
                if (nextPage == questionList.size()) {
                    // Blocks repeated submission while scoring and the request run. It is
                    // re-enabled on any request failure or by the delayed reset in message 5.
                    nextBtn.setClickable(false);
                    int correctCount = 0;
                    for (Question question : questionList) {
                        // A multi-answer question scores 1 only when the count of chosen correct
                        // answers equals multiCount. For example, 2 correct of 3 required scores
                        // 0.
                        if (question.getMultiCount() > 1) {//多选题
                            int trueCount = 0;
                            for (Answer answer : question.getAnswer()) {
                                if (answer.getCorrect() == 1 && answer.isChoose()) {
                                    trueCount++;
                                }
                            }
                            if (trueCount == question.getMultiCount()) {
                                correctCount++;
                            }
                        } else {
                            // Single-answer questions add 1 per chosen correct answer. The count
                            // check only covers the current page, but earlier pages passed it
                            // before they could be left.
                            for (Answer answer : question.getAnswer()) {
                                if (answer.getCorrect() == 1 && answer.isChoose()) {
                                    correctCount++;
                                }
                            }
                        }
                    }
                    // Accuracy is correctCount / size * 100, formatted to at most two decimals and
                    // then cut at the point. For example, 7 correct of 9 gives 77.777...,
                    // formatted "77.78", stored as "77". Integer.parseInt below only accepts the
                    // digits that remain.
                    NumberFormat nf = NumberFormat.getInstance(Locale.US);
                    nf.setMaximumFractionDigits(2);
                    String accuracyTemp = String.valueOf(nf.format(((float)correctCount / (float)questionList.size()) * 100));
                    // This local shadows the field and takes the id from the parsed exam rather
                    // than from the intent.
                    String qaId = "" + examTest.getQaId();
                    if (accuracyTemp.contains(".")) {
                        if (!accuracyTemp.equals("0") && !accuracyTemp.equals("100")) {
                            accuracyTemp = accuracyTemp.substring(0, accuracyTemp.indexOf("."));
                        }
                    }
                    accuracy = accuracyTemp;

                    // Stored as an int so message 2 can compare it with 60 and show it in the
                    // share text.
                    examTest.setAccuracy(Integer.parseInt(accuracy));

                    // Result request: URLS.EXAM + exam id + "/list?accuracy=" + the truncated
                    // accuracy, for example "…12/list?accuracy=77".
                    String url = URLS.EXAM + qaId + "/list?accuracy=" + accuracy;
                    MxrJsonRequest examCompleteReq = new MxrJsonRequest(Method.GET, url, null,new Response.Listener <JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (ResponseChecker.hasError(response)) {
                                nextBtn.setClickable(true);
                                return;
                            }

                            final String decodeString = ResponseDecoder.decode(response.optString("Body"));

                            try {
                                JSONObject object = new JSONObject(decodeString);
                                passThrough = PassThrough.parseItem(object);
                                // Message 2 fills in the selected indexes and saves the result
                                // images.
                                messageHandler.sendEmptyMessage(2);
                            } catch (JSONException e) {
                                nextBtn.setClickable(true);
                                e.printStackTrace();
                            }

                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            nextBtn.setClickable(true);
                            LogUtil.logDebug("error");
                        }
                    });
                    RequestQueueManager.getInstance().addRequest(examCompleteReq);
                }
                else if (currentItem < questionList.size()) {
                    viewPager.setCurrentItem(nextPage, false);
                }
                break;
            case R.id.iv_edit:
                 finish();
                break;
            case R.id.help_btn:
                // After a one-second delay, the main frame is captured. This begins the chain
                // saveExamDream, then message 4, then message 3.
                examProgressBar.setVisibility(View.VISIBLE);
                Handler mHandler = new Handler();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        saveExamDream();
                    }
                }, 1000);

                break;
            default:
                break;
        }
    }



    private void saveExamDream(){
        mainFrameLayout.setDrawingCacheEnabled(true);
        mainFrameLayout.buildDrawingCache();
        // Copies the drawing cache before the cache is disabled on the next line, since disabling
        // it releases the cached bitmap.
        final Bitmap dream = Bitmap.createBitmap(mainFrameLayout.getDrawingCache());
        mainFrameLayout.setDrawingCacheEnabled(false);

        if(dream!=null){
            try {
                // Saved at full PNG quality, without scaleBitmap. Message 3 later passes this path
                // to the share call.
                File file = new File(MXRConstant.EXAM_DREAM);
                if (!file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }
                FileOutputStream fos = new FileOutputStream(file);
                dream.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
                fos.close();

                Bundle bundle = new Bundle();
                // The bitmap travels in the message bundle so message 4 can show it in screenHot.
                bundle.putParcelable("examDream", dream);
                final Message msg = Message.obtain();
                msg.what = 4;
                msg.setData(bundle);
                messageHandler.sendMessage(msg);

            } catch (Exception e) {
                // The capture is dropped; the spinner is hidden again.
                examProgressBar.setVisibility(View.GONE);
            }
        }
    }

    private void saveViewAsPng(final View view, final String path) {
        Bitmap bitMap;
        if (view == null) {
            // Without a view, the whole window's decor view is captured. That bitmap is used
            // directly rather than copied.
            View decorView = getWindow().getDecorView();
            decorView.setDrawingCacheEnabled(false);
            decorView.buildDrawingCache();
            bitMap = decorView.getDrawingCache();
        } else {
            view.setDrawingCacheEnabled(true);
            view.buildDrawingCache();
            // Copied before disabling the cache, as in saveExamDream, so the bitmap outlives the
            // released cache.
            bitMap = Bitmap.createBitmap(view.getDrawingCache());
            view.setDrawingCacheEnabled(false);
        }

        if (bitMap != null) {
            // Downscaled and re-encoded as JPEG before being written out as PNG. The size limit in
            // compressBitmap applies to the JPEG bytes, not to this file.
            bitMap = scaleBitmap(bitMap);
            try {
                File file = new File(path);
                if (!file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }
                FileOutputStream fos = new FileOutputStream(file);
                bitMap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
                fos.close();
            } catch (Exception e) {
            }
        }
    }

    private void setButtonColor(View view, int color) {
        // Always styles nextBtn's background, whatever view is passed. That background must be a
        // GradientDrawable or the cast fails.
        GradientDrawable drawable = (GradientDrawable) nextBtn.getBackground();
        drawable.setStroke(1, color);
        drawable.setColor(color);
        drawable.setCornerRadius(25);
    }

    /***
     * 按指定比例解析bitmap,如果压缩大于100KB,再次压缩
     */
    private Bitmap scaleBitmap(Bitmap bitMap) {
        //比例压缩
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // JPEG at quality 100 in memory. Output over 1024 KB is re-encoded once at quality 50.
        bitMap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

        if ((baos.toByteArray().length / 1024) > 1024) {// 判断如果图片大于1M,进行压缩
            baos.reset();// 重置baos即清空baos
            bitMap.compress(Bitmap.CompressFormat.JPEG, 50, baos);// 这里压缩50%，把压缩后的数据存放到baos中
        }
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
        BitmapFactory.Options newOpts = new BitmapFactory.Options();
        // 开始读入图片，此时把options.inJustDecodeBounds 设回true了
        newOpts.inJustDecodeBounds = true;
        // The bounds-only decode fills outWidth and outHeight and returns no bitmap.
        Bitmap b = BitmapFactory.decodeStream(isBm, null, newOpts);
        newOpts.inJustDecodeBounds = false;
        int w = newOpts.outWidth;
        int h = newOpts.outHeight;

        float hh = 800f;//这里设置高度为800f
        float ww = 480f;//这里设置宽度为480f
        //缩放比。由于是固定比例缩放，只用高或者宽其中一个数据进行计算即可
        int be = 1;//be=1表示不缩放
        if (w > h && w > ww) {//如果宽度大的话根据宽度固定大小缩放
            // Landscape images wider than 480 are scaled by width. Portrait images taller than 800
            // are scaled by height. For example, 1080×1920 gives be = (int)(1920/800) = 2,
            // decoding at 540×960. Square images keep be = 1.
            be = (int) (newOpts.outWidth / ww);
        } else if (w < h && h > hh) {//如果高度高的话根据高度固定大小缩放
            be = (int) (newOpts.outHeight / hh);
        }
        // The integer cast can yield 0 for sizes just over the limit ratio. Clamping to 1 keeps
        // full size.
        if (be <= 0) {
            be = 1;
        }
        newOpts.inSampleSize = be;//设置缩放比例

        //新的压缩图片
        isBm = new ByteArrayInputStream(baos.toByteArray());
        // The second decode applies inSampleSize to the same JPEG bytes.
        b = BitmapFactory.decodeStream(isBm, null, newOpts);
        return compressBitmap(b);
    }

    /***
     * 按照100来压缩图片，如果压缩大于100KB,再次压缩
     */
    private Bitmap compressBitmap(Bitmap bitMap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        //质量压缩方法，这里100表示不压缩，把压缩后的数据存放到baos中
        bitMap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        // The first pass inside the loop still encodes at 100. Each later pass lowers quality by
        // 10, for example 100, 90, 80, until the output is 100 KB or less.
        int options = 100;
        //循环判断如果压缩后图片是否大于100kb,大于继续压缩
        while ((baos.toByteArray().length / 1024) > 100) {
            baos.reset();//重置baos即清空baos

            //这里压缩options%，把压缩后的数据存放到baos中
            bitMap.compress(Bitmap.CompressFormat.JPEG, options, baos);
            options -= 10;//每次都减少10
        }
        //把压缩后的数据放到isBm中
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
        //把ByteArrayInputStream数据生成图片
        return BitmapFactory.decodeStream(isBm, null, null);
    }
}
