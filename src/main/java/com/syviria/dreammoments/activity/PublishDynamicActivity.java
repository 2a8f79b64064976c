/*
 * Lets the logged-in user either publish a new post tied to a chosen book, with optional photos
 * and topics, or forward an existing post, the mode coming from the launch extras read in
 * readIntent. onCreate runs readIntent, findViews, initData, bindListeners and prefillShareText in
 * that order: initData needs both the extras and the views, and the text watcher is attached only
 * after initData has placed any starting text. The book and topic pickers return through
 * onActivityResult, which fills the book and editor state that submitDynamic later reads.
 * submitDynamic starts the send, posts an event on the app EventBus at once and finishes; server
 * results arrive later through resultHandler or the forward callbacks, and failed posts are
 * appended to an on-disk list of unuploaded posts. Images prepared for a post share the
 * per-instance clientUuid and are deleted when the user leaves without trying to publish.
 */
package com.syviria.dreammoments.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.collection.CollectionManager;
import com.syviria.dreambook.activity.ToolbarNotSlidingActivity;
import com.syviria.dreambook.bus.EventBus;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.StoreBook;
import com.syviria.dreambook.model.User;
import com.syviria.dreambook.util.AnalyticsTracker;
import com.syviria.dreambook.util.AppContextHolder;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.DefaultCoverHolder;
import com.syviria.dreambook.util.PreferenceUtil;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.ResponseDecoder;
import com.syviria.dreambook.util.ToastUtils;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.network.DataServiceFacade;
import com.syviria.dreambook.util.network.MxrJsonRequest;
import com.syviria.dreambook.util.network.ResponseChecker;
import com.syviria.dreambook.view.widget.RoundedImageView;
import com.syviria.dreambook.view.widget.StarView;
import com.syviria.dreammoments.adapter.ImageGridAdapter;
import com.syviria.dreammoments.model.Dynamic;
import com.syviria.dreammoments.model.OttoEvent;
import com.syviria.dreammoments.model.Topic;
import com.syviria.dreammoments.util.BookCoverTransform;
import com.syviria.dreammoments.util.DynamicJsonParser;
import com.syviria.dreammoments.util.DynamicPoster;
import com.syviria.dreambook.util.JsonUtils;
import com.syviria.dreammoments.util.TextFileUtil;
import com.syviria.dreammoments.view.widget.MyEditText;
import com.mxrcorp.dzyj.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import me.nereo.multi_image_selector.MultiImageSelector;
import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the publish button, topic button and both book areas, and as the
 * touch listener for the photo grid; bindListeners wires all of them.
 */
public class PublishDynamicActivity extends ToolbarNotSlidingActivity implements View.OnClickListener, View.OnTouchListener {

    private TextView publishButton;

    private MyEditText inputEditText;

    private RelativeLayout noBookLayout;
    private RelativeLayout hasBookLayout;
    private RoundedImageView bookImage;
    private TextView bookTitle;
    private ImageView addTopicButton;
    private GridView photoGrid;
    /**
     * Holds photoPaths itself, so changing that list and calling notifyDataSetChanged refreshes
     * the grid; submitDynamic reads the final selection back through getPaths.
     */
    private ImageGridAdapter photoAdapter;

    private InputMethodManager inputMethodManager;

    private StarView starView;

    private FrameLayout middleContent;

    /**
     * Built fresh by submitDynamic in publish mode; when the send fails, the DynamicPoster
     * callback flags this same object as not uploaded and saves it.
     */
    private Dynamic publishDynamic;

    /**
     * Post being forwarded, read from the launch intent in initData; submitDynamic rewrites its
     * source, author and counter fields before sending, and markTransmitFailed saves it when
     * forwarding fails.
     */
    private Dynamic transmitDynamic;

    private Intent resultIntent;

    private TextView wordCountView;

    /**
     * Length of the raw editor text, spaces included, counted against the 140 limit; onClick
     * checks the trimmed text instead, so leading or trailing spaces count here but not there.
     */
    private int wordCount;

    /**
     * mode：100 转发,101 发布
     * <p/>
     * topicInsertMode：1 在光标处插入，0 追加到末尾
     */
    private int mode = 101;
    /**
     * onClick sets this to 1 each time before topic search opens, so a returned topic is inserted
     * at the cursor.
     */
    private int topicInsertMode = 1;

    private User user;

    /**
     * Passed to DynamicPoster.prepareImages, while photoPaths backs the grid; the picker result
     * and the share path fill both with the same entries.
     */
    private List<String> imagePaths;

    private List<Dynamic> unuploadedDynamics;

    /**
     * Working list for saveLocalDynamic: the entries already in the per-user local file plus the
     * new post, written back in this order.
     */
    private LinkedList<Dynamic> localDynamics;

    private boolean bookSelected = false;

    private Book book;

    private Intent launchIntent;

    private String fromWhere;
    /**
     * Static handler that also reads the static shareType. what 103 means the publish reached the
     * server and 104 that it failed; arg1 1 marks a share from another screen and 2 a plain
     * publish. The callback in submitDynamic calls handleMessage directly, so it runs at once on
     * the callback's thread instead of through a message queue.
     */
    public static final Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 103) {
                // 上传数据库成功
                Toast toast = new Toast(AppContextHolder.getContext());
                View toastView = LayoutInflater.from(AppContextHolder.getContext()).inflate(R.layout.toast_dynamic_layout, null);
                TextView tvTips = (TextView) toastView.findViewById(R.id.tv_share_success);
                tvTips.setText(R.string.public_dynamic_success);

                // A share also records a successful share with CollectionManager and switches the
                // text to the share message; a plain publish keeps the publish text.
                if (msg.arg1 == 1) {//同步分享的内容
                    CollectionManager.getInstance().recordShare(shareType, 5, 1);
                    tvTips.setText(R.string.share_success);
                } else if (msg.arg1 == 2) {
                    tvTips.setText(R.string.public_dynamic_success);
                }
                toast.setView(toastView);
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                ToastUtils.showToast(toast, 1000);
                Dynamic dynamic = (Dynamic) msg.obj;
                // msg.obj holds the post the DynamicPoster callback received, and it is passed on
                // to EventBus subscribers.
                EventBus.getInstance().post(dynamic);

            } else if (msg.what == 104) {
                // 上传数据库失败
                CollectionManager.getInstance().recordShare(shareType, 5, 0);
                // The failed share was already recorded with result 0 above, whatever arg1 is;
                // arg1 only picks the toast text, 2 for a publish and 1 for a share.
                if (msg.arg1 == 2) {
                    Toast.makeText(AppContextHolder.getContext(), R.string.public_dynamic_failed, Toast.LENGTH_SHORT).show();
                } else if (msg.arg1 == 1) {
                    Toast.makeText(AppContextHolder.getContext(), R.string.share_dreamCircle_failed, Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    private List<String> photoPaths;

    /**
     * Comma-joined prepared image paths, set by submitDynamic only when the grid has photos;
     * deleteSelectedImages builds its own join from photoPaths while this is still empty.
     */
    private String joinedImagePaths;

    /**
     * Scratch list that parseSelectedPaths fills for deleteSelectedImages.
     */
    private List<String> selectedPaths;

    /**
     * Created once per activity in initData; it names the prepared images and becomes the client
     * id of the published or forwarded post.
     */
    private String clientUuid;

    /**
     * Reused buffer for topic insertion, emptied and refilled with the current text on every topic
     * result.
     */
    private StringBuilder topicBuilder;

    /**
     * Set on any publish attempt; while it is false, leaving by back or the toolbar arrow deletes
     * the prepared images.
     */
    private Boolean finished = false;

    /* 启动时传入的方式 method */
    private String method = null;
    /**
     * Set only in the share path of initData, where it seeds book and shareType.
     */
    private StoreBook storeBook;
    /**
     * Static so the static resultHandler can pass it to CollectionManager; set from the StoreBook
     * in the share path.
     */
    private static int shareType;

    /**
     * Keeps the counter, the publish button state and topic highlighting in step with the text on
     * every edit.
     */
    class TopicTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Example: 150 characters leaves -10, so the counter turns red and the publish button
            // is dimmed and made unclickable; 140 characters leaves 0 and re-enables it.
            wordCount = s.length();
            if (140 - wordCount < 0) {
                wordCountView.setTextColor(Color.RED);
                publishButton.setTextColor(getResources().getColor(R.color.white_7));
                publishButton.setClickable(false);
            } else {
                wordCountView.setTextColor(AppContextHolder.getResources().getColor(R.color.edit_hint_color));
                publishButton.setTextColor(getResources().getColor(R.color.white_100));
                publishButton.setClickable(true);
            }
            // The view shows the characters left of 140, as initData writes it.
            wordCountView.setText((140 - wordCount) + "");
            try {
                // Rebuilds the whole text with one black span plus one topic-coloured span per
                // range from findTopicRanges; each range's end index is inclusive, hence the + 1.
                String text = s.toString();
                SpannableString spannableString = new SpannableString(text);
                List<int[]> usernameRanges = new ArrayList<>();
                usernameRanges.addAll(inputEditText.findTopicRanges(text));
                spannableString.setSpan(new ForegroundColorSpan(Color.BLACK), 0, text.toString().length(), Spannable
                        .SPAN_EXCLUSIVE_EXCLUSIVE);
                for (int i = 0; i < usernameRanges.size(); i++) {
                    spannableString.setSpan(new ForegroundColorSpan(topicColor), usernameRanges.get(i)[0], usernameRanges
                            .get(i)[1] + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                // The listener is removed around setText because setText would call onTextChanged
                // again and recurse without end; the cursor is then put back right after the
                // changed characters, at start + count.
                inputEditText.removeTextChangedListener(this);
                inputEditText.setText(spannableString);
                inputEditText.setSelection(start + count);
                inputEditText.addTextChangedListener(this);
            } catch (Exception e) {
                // 高亮失败时保持原文本
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    /**
     * Resolved when the activity object is constructed, through the application context rather
     * than the activity.
     */
    private int topicColor = AppContextHolder.getResources().getColor(R.color.edit_input_username_color);

    /**
     * onClick drops any click that comes within 800 ms of the last accepted one.
     */
    private long lastClickTime;

    /**
     * 添加APP color透明度
     */
    private int blendAlpha(int color, int alpha) {
        // Darkens the colour toward black by alpha/255 instead of making it transparent, and
        // always returns an opaque colour: alpha 0 keeps it unchanged, 255 gives black, and 128
        // scales each channel by about 0.498, so red 200 becomes (int)(99.6 + 0.5) = 100.
        float a = 1 - alpha / 255f;
        // The masks drop the incoming alpha byte; adding 0.5 before the int cast rounds each
        // channel to the nearest value.
        int red = color >> 16 & 0xff;
        int green = color >> 8 & 0xff;
        int blue = color & 0xff;
        red = (int) (red * a + 0.5);
        green = (int) (green * a + 0.5);
        blue = (int) (blue * a + 0.5);
        return 0xff << 24 | (red << 16) | (green << 8) | blue;
    }

    /**
     * Shown only while prefillShareText waits to publish automatically.
     */
    private MaterialProgressBar progressBar;


    /**
     * Maps each path through DynamicPoster.buildImagePath with clientUuid and joins the results
     * with commas, then drops the trailing comma, so two inputs give mapped1,mapped2. The list
     * must not be empty, because substring would then get an end of -1; both callers check this
     * first.
     */
    private String joinImagePaths(List<String> paths) {
        StringBuilder imagePathBuilder = new StringBuilder();
        for (int i = 0; i < paths.size(); i++) {
            String imagePath = paths.get(i);
            imagePath = DynamicPoster.buildImagePath(imagePath, clientUuid);
            Log.e("imagePath-->getPath", imagePath);
            imagePathBuilder.append(imagePath + ",");
        }
        String result = imagePathBuilder.toString().substring(0, imagePathBuilder.toString().length() - 1);
        return result;
    }

    /**
     * Sends the forward as a POST through the shared Volley queue. With no connected network it
     * shows the failure toast and saves the post as unuploaded without sending anything.
     */
    private void forwardDynamic(final Dynamic transmitDynamic) {
        if (DataServiceFacade.getInstance().findConnectedNetwork(this) == null) {
            Toast.makeText(AppContextHolder.getContext(), R.string.public_dynamic_failed, Toast.LENGTH_SHORT).show();
            markTransmitFailed();
            return;
        }
        MxrJsonRequest forwardDynamicRequest = new MxrJsonRequest(Request.Method.POST, URLS.FORWARD_DYNAMIC_URL, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Error 600002 is passed on as an OttoEvent carrying the client uuid and source
                // id, and the post is not saved; every other server error saves it through
                // markTransmitFailed.
                if (ResponseChecker.hasError(response)) {
                    if (ResponseChecker.getError(response).getErrCode() == 600002) {
                        OttoEvent event = new OttoEvent();
                        event.setErrorCode(600002);
                        event.setClientUuid(transmitDynamic.getClientUuid());
                        event.setSrcId(transmitDynamic.getSrcId());
                        event.setLocalUpload(false);
                        EventBus.getInstance().post(event);
                        return;
                    }
                    markTransmitFailed();
                } else {
                    // On success the Body object is decoded, parsed into a Dynamic and posted on
                    // the bus; a parse failure is only logged, and the success toast is shown
                    // either way.
                    JSONObject object = JsonUtils.getJSONObject(response, "Body");
                    String data = ResponseDecoder.decode(object);
                    try {
                        Dynamic dynamic = DynamicJsonParser.parse(new JSONObject(data));
                        if (dynamic != null) {
                            EventBus.getInstance().post(dynamic);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Toast toast = new Toast(AppContextHolder.getContext());
                    View toastView = LayoutInflater.from(AppContextHolder.getContext()).inflate(R.layout.toast_dynamic_layout, null);
                    TextView tvTips = (TextView) toastView.findViewById(R.id.tv_share_success);
                    tvTips.setText(R.string.transmit_dynamic_success);
                    toast.setView(toastView);
                    toast.setDuration(Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    ToastUtils.showToast(toast, 1000);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Transport errors save the post for a later upload, the same as server errors.
                markTransmitFailed();
            }
        }) {
            @Override
            public byte[] getBody() {
                // Book fields are sent only for bookContentType 1 and zone fields only for 2, so
                // any other type sends neither. Author fields come from the logged-in user, and
                // the source fields were set by submitDynamic.
                HashMap<String, Object> params = new HashMap<>();
                params.put("contentWord", transmitDynamic.getContentWord());
                if (transmitDynamic.getBookContentType() == 1) {
                    params.put("contentBookId", transmitDynamic.getContentBookId());
                    params.put("contentBookLogo", transmitDynamic.getContentBookLogo());
                    params.put("contentBookName", transmitDynamic.getContentBookName());
                    params.put("contentBookStarlevel", transmitDynamic.getContentBookStarlevel());
                } else if (transmitDynamic.getBookContentType() == 2) {
                    params.put("contentZoneId", transmitDynamic.getContentZoneId());
                    params.put("contentZoneName", transmitDynamic.getContentZoneName());
                    params.put("contentZoneCover", transmitDynamic.getContentZoneCover());
                }
                params.put("contentPic", transmitDynamic.getContentPic());
                params.put("userId", user.getUserID());
                params.put("userName", user.getName());
                params.put("userLogo", user.getImagePath());
                params.put("clientUuid", transmitDynamic.getClientUuid());
                params.put("bookContentType", transmitDynamic.getBookContentType());
                params.put("srcId", transmitDynamic.getSrcId());
                params.put("srcUserId", transmitDynamic.getSrcUserId());
                params.put("srcUserName", transmitDynamic.getSrcUserName());
                params.put("retransmissionWord", transmitDynamic.getRetransmissionWord());
                return encodeBody(params);
            }
        };
        RequestQueueManager.getInstance().add(forwardDynamicRequest);
    }

    /**
     * Wraps the post in an OttoEvent; submitDynamic uses type 1 for a new post and 2 for a
     * forward, and posts it before the server has answered.
     */
    private void postDynamicEvent(Dynamic dynamic, int action) {
        EventBus eventBus = EventBus.getInstance();
        OttoEvent event = new OttoEvent();
        event.setDynamic(dynamic);
        event.setType(action);
        eventBus.post(event);
    }


    /**
     * From Lollipop on, the window draws its own opaque status bar in the blended colour; older
     * versions are left as they are. onCreate passes a resolved colour value here, not a resource
     * id.
     */
    public void setWindowStatusBar(Activity activity, int colorResId, int alpha) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(blendAlpha(colorResId, alpha));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        }
    }

    /**
     * Splits on commas and skips empty pieces, so "a,,b," yields [a, b]. Null or empty input
     * returns without clearing selectedPaths.
     */
    private void parseSelectedPaths(String paths) {
        if (!TextUtils.isEmpty(paths)) {
            String[] strings = paths.split(",");
            selectedPaths.clear();
            for (int i = 0; i < strings.length; i++) {
                if (!TextUtils.isEmpty(strings[i])) {
                    selectedPaths.add(strings[i]);
                }
            }
        }
    }

    /**
     * Handles three request and result pairs: 2 with RESULT_OK from the image picker, 104 with 105
     * from book search, and 106 with 107 from topic search; any other pair only reaches super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            // The new selection replaces both lists instead of adding to them, and prepareImages
            // is given the new list together with clientUuid.
            List<String> temp = data.getStringArrayListExtra("select_result");
            imagePaths.clear();
            photoPaths.clear();
            if (imagePaths.size() < 9) {
                if (temp != null && temp.size() > 0) {
                    imagePaths.addAll(temp);
                    photoPaths.addAll(temp);
                }
                String uuid = clientUuid;
                DynamicPoster.prepareImages(imagePaths, uuid);
            }
            // Once the adapter exists it already holds photoPaths, so a refresh is enough.
            if (photoAdapter != null) {
                photoAdapter.notifyDataSetChanged();
            } else {
                photoAdapter = new ImageGridAdapter(photoPaths, this);
                if (photoGrid != null) {
                    photoGrid.setAdapter(photoAdapter);
                }
            }
        } else if (requestCode == 104 && resultCode == 105) {
            bookSelected = true;
            book = (Book) data.getSerializableExtra("book");
            if (book == null) {
                return;
            }
            // Switches from the empty placeholder to the filled book card.
            noBookLayout.setVisibility(View.GONE);
            hasBookLayout.setVisibility(View.VISIBLE);
            bookTitle.setText(book.getBookName());
            if (!TextUtils.isEmpty(book.getBookIconRealPath())) {
                // http addresses load as URLs and anything else as a local file; both fall back to
                // the default cover and go through BookCoverTransform.
                if (book.getBookIconRealPath().startsWith("http")) {
                    Picasso.with(this).load(book.getBookIconRealPath())
                            .placeholder(DefaultCoverHolder.getInstance(this).getDefaultCover())
                            .error(DefaultCoverHolder.getInstance(this).getDefaultCover()).transform(new BookCoverTransform()).into(bookImage);
                } else {
                    Picasso.with(this).load(new File(book.getBookIconRealPath()))
                            .placeholder(DefaultCoverHolder.getInstance(this).getDefaultCover())
                            .error(DefaultCoverHolder.getInstance(this).getDefaultCover()).transform(new BookCoverTransform()).into(bookImage);
                }
            } else {
                bookImage.setImageDrawable(DefaultCoverHolder.getInstance(this).getDefaultCover());
            }
            // 书宝星级转为五星级显示
            if (book.getStar() == 0f) {// 默认显示5星
                starView.setStarLevel(PublishDynamicActivity.this, 5);
            } else {
                // Stars are kept on a ten-point scale and halved for display, so a rating of 7
                // shows 3.5 stars.
                starView.setStarLevel(PublishDynamicActivity.this, book.getStar() / 2f);
            }
        } else if (requestCode == 106 && resultCode == 107) {
            inputEditText.setIsTopicBack(true);
            Topic topic = (Topic) data.getSerializableExtra("topic");
            if (topic == null) {
                return;
            }
            // In insert mode the full topic name goes in at the cursor and the cursor moves past
            // it: cursor 2 with a 5-character name gives selection 7. In append mode the name
            // minus its first character goes at the end, and the cursor moves by length - 1 from
            // where it was.
            topicBuilder.delete(0, topicBuilder.length());
            topicBuilder.append(inputEditText.getText().toString());
            int selection = 0;
            if (topicInsertMode == 1) {
                topicBuilder.insert(inputEditText.getSelectionEnd(), topic.getName().substring(0, topic.getName()
                        .length()));
                selection = inputEditText.getSelectionEnd() + topic.getName().length();
            } else if (topicInsertMode == 0) {
                topicBuilder.append(topic.getName().substring(1, topic.getName().length()));
                selection = inputEditText.getSelectionEnd() + topic.getName().length() - 1;
            }


            // addTopic runs before setText, and setText then fires TopicTextWatcher, which
            // recolours the topic ranges.
            inputEditText.addTopic(topic);
            inputEditText.setText(topicBuilder);

            inputEditText.setSelection(selection);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * finished stays false until a publish attempt, so backing out of an unsent post removes the
     * images prepared for it.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (!finished) {
            deleteSelectedImages();
        }
    }

    /**
     * Reloads the whole unuploaded list from its file, appends the new post and rewrites the file,
     * so earlier unsent posts are kept. A JSON error partway through keeps the entries read before
     * it.
     */
    private void saveUnuploaded(final Dynamic dynamic) {
        unuploadedDynamics.clear();

        String json = TextFileUtil.readFile(MXRConstant.UNUPLOAD_DYNAMIC_DATA_FILE);

        try {
            if (!TextUtils.isEmpty(json)) {
                JSONObject root = new JSONObject(json);
                JSONArray list = root.getJSONArray("list");

                for (int i = 0; i < list.length(); i++) {
                    Dynamic d = DynamicJsonParser.parse(list.getJSONObject(i));
                    unuploadedDynamics.add(d);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // 追加新的动态
        unuploadedDynamics.add(dynamic);

        saveUnuploadedList();
    }

    /**
     * Uses a per-user file whose name is formatted with userId. The existing entries are read in
     * order and the new post is put first; when the file has no entries or is not valid JSON, only
     * the new post is added to the list.
     */
    private void saveLocalDynamic(final Dynamic dynamic, int userId) {
        String json = TextFileUtil.readFile(String.format(MXRConstant.DYNAMIC_LOCAL_DATA_FILE, userId));
        try {
            JSONObject root = new JSONObject(json);
            JSONArray list = root.optJSONArray("list");

            if (list != null && list.length() > 0) {
                for (int i = 0; i < list.length(); i++) {
                    JSONObject obj = list.optJSONObject(i);
                    Dynamic d = DynamicJsonParser.parse(obj);
                    localDynamics.add(d);
                }
                localDynamics.addFirst(dynamic);
            } else {
                localDynamics.add(dynamic);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            localDynamics.add(dynamic);
        }


        // Each Dynamic is turned back into JSON through its toString output; if any entry fails to
        // parse, the catch skips the write and the file keeps its old content.
        JSONObject root = new JSONObject();
        JSONArray array = new JSONArray();
        try {
            for (int i = 0; i < localDynamics.size(); i++) {
                array.put(new JSONObject(localDynamics.get(i).toString()));
            }
            root.put("list", array);
            TextFileUtil.writeFile(String.format(MXRConstant.DYNAMIC_LOCAL_DATA_FILE, userId),
                    root.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The click time is stored before the null check, so even a null view starts a new 800 ms
     * window.
     */
    @Override
    public void onClick(View v) {
        if ((System.currentTimeMillis() - lastClickTime) < 800) {
            return;
        } else {
            lastClickTime = System.currentTimeMillis();
        }
        if (v == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.tv_publish:
                AnalyticsTracker.getInstance(this).trackDreamCirclePublishClick();
                hideKeyboard();
                // finished is set before validation, so even a rejected attempt stops back
                // navigation from deleting the prepared images.
                finished = true;
                // Empty text is allowed when forwarding or when sharing from another screen; any
                // other publish needs text. The 140 limit below is checked on the trimmed text.
                if (TextUtils.isEmpty(inputEditText.getText().toString().trim()) && mode != 100 && !"from_share".equals
                        (fromWhere)) {
                    Toast.makeText(this, R.string.str_error_input_empty, Toast.LENGTH_SHORT).show();
                    return;
                }

                if (inputEditText.getText().toString().trim().length() > 140) {
                    Toast.makeText(this, R.string.beyond_word, Toast.LENGTH_SHORT).show();
                    return;
                }
                switch (mode) {
                    case 100:
                    case 101:
                        // Publishing needs a chosen book; without one the book area gets a red
                        // frame and nothing is sent. Forwarding has no such check.
                        if (mode == 101 && !bookSelected) {
                            noBookLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable
                                    .frame_red_line));
                            return;
                        }

                        submitDynamic();
                        break;
                }
                break;
            // Forces insertion at the cursor before topic search opens.
            case R.id.iv_add_topic:
                topicInsertMode = 1;
                openTopicSearch();
                break;
            case R.id.rl_has_books:
                openBookSearch();
                break;
            // Both book areas open the same search with request 104.
            case R.id.rl_no_book:
                reopenBookSearch();
                break;
        }
    }

    /**
     * 获取需要submit到服务器的Dynamic对象
     */
    private void submitDynamic() {

        // Builds the outgoing post for the current mode, starts the send and finishes the activity
        // without waiting for the server; resultIntent holds the same object that was sent.
        resultIntent = new Intent();
        if (mode == 101) {// 发布
            publishDynamic = new Dynamic();
            publishDynamic.setClientUuid(clientUuid);
            publishDynamic.setUserId(user.getUserID());
            publishDynamic.setUserName(user.getName());
            publishDynamic.setUserLogo(user.getImagePath());
            publishDynamic.setContentWord(inputEditText.getText().toString().trim());
            publishDynamic.setContentBookId(book.getGUID());
            publishDynamic.setContentBookName(book.getBookName());
            publishDynamic.setContentBookLogo(book.getBookIconRealPath());
            publishDynamic.setQaId(book.getQaId());
            // A book with no rating is stored as 10, the top of the ten-point scale; other ratings
            // are cut to an int, so 7.5 becomes 7.
            if (book.getStar() == 0f) {
                publishDynamic.setContentBookStarlevel(10);
            } else {
                publishDynamic.setContentBookStarlevel((int) book.getStar());
            }
            publishDynamic.setCreateTime(System.currentTimeMillis());
            publishDynamic.setOperateType(1);
            // 获取图片的宽高
            if (photoPaths.size() == 1) {
                // Only a single photo gets an orientation tag: H when wider than tall, V when
                // taller, S when square. An undecodable file, no photo or several photos give an
                // empty tag.
                Bitmap bitmap = BitmapFactory.decodeFile(photoPaths.get(0));
                if (bitmap == null) {
                    publishDynamic.setContentPicType("");
                } else if (bitmap.getWidth() > bitmap.getHeight()) {// 横图
                    publishDynamic.setContentPicType("H");
                } else if (bitmap.getWidth() < bitmap.getHeight()) {// 竖图
                    publishDynamic.setContentPicType("V");
                } else if (bitmap.getWidth() == bitmap.getHeight()) {// 正方图
                    publishDynamic.setContentPicType("S");
                }
            } else {
                publishDynamic.setContentPicType("");
            }
            // 创建动态时上传多张图片

            List<String> pathList = photoAdapter.getPaths();
            // With an empty grid joinedImagePaths stays unset and the post gets an empty picture
            // string.
            if (pathList.size() > 0) {
                joinedImagePaths = joinImagePaths(pathList);
            }

            if (!TextUtils.isEmpty(joinedImagePaths)) {
                publishDynamic.setContentPic(joinedImagePaths);
            } else {
                publishDynamic.setContentPic("");
            }
            publishDynamic.setAction(1);
            // On success resultHandler gets 103 with the post the poster returns, and a share from
            // another screen is also saved to the local per-user file with arg1 1. On failure the
            // local copy is flagged not uploaded and appended to the unuploaded file before 104 is
            // sent.
            new DynamicPoster(new DynamicPoster.DynamicSubmitCallback() {

                @Override
                public void onSubmitted(boolean success, Dynamic dynamic) {
                    Message msg;
                    if (success) {
                        // 上传数据库成功
                        msg = new Message();
                        msg.obj = dynamic;
                        msg.what = 103;
                        msg.arg1 = 2;
                        // 本地保存

                        if (!TextUtils.isEmpty(fromWhere) && "from_share".equals(fromWhere)) {//同步分享的内容
                            saveLocalDynamic(dynamic, dynamic.getUserId());
                            msg.arg1 = 1;
                        }
                    } else {
                        // 上传数据库失败
                        publishDynamic.setNotUpLoad(true);
                        msg = new Message();
                        msg.what = 104;
                        saveUnuploaded(publishDynamic);
                        msg.arg1 = 2;
                        if (!TextUtils.isEmpty(fromWhere) && "from_share".equals(fromWhere)) {
                            saveLocalDynamic(dynamic, publishDynamic.getUserId());
                            msg.arg1 = 1;
                        }
                    }
                    resultHandler.handleMessage(msg);
                }
            }).submit(publishDynamic);
            // Runs as soon as submit returns, so the copy placed in the intent and on the EventBus
            // is flagged not uploaded whatever the server later answers.
            publishDynamic.setNotUpLoad(true);

            resultIntent.putExtra("dynamic", publishDynamic);
            postDynamicEvent(publishDynamic, 1);
            // Coming from the message center, a topic page opens only when the text has hashtags:
            // if the launch topic is among them its name is used with isTopicChanged false,
            // otherwise the first hashtag is used with isTopicChanged true. Text with no hashtags
            // opens nothing.
            if (!TextUtils.isEmpty(fromWhere) && "from_message_center".equals(fromWhere)) {
                Topic topic = (Topic) launchIntent.getSerializableExtra("topic");
                Intent i = new Intent(PublishDynamicActivity.this, TopicPageActivity.class);
                i.putExtra("from_where", "from_message_center");
                i.putExtra("dynamic", publishDynamic);
                i.putExtra("topicName", topic.getName());
                List<String> hashTags = AppUtils2.getInstance().extractHashTags(publishDynamic.getContentWord());
                if ((!hashTags.contains(topic.getName()) && hashTags.size() > 0)) {
                    i.putExtra("isTopicChanged", true);
                    i.putExtra("topicName", hashTags.get(0));
                    startActivity(i);
                } else if (hashTags.contains(topic.getName()) && hashTags.size() > 0) {
                    i.putExtra("topicName", topic.getName());
                    i.putExtra("isTopicChanged", false);
                    startActivity(i);
                }
            }
        } else if (mode == 100) {
            // 转发动态
            if (transmitDynamic == null) {
                transmitDynamic = new Dynamic();
            }
            // Action 1 is an original post, so its own id and author become the source; action 2
            // is already a forward and keeps its source, so forwarding a forward still points at
            // the first post. Any other action leaves the source fields unchanged.
            if (transmitDynamic.getAction() == 1) {
                transmitDynamic.setSrcId(transmitDynamic.getDynamicId());
            } else if (transmitDynamic.getAction() == 2) {
                transmitDynamic.setSrcId(transmitDynamic.getSrcId());
            }

            if (transmitDynamic.getAction() == 1) {
                transmitDynamic.setSrcUserId(transmitDynamic.getUserId());
                transmitDynamic.setSrcUserName(transmitDynamic.getUserName());
            } else if (transmitDynamic.getAction() == 2) {
                transmitDynamic.setSrcUserId(transmitDynamic.getSrcUserId());
                transmitDynamic.setSrcUserName(transmitDynamic.getSrcUserName());
            }

            // The forward becomes a fresh post by the current user: new client uuid, action 2,
            // current time, and its id and every counter reset to zero.
            transmitDynamic.setClientUuid(clientUuid);
            transmitDynamic.setAction(2);
            transmitDynamic.setCreateTime(System.currentTimeMillis());

            transmitDynamic.setUserName(user.getName());
            transmitDynamic.setUserLogo(user.getImagePath());
            transmitDynamic.setUserId(user.getUserID());
            // qaId is copied only if a book has been set.
            if (book != null) {
                transmitDynamic.setQaId(book.getQaId());
            }

            transmitDynamic.setHasPraised(false);
            transmitDynamic.setPraiseNum(0);
            transmitDynamic.setOrderNum(0);
            transmitDynamic.setDynamicId(0L);
            transmitDynamic.setCommentNum(0);
            transmitDynamic.setSrcStatus(0);
            transmitDynamic.setRetransmissionNum(0);
            // Empty input gives an empty forward comment instead of null.
            if (!TextUtils.isEmpty(inputEditText.getText().toString().trim())) {
                transmitDynamic.setRetransmissionWord(inputEditText.getText().toString().trim());
            } else {
                transmitDynamic.setRetransmissionWord("");
            }
            forwardDynamic(transmitDynamic);
            // As in publish mode, the copy shown at once is flagged not uploaded and posted as a
            // type 2 event.
            transmitDynamic.setNotUpLoad(true);
            resultIntent.putExtra("dynamic", transmitDynamic);
            postDynamicEvent(transmitDynamic, 2);
        }
        // Runs in both modes without waiting for the network result.
        finish();
    }

    /**
     * Request 106 pairs with result 107 in onActivityResult.
     */
    private void openTopicSearch() {
        Intent intent = new Intent(this, TopicSearchActivity.class);
        intent.putExtra("tag", "topic_search_type");
        startActivityForResult(intent, 106);
    }

    /**
     * Request 104 pairs with result 105 in onActivityResult, which carries the chosen book.
     */
    private void openBookSearch() {
        startActivityForResult(new Intent(this, BookSearchActivity.class), 104);
    }

    /**
     * Same request as openBookSearch, reached from the empty book placeholder.
     */
    private void reopenBookSearch() {
        startActivityForResult(new Intent(this, BookSearchActivity.class), 104);
    }

    /**
     * Serialises unuploadedDynamics through each post's toString JSON. A parse failure stops the
     * loop before the list is added, so the file is then written as an empty JSON object.
     */
    private void saveUnuploadedList() {
        JSONObject root = new JSONObject();
        JSONArray array = new JSONArray();
        try {
            for (int i = 0; i < unuploadedDynamics.size(); i++) {
                array.put(new JSONObject(unuploadedDynamics.get(i).toString()));
            }
            root.put("list", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        TextFileUtil.writeFile(MXRConstant.UNUPLOAD_DYNAMIC_DATA_FILE, root.toString());
    }

    /**
     * Resize mode keeps the editor above the soft keyboard; the status bar gets alpha 0, so it
     * shows the primary colour unchanged.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(R.layout.activity_publish_dynamic_layout);
        readIntent();
        findViews();
        initData();
        bindListeners();
        // 设置状态栏
        setWindowStatusBar(this, getResources().getColor(R.color.colorPrimary), 0);
        prefillShareText();
    }

    /**
     * Works on the field transmitDynamic, the same object submitDynamic hands to forwardDynamic.
     */
    private void markTransmitFailed() {
        transmitDynamic.setNotUpLoad(true);
        saveUnuploaded(transmitDynamic);
    }

    /**
     * Deletes every prepared image listed in joinedImagePaths (built from photoPaths while no publish
     * has set it) and then the parent directory of the first one. File.delete on a directory
     * succeeds only if the directory is empty.
     */
    private void deleteSelectedImages() {
        // With no joined paths and no photos, parseSelectedPaths receives an empty value and
        // leaves selectedPaths as it was.
        parseSelectedPaths(TextUtils.isEmpty(joinedImagePaths) && !photoPaths.isEmpty() ? joinImagePaths(photoPaths) : joinedImagePaths);
        if (selectedPaths.size() > 0) {
            // The directory is taken from the first path only; the files are removed before it so
            // that it can be empty when its own delete runs.
            String imagePath = selectedPaths.get(0);
            File file = new File(imagePath);
            File dir = file.getParentFile();

            int len = selectedPaths.size();

            for (int i = 0; i < len; i++) {
                file = new File(selectedPaths.get(i));
                file.delete();
            }

            dir.delete();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Touching the photo grid hides the keyboard; the return value is the result of
     * hideSoftInputFromWindow, so a touch that actually hides it is reported as consumed.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (inputMethodManager == null) {
            inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        }
        return inputMethodManager.hideSoftInputFromWindow(inputEditText.getWindowToken(), 0);
    }

    /**
     * Opens the multi-image picker with the camera and at most 9 images; request 2 comes back to
     * onActivityResult, which replaces the current selection.
     */
    public void openImagePicker() {
        MultiImageSelector.create()
                .showCamera(true)
                .showCheckmark(true)
                .count(9).multi().origin(photoPaths).origin(new ArrayList<String>())
                .start(this, 2);
    }

    private void initData() {

        // GUID和用户标识生成客户端唯一标识
        UUID uuid = UUID.randomUUID();
        user = DatabaseHelper.getInstance(this).getLoginUser();
        // Example: user id 42 gives 42 followed by the 32 upper-case hex digits of a random UUID
        // with its dashes removed.
        clientUuid = user.getUserID() + uuid.toString().replace("-", "").toUpperCase();

        // The lists are created before any branch that fills them, so every later method can
        // assume they exist.
        imagePaths = new ArrayList<>();
        localDynamics = new LinkedList<>();
        photoPaths = new ArrayList<>();
        unuploadedDynamics = new ArrayList<>();
        selectedPaths = new ArrayList<>();
        topicBuilder = new StringBuilder();

        // A share from another screen always publishes, with a book built from the StoreBook
        // already selected, so the book check in onClick passes. Remote image addresses are
        // dropped and only a local image path becomes a photo.
        if (!TextUtils.isEmpty(fromWhere) && "from_share".equals(fromWhere)) {
            mode = 101;
            bookSelected = true;
            String fromShareImage = launchIntent.getStringExtra("imagePath");
            if (!TextUtils.isEmpty(fromShareImage)) {
                if (fromShareImage.startsWith("http")) {
                    fromShareImage = "";
                }
            }
            storeBook = (StoreBook) launchIntent.getSerializableExtra("StoreBook");
            shareType = storeBook.getSdkShareType();

            book = new Book();
            book.setGUID(storeBook.getGUID());
            book.setBookName(storeBook.getBookName());
            book.setBookIconRealPath(storeBook.getBookIconRealPath());
            book.setStar(storeBook.getStars());
            book.setQaId(storeBook.getQaId());
            // The book description becomes the starting text only when it equals the canbaby_share
            // string; otherwise the editor starts empty.
            inputEditText.setText(getString(R.string.canbaby_share).equals(storeBook.getBookDesc()) ? storeBook
                    .getBookDesc() : "");
            noBookLayout.setVisibility(View.GONE);
            hasBookLayout.setVisibility(View.VISIBLE);
            bookTitle.setText(book.getBookName());
            if (!TextUtils.isEmpty(book.getBookIconRealPath())) {
                // Unlike onActivityResult, the cover path is loaded as given, without the split
                // between http and file.
                Picasso.with(this).load(book.getBookIconRealPath())
                        .placeholder(DefaultCoverHolder.getInstance(this).getDefaultCover())
                        .error(DefaultCoverHolder.getInstance(this).getDefaultCover())
                        .transform(new BookCoverTransform()).into(bookImage);
            } else {
                bookImage.setImageDrawable(DefaultCoverHolder.getInstance(this).getDefaultCover());
            }
            // 书宝星级转为五星级显示
            if (book.getStar() == 0f) {// 默认显示5星
                starView.setStarLevel(PublishDynamicActivity.this, 5);
            } else {
                starView.setStarLevel(PublishDynamicActivity.this, book.getStar() / 2f);
            }
            if (!TextUtils.isEmpty(fromShareImage)) {
                imagePaths.add(fromShareImage);
                photoPaths.add(fromShareImage);
                DynamicPoster.prepareImages(imagePaths, clientUuid);
            }
            // photoAdapter is still null at this point of onCreate, so a new adapter is made; the
            // one created below replaces it over the same photoPaths list.
            if (photoAdapter != null) {
                photoAdapter.notifyDataSetChanged();
            } else {
                photoAdapter = new ImageGridAdapter(photoPaths, this);
                if (photoGrid != null) {
                    photoGrid.setAdapter(photoAdapter);
                }
            }
        }


        // Forward mode hides the book area and photo grid. When the forwarded post is itself a
        // forward, the editor starts with // plus its author name, the start-forward marker and
        // its comment, keeping the chain; the counter is set by hand because TopicTextWatcher is
        // not attached yet.
        if (mode == 100) {
            toolbar.setTitle(R.string.str_transmit_title);
            middleContent.setVisibility(View.GONE);
            photoGrid.setVisibility(View.GONE);
            transmitDynamic = launchIntent.getParcelableExtra("dynamic");
            if (transmitDynamic != null) {
                StringBuilder retransmissionWords = new StringBuilder();
                if (transmitDynamic.getAction() == 1) {
                    transmitDynamic.setContentWord(transmitDynamic.getContentWord());
                }
                if (transmitDynamic.getAction() == 2) {
                    retransmissionWords.append("//").append(transmitDynamic.getUserName()).append(getString(R.string.str_start_transmit));
                    inputEditText.setContentText(retransmissionWords.toString() + transmitDynamic.getRetransmissionWord());
                    wordCount = inputEditText.getText().length();
                    if (140 - wordCount < 0) {
                        wordCountView.setTextColor(Color.RED);
                    } else {
                        wordCountView.setTextColor(AppContextHolder.getResources().getColor(R.color.edit_hint_color));
                    }
                    wordCountView.setText((140 - wordCount) + "");
                }
                // Operate type 2 marks a forward, while the publish path in submitDynamic uses 1.
                transmitDynamic.setOperateType(2);
            }
        } else if (mode == 101) {
            // A launch topic starts the text in publish mode, with the cursor at the end and the
            // counter set by hand.
            toolbar.setTitle(R.string.str_publish);
            photoGrid.setVisibility(View.VISIBLE);
            Topic topic = (Topic) launchIntent.getSerializableExtra("topic");
            if (topic != null) {
                inputEditText.setTopicText(topic.getName());
                inputEditText.setSelection(inputEditText.getText().length());
                wordCount = inputEditText.getText().length();
                wordCountView.setText(140 - wordCount + "");
            }
        }
        // The grid always ends up with a fresh adapter over photoPaths; colour 0 makes the
        // selector transparent.
        photoAdapter = new ImageGridAdapter(photoPaths, this);
        photoGrid.setAdapter(photoAdapter);
        photoGrid.setSelector(new ColorDrawable(0));
    }

    /**
     * Publishes automatically when launched with a method and a book with a nonzero qaId, which
     * only the share path of initData provides by now. The editor is locked, the progress bar
     * shown and the text picked by method; for pass, accuracy above 60 is shown as a percentage,
     * so 85 gives 85%, and 60 or less uses the second text.
     */
    private void prefillShareText() {
        if (book != null && book.getQaId() != 0 && method != null) {
            inputEditText.setFocusable(false);
            hideKeyboard();
            progressBar.setVisibility(View.VISIBLE);
            if (method.equals("exam")) {
                inputEditText.setText(getString(R.string.exam_dynamic));
            } else if (method.equals("worng")) {
                inputEditText.setText(getString(R.string.worng_share));
            } else if (method.equals("pass")) {
                int accuracy = PreferenceUtil.getInt(this, "exam_accuract");
                if (accuracy > 60) {
                    inputEditText.setText(getString(R.string.pass_share_text, accuracy + "%"));
                } else {
                    inputEditText.setText(getString(R.string.pass_share_text_two));
                }
            }
            // After 2 seconds the same checks as the publish click run and the post is sent; there
            // is no click debounce on this path.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    AnalyticsTracker.getInstance(PublishDynamicActivity.this).trackDreamCirclePublishClick();
                    finished = true;
                    if (TextUtils.isEmpty(inputEditText.getText().toString().trim()) && mode != 100 && !"from_share"
                            .equals(fromWhere)) {
                        Toast.makeText(PublishDynamicActivity.this, R.string.str_error_input_empty, Toast
                                .LENGTH_SHORT).show();
                        return;
                    }
                    if (inputEditText.getText().toString().trim().length() > 140) {
                        Toast.makeText(PublishDynamicActivity.this, R.string.beyond_word, Toast.LENGTH_SHORT)
                                .show();
                        return;
                    }

                    switch (mode) {
                        case 100:
                        case 101:
                            if (mode == 101 && !bookSelected) {
                                noBookLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable
                                        .frame_red_line));
                                return;
                            }
                            submitDynamic();
                            break;
                    }
                }
            }, 2000);
        }
    }

    /**
     * Shares the lazily fetched input manager with onTouch.
     */
    private void hideKeyboard() {
        if (inputMethodManager == null) {
            inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        inputMethodManager.hideSoftInputFromWindow(inputEditText.getWindowToken(), 0);
    }

    /**
     * A missing mode extra gives -1, which matches neither mode, so initData sets no title and a
     * publish click sends nothing.
     */
    private void readIntent() {
        launchIntent = getIntent();
        mode = launchIntent.getIntExtra("transmit_or_publish_code", -1);
        fromWhere = launchIntent.getStringExtra("from_where");
        if (launchIntent.getStringExtra("method") != null) {
            method = launchIntent.getStringExtra("method");
        }
    }

    /**
     * The toolbar arrow hides the keyboard, deletes the prepared images unless a publish was
     * attempted, and finishes.
     */
    private void bindListeners() {

        publishButton.setOnClickListener(this);
        addTopicButton.setOnClickListener(this);
        noBookLayout.setOnClickListener(this);
        hasBookLayout.setOnClickListener(this);
        // Only the photo grid gets the touch listener that hides the keyboard.
        photoGrid.setOnTouchListener(this);
        inputEditText.addTextChangedListener(new TopicTextWatcher());
        inputEditText.setMyTextChangeListener(new MyEditText.TextChangeListener() {

        });
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                if (!finished) {
                    deleteSelectedImages();
                }
                finish();
            }
        });
    }

    /**
     * Looks up every view the other methods use; it must run before initData, which writes into
     * them.
     */
    private void findViews() {
        progressBar = (MaterialProgressBar) findViewById(R.id.dynamic_text);
        photoGrid = (GridView) findViewById(R.id.gv_photo);
        publishButton = (TextView) findViewById(R.id.tv_publish);
        inputEditText = (MyEditText) findViewById(R.id.et_dynamic_input);
        inputEditText.setNeedJump(true);
        noBookLayout = (RelativeLayout) findViewById(R.id.rl_no_book);
        hasBookLayout = (RelativeLayout) findViewById(R.id.rl_has_books);
        bookImage = (RoundedImageView) findViewById(R.id.iv_book_image);
        bookTitle = (TextView) findViewById(R.id.tv_book_title);
        addTopicButton = (ImageView) findViewById(R.id.iv_add_topic);
        starView = (StarView) findViewById(R.id.star_five);
        middleContent = (FrameLayout) findViewById(R.id.fl_middle_content);
        wordCountView = (TextView) findViewById(R.id.tv_number);
    }
}
