/*
 * Screen for writing a post tied to a topic's bound book or zone (request code 101) or for
 * forwarding an existing post (code 100), chosen by an intent extra read in onCreate before any
 * view is filled. initData fills the form for the chosen mode, the text watcher keeps a
 * 140-character counter, and the picker result stores compressed image copies under clientUuid.
 * publishDynamic either hands a new Dynamic to DynamicPoster or mutates sourceDynamic and sends it
 * through transmitDynamic, then posts an event so other screens can show the post at once. Posts
 * whose upload fails are appended to a JSON file of unuploaded items, and leaving without
 * publishing deletes the compressed image copies.
 */
package com.syviria.dreammoments.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.activity.ToolbarNotSlidingActivity;
import com.syviria.dreambook.bus.EventBus;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.User;
import com.syviria.dreambook.util.ToastUtils;
import com.syviria.dreambook.util.AppContextHolder;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.network.DataServiceFacade;
import com.syviria.dreambook.util.network.MxrJsonRequest;
import com.syviria.dreambook.util.network.ResponseChecker;
import com.syviria.dreambook.util.ResponseDecoder;
import com.syviria.dreambook.util.DefaultCoverHolder;
import com.syviria.dreambook.view.widget.RoundedImageView;
import com.syviria.dreambook.view.widget.StarView;
import com.syviria.dreammoments.adapter.ImageGridAdapter;
import com.syviria.dreammoments.model.Dynamic;
import com.syviria.dreammoments.model.OttoEvent;
import com.syviria.dreammoments.model.Topic;
import com.syviria.dreammoments.util.TextFileUtil;
import com.syviria.dreammoments.util.DynamicPoster;
import com.syviria.dreambook.util.JsonUtils;
import com.syviria.dreammoments.util.DynamicJsonParser;
import com.syviria.dreammoments.util.BookCoverTransform;
import com.syviria.dreammoments.view.widget.BindEditText;
import com.mxrcorp.dzyj.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BindPublishDynamicActivity extends ToolbarNotSlidingActivity implements View.OnClickListener,
        View.OnTouchListener, BindEditText.DetectContentNumberListener {
    /**
     * 进行发布和转发动态的请求码
     */
    private int transmitOrPublishCode = 101;

    private InputMethodManager inputMethodManager;

    private RelativeLayout bookLayout;
    private RoundedImageView bookCover;
    private TextView bookNameText;
    private StarView starView;

    private RelativeLayout zoneLayout;
    private RoundedImageView zoneCover;
    private TextView zoneNameText;

    private TextView publishButton;
    private BindEditText contentInput;
    private TextView wordCountText;
    private GridView photoGrid;
    private FrameLayout selectLayout;

    /**
     * Kept so initData can read the "dynamic" parcelable extra after readIntentExtras has run.
     */
    private Intent intent;

    /**
     * Built once per screen in initData and shared by image compression, joinPaths and the new or
     * forwarded Dynamic, so the compressed files and the post refer to the same id.
     */
    private String clientUuid;
    private User user;
    /**
     * 话题
     */
    private Topic topic;
    /**
     * Length of the input text, kept in step by initData and onContentChanged; 140 minus this is
     * what the counter shows.
     */
    private int wordCount;
    /**
     * Time of the last accepted click, used by onClick to drop repeat taps.
     */
    private long lastClickTime;

    private ImageGridAdapter photoAdapter;
    /**
     * Original paths returned by the image picker; the adapter shows this same list, so it is
     * changed in place and never replaced.
     */
    private List<String> selectedImages;
    /**
     * 点击发布后为true
     */
    private boolean published;

    /**
     * Scratch buffer for the unuploaded-post file; saveUnuploadedDynamic refills it from the file
     * each time, so the file stays the only lasting copy.
     */
    private List<Dynamic> unuploadedDynamics;
    /**
     * 原始动态
     */
    private Dynamic sourceDynamic;
    /**
     * Post built by publishDynamic in publish mode; the submit callback saves it to the unuploaded
     * file if the upload fails.
     */
    private Dynamic newDynamic;

    /**
     * Filled by parseImagePaths with the compressed file paths that deleteTempImages removes.
     */
    private List<String> tempImagePaths;
    /**
     * Comma-joined compressed paths of the published images.
     */
    private String contentPicPaths;

    /**
     * Static, so it reaches the UI through the application context rather than the activity, which
     * is already finished when the submit callback fires. What 103 marks a successful publish and
     * 104 a failed one.
     */
    private static final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 103) {
                Toast toast = new Toast(AppContextHolder.getContext());
                View v = LayoutInflater.from(AppContextHolder.getContext()).inflate(
                        R.layout.toast_dynamic_layout, null);
                TextView view = (TextView) v.findViewById(R.id.tv_share_success);
                view.setText(R.string.public_dynamic_success);
                toast.setView(v);
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                // Shows the custom centered toast for 1000 ms, then posts the server's Dynamic so
                // subscribers can replace their local copy.
                ToastUtils.showToast(toast, 1000);
                Dynamic dynamic = (Dynamic) msg.obj;
                EventBus.getInstance().post(dynamic);
            } else if (msg.what == 104) {
                Toast.makeText(AppContextHolder.getContext(), R.string.public_dynamic_failed, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Scales each RGB channel by 1 - alpha/255 and forces full opacity; for example alpha 51 gives
     * factor 0.8, so a red channel of 200 becomes (int)(160 + 0.5) = 160, and alpha 0 leaves the
     * color as it was.
     */
    private int darkenColor(int color, int alpha) {
        float factor = 1.0F - alpha / 255.0F;
        return Color.argb(0xFF,
                (int) (((color >> 16) & 0xFF) * factor + 0.5),
                (int) (((color >> 8) & 0xFF) * factor + 0.5),
                (int) ((color & 0xFF) * factor + 0.5));
    }

    /**
     * Maps each picked path to its compressed copy for this clientUuid and joins them with commas,
     * dropping the trailing one: two paths a and b give "ca,cb". Both callers pass a non-empty
     * list, since the final substring needs at least one appended character.
     */
    private String joinPaths(List<String> paths) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < paths.size(); i++) {
            String path = DynamicPoster.getCompressedPath(paths.get(i), clientUuid);
            sb.append(path + ",");
        }
        return sb.toString().substring(0, sb.toString().length() - 1);
    }

    /**
     * Colors the status bar on Lollipop and later; earlier versions are left unchanged. onCreate
     * passes alpha 0, so the bar gets colorPrimary as is.
     */
    private void applyStatusBar(Activity activity, int color, int alpha) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            activity.getWindow().clearFlags(WindowManager.LayoutParams.
                    FLAG_TRANSLUCENT_STATUS);
            activity.getWindow().setStatusBarColor(
                    darkenColor(color, alpha));
        }
    }

    private void transmitDynamic(final Dynamic dynamic) {
        // Without a connected network the forward is stored as unuploaded straight away and no
        // request is made.
        if (DataServiceFacade.getInstance().findConnectedNetwork(this) == null) {
            Toast.makeText(AppContextHolder.getContext(), R.string.public_dynamic_failed, Toast.LENGTH_SHORT).show();
            handleTransmitFailure();
            return;
        }
        MxrJsonRequest request = new MxrJsonRequest(Request.Method.POST, URLS.FORWARD_DYNAMIC_URL, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (ResponseChecker.isError(response)) {
                    // Error 600002 is not saved for retry; instead an event carrying the forward's
                    // clientUuid and srcId, with localUpload false, is posted for subscribers to
                    // act on. Every other server error is saved as unuploaded.
                    if (ResponseChecker.getError(response).getErrCode() == 600002) {
                        OttoEvent ottoEvent = new OttoEvent();
                        ottoEvent.setErrorCode(600002);
                        ottoEvent.setClientUuid(sourceDynamic.getClientUuid());
                        ottoEvent.setSrcId(sourceDynamic.getSrcId());
                        ottoEvent.setLocalUpload(false);
                        EventBus.getInstance().post(ottoEvent);
                    } else {
                        handleTransmitFailure();
                    }
                } else {
                    // The Body field is decoded before parsing; if parsing fails the success toast
                    // is still shown, only the event with the server copy is skipped.
                    final String result = ResponseDecoder.decode(JsonUtils.getString(response, "Body"));
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        Dynamic transmitDynamic = DynamicJsonParser.parse(jsonObject);
                        if (transmitDynamic != null) {
                            EventBus.getInstance().post(transmitDynamic);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Toast toast = new Toast(AppContextHolder.getContext());
                    View v = LayoutInflater.from(AppContextHolder.getContext()).inflate(
                            R.layout.toast_dynamic_layout, null);
                    TextView view = (TextView) v.findViewById(R.id.tv_share_success);
                    view.setText(R.string.transmit_dynamic_success);
                    toast.setView(v);
                    toast.setDuration(Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    ToastUtils.showToast(toast, 1000);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Transport failures such as timeouts are saved for retry the same way as server
                // errors.
                handleTransmitFailure();
            }
        }) {
            @Override
            public byte[] getBody() {
                HashMap<String, Object> params = new HashMap<>();
                params.put("contentWord", sourceDynamic.getContentWord());
                if (sourceDynamic.getBookContentType() == 1) {
                    params.put("contentBookId", sourceDynamic.getContentBookId());
                    params.put("contentBookLogo", sourceDynamic.getContentBookLogo());
                    params.put("contentBookName", sourceDynamic.getContentBookName());
                    params.put("contentBookStarlevel", sourceDynamic.getContentBookStarlevel());
                } else if (sourceDynamic.getBookContentType() == 2) {
                    params.put("contentZoneId", sourceDynamic.getContentZoneId());
                    params.put("contentZoneName", sourceDynamic.getContentZoneName());
                    params.put("contentZoneCover", sourceDynamic.getContentZoneCover());
                }
                params.put("contentPic", sourceDynamic.getContentPic());
                params.put("userId", user.getUserID());
                params.put("userName", user.getName());
                params.put("userLogo", user.getImagePath());
                params.put("clientUuid", sourceDynamic.getClientUuid());
                params.put("bookContentType", sourceDynamic.getBookContentType());
                params.put("srcId", sourceDynamic.getSrcId());
                params.put("srcUserId", sourceDynamic.getSrcUserId());
                params.put("srcUserName", sourceDynamic.getSrcUserName());
                params.put("retransmissionWord", sourceDynamic.getRetransmissionWord());
                return encodeBody(params);
            }
        };
        RequestQueueManager.getInstance().addRequest(request);
    }

    /**
     * Wraps the post in an OttoEvent with type 1 for a new post or 2 for a forward, letting
     * subscribers insert it before the server answers.
     */
    private void postDynamicEvent(Dynamic dynamic, int type) {
        EventBus eventBus = EventBus.getInstance();
        OttoEvent ottoEvent = new OttoEvent();
        ottoEvent.setDynamic(dynamic);
        ottoEvent.setType(type);
        eventBus.post(ottoEvent);
    }

    /**
     * Splits on commas and skips empty pieces, so "a,,b" gives [a, b]. Empty or null input leaves
     * tempImagePaths as it was, since the list is cleared only when there is something to parse.
     */
    private void parseImagePaths(String imagePaths) {
        if (!TextUtils.isEmpty(imagePaths)) {
            String[] paths = imagePaths.split(",");
            tempImagePaths.clear();
            for (int i = 0; i < paths.length; i++) {
                if (!TextUtils.isEmpty(paths[i])) {
                    tempImagePaths.add(paths[i]);
                }
            }
        }
    }

    /**
     * Read-append-write: reloads the whole "list" array from the file, adds the new post and
     * rewrites the file. An empty or missing file starts a new list; a parse error keeps whatever
     * entries were read before it.
     */
    private void saveUnuploadedDynamic(Dynamic unuploadedDynamic) {
        unuploadedDynamics.clear();
        JSONObject jsonObject;
        String result = TextFileUtil.readFile(MXRConstant.UNUPLOAD_DYNAMIC_DATA_FILE);
        try {
            if (!TextUtils.isEmpty(result)) {
                jsonObject = new JSONObject(result);
                JSONArray jsonArray = jsonObject.getJSONArray("list");
                for (int i = 0; i < jsonArray.length(); i++) {
                    Dynamic dynamic = DynamicJsonParser.parse(jsonArray.getJSONObject(i));
                    unuploadedDynamics.add(dynamic);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        unuploadedDynamics.add(unuploadedDynamic);
        persistUnuploadedList();
    }

    /**
     * Must run before initData, which branches on the mode and reads the topic.
     */
    private void readIntentExtras() {
        intent = getIntent();
        transmitOrPublishCode = intent.getIntExtra("transmit_or_publish_code", -1);
        topic = (Topic) intent.getSerializableExtra("topic");
    }

    /**
     * Runs before setListeners and initData, which both use these views.
     */
    private void bindViews() {
        publishButton = (TextView) findViewById(R.id.tv_publish);
        contentInput = (BindEditText) findViewById(R.id.bet_dynamic_input);
        bookLayout = (RelativeLayout) findViewById(R.id.rl_bind_book);
        bookCover = (RoundedImageView) findViewById(R.id.riv_book_cover);
        bookNameText = (TextView) findViewById(R.id.tv_bookname);
        starView = (StarView) findViewById(R.id.sv_five);
        zoneLayout = (RelativeLayout) findViewById(R.id.rl_bind_zone);
        zoneCover = (RoundedImageView) findViewById(R.id.riv_zone_cover);
        zoneNameText = (TextView) findViewById(R.id.tv_zone_name);
        photoGrid = (GridView) findViewById(R.id.gv_photo);
        wordCountText = (TextView) findViewById(R.id.tv_number);
        selectLayout = (FrameLayout) findViewById(R.id.fl_select);
    }

    private void setListeners() {
        publishButton.setOnClickListener(this);
        photoGrid.setOnTouchListener(this);
        contentInput.setDetectContentNumberListener(this);
        // The edit text reports each change back through onContentChanged, which updates the
        // counter and the publish button.
        contentInput.addTextChangeWatcher();
        // Back from the toolbar matches onBackPressed: the keyboard is hidden, and unless publish
        // was tapped the compressed images are deleted.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                if (!published) {
                    deleteTempImages();
                }
                finish();
            }
        });
    }

    private void initData() {
        // The id is the user id followed by a random UUID in upper case with dashes removed, so
        // user 42 gets "42" plus 32 hex digits.
        UUID uuid = UUID.randomUUID();
        user = DatabaseHelper.getInstance(this).getLoginUser();
        clientUuid = user.getUserID() + uuid.toString().replace("-", "").toUpperCase();
        selectedImages = new ArrayList<>();
        unuploadedDynamics = new ArrayList<>();
        tempImagePaths = new ArrayList<>();
        // Forward mode hides image picking; a forward carries the source's pictures, not new ones.
        if (transmitOrPublishCode == 100) {
            toolbar.setTitle(R.string.str_transmit_title);
            selectLayout.setVisibility(View.GONE);
            photoGrid.setVisibility(View.GONE);
            sourceDynamic = intent.getParcelableExtra("dynamic");
            if (sourceDynamic != null) {
                StringBuilder transmitWordBuilder = new StringBuilder();
                if (sourceDynamic.getAction() == 1) {
                    sourceDynamic.setContentWord(sourceDynamic.getContentWord());
                } else if (sourceDynamic.getAction() == 2) {
                    transmitWordBuilder.append("//" + sourceDynamic.getUserName() +
                            getString(R.string.str_start_transmit));
                    contentInput.setText(transmitWordBuilder.toString() +
                            (sourceDynamic.getRetransmissionWord()));
                    wordCount = contentInput.getText().length();
                    // For example 150 characters show -10 in red; 140 or fewer show the remaining
                    // count in the hint color.
                    if (140 - wordCount < 0) {
                        wordCountText.setTextColor(Color.RED);
                    } else {
                        wordCountText.setTextColor(AppContextHolder.getResources().getColor(R.color.edit_hint_color));
                    }
                    wordCountText.setText((140 - wordCount) + "");
                }
                // Marks the source copy as a forward operation; publishDynamic later turns it into
                // the user's own forward.
                sourceDynamic.setOperateType(2);
            }
        } else if (transmitOrPublishCode == 101) {
            toolbar.setTitle(R.string.str_publish);
            photoGrid.setVisibility(View.VISIBLE);
            if (topic != null) {
                // Puts the topic name into the input before counting, so the counter already
                // includes the topic tag.
                contentInput.setTopicContent(topic.getName());
            }
            wordCount = contentInput.getText().length();
            wordCountText.setText(String.valueOf(140 - wordCount));
            photoAdapter = new ImageGridAdapter(selectedImages, this);
            photoGrid.setAdapter(photoAdapter);
            // A transparent selector removes the grid's press highlight.
            photoGrid.setSelector(new ColorDrawable(0));
            if (topic.getBindTopicContent() != null) {
                if (topic.getBindTopicContent().getBookContentType() == 1) {
                    bookLayout.setVisibility(View.VISIBLE);
                    zoneLayout.setVisibility(View.GONE);
                    if (!TextUtils.isEmpty(topic.getBindTopicContent().getContentBookLogo())) {
                        // Values starting with "http" load as URLs; anything else is treated as a
                        // local file path.
                        if (topic.getBindTopicContent().getContentBookLogo().startsWith("http")) {
                            Picasso.with(this).load(topic.getBindTopicContent().getContentBookLogo())
                                    .placeholder(DefaultCoverHolder.getInstance(this).getDefaultCover())
                                    .error(DefaultCoverHolder.getInstance(this).getDefaultCover())
                                    .transform(new BookCoverTransform()).into(bookCover);
                        } else {
                            Picasso.with(this).load(new File(topic.getBindTopicContent().getContentBookLogo()))
                                    .placeholder(DefaultCoverHolder.getInstance(this).getDefaultCover())
                                    .error(DefaultCoverHolder.getInstance(this).getDefaultCover())
                                    .transform(new BookCoverTransform()).into(bookCover);
                        }
                    } else {
                        bookCover.setImageDrawable(DefaultCoverHolder.getInstance(this).getDefaultCover());
                    }
                    bookNameText.setText(topic.getBindTopicContent().getContentBookName());
                    // Stored levels seem to be on a 0–10 scale and are halved for the five-star
                    // view, so 8 shows as 4 stars; 0 shows as a full 5, the same value
                    // publishDynamic turns into 10.
                    if (topic.getBindTopicContent().getContentBookStarlevel() == 0) {
                        starView.setStarLevel(this, 5.0F);
                    } else {
                        starView.setStarLevel(this, topic.getBindTopicContent().getContentBookStarlevel() / 2);
                    }
                } else if (topic.getBindTopicContent().getBookContentType() == 2) {
                    bookLayout.setVisibility(View.GONE);
                    zoneLayout.setVisibility(View.VISIBLE);
                    if (!TextUtils.isEmpty(topic.getBindTopicContent().getContentZoneCover())) {
                        Picasso.with(this).load(topic.getBindTopicContent().getContentZoneCover())
                                .placeholder(DefaultCoverHolder.getInstance(this).getDefaultCover())
                                .error(DefaultCoverHolder.getInstance(this).getDefaultCover())
                                .into(zoneCover);
                    } else {
                        zoneCover.setImageDrawable(DefaultCoverHolder.getInstance(this).getDefaultCover());
                    }
                    zoneNameText.setText(topic.getBindTopicContent().getContentZoneName());
                }
            }
        }

    }

    /**
     * Runs after the length check in onClick and always finishes the screen, whatever the mode.
     */
    private void publishDynamic() {
        if (transmitOrPublishCode == 101) {
            newDynamic = new Dynamic();
            // The new post copies the topic id and the bound book or zone, so it appears under
            // that topic with the same card.
            newDynamic.setTopicIds(String.valueOf(topic.getId()));
            newDynamic.setBookContentType(topic.getBindTopicContent().getBookContentType());
            if (topic.getBindTopicContent().getBookContentType() == 1) {
                newDynamic.setContentBookId(topic.getBindTopicContent().getContentBookId());
                newDynamic.setContentBookName(topic.getBindTopicContent().getContentBookName());
                newDynamic.setContentBookLogo(topic.getBindTopicContent().getContentBookLogo());
                if (topic.getBindTopicContent().getContentBookStarlevel() == 0) {
                    newDynamic.setContentBookStarlevel(10);
                } else {
                    newDynamic.setContentBookStarlevel(topic.getBindTopicContent().getContentBookStarlevel());
                }
            } else if (topic.getBindTopicContent().getBookContentType() == 2) {
                newDynamic.setContentZoneId(topic.getBindTopicContent().getContentZoneId());
                newDynamic.setContentZoneName(topic.getBindTopicContent().getContentZoneName());
                newDynamic.setContentZoneCover(topic.getBindTopicContent().getContentZoneCover());
            }
            newDynamic.setClientUuid(clientUuid);
            newDynamic.setUserId(user.getUserID());
            newDynamic.setUserName(user.getName());
            newDynamic.setUserLogo(user.getImagePath());
            newDynamic.setContentWord(contentInput.getText().toString().trim());
            newDynamic.setCreateTime(System.currentTimeMillis());
            newDynamic.setOperateType(1);
            // Orientation is sent only for a single picture: 1920×1080 gives "H", 1080×1920 gives
            // "V", equal sides give "S", and an unreadable file or any other count gives "".
            if (selectedImages.size() == 1) {
                Bitmap bitmap = BitmapFactory.decodeFile(selectedImages.get(0));
                if (bitmap == null) {
                    newDynamic.setContentPicType("");
                } else if (bitmap.getWidth() > bitmap.getHeight()) {
                    newDynamic.setContentPicType("H");
                } else if (bitmap.getWidth() < bitmap.getHeight()) {
                    newDynamic.setContentPicType("V");
                } else if (bitmap.getWidth() == bitmap.getHeight()) {
                    newDynamic.setContentPicType("S");
                }
            } else {
                newDynamic.setContentPicType("");
            }
            // The adapter's paths are the originals; joinPaths turns them into the compressed
            // copies that DynamicPoster uploads.
            List<String> paths = photoAdapter.getPaths();
            if (paths.size() > 0) {
                // contentPicPaths is set only here; until then deleteTempImages builds the list
                // from selectedImages.
                contentPicPaths = joinPaths(paths);
            }
            if (!TextUtils.isEmpty(contentPicPaths)) {
                newDynamic.setContentPic(contentPicPaths);
            } else {
                newDynamic.setContentPic("");
            }
            newDynamic.setAction(1);
            DynamicPoster.DynamicSubmitCallback callback = new DynamicPoster.DynamicSubmitCallback() {
                @Override
                public void onSubmitted(boolean result, Dynamic dynamic) {
                    Message message = null;
                    if (result) {
                        message = new Message();
                        message.obj = dynamic;
                        message.what = 103;
                    } else {
                        message = new Message();
                        message.what = 104;
                        // Only a failed publish is saved, using the same newDynamic object that
                        // the event already placed in the lists.
                        saveUnuploadedDynamic(newDynamic);
                    }
                    // handleMessage is called directly rather than sent, so the toast and the
                    // event run on whichever thread invokes onSubmitted.
                    messageHandler.handleMessage(message);
                }
            };
            // The trailing book-content type is passed along with the post itself; the boolean
            // argument is passed as true.
            DynamicPoster poster = new DynamicPoster(callback, true, topic.getBindTopicContent().getBookContentType());
            poster.post(newDynamic);
            // Flagged as not uploaded and announced right after post returns, without waiting for
            // the callback, so the list shows it at once.
            newDynamic.setNotUpLoad(true);
            postDynamicEvent(newDynamic, 1);
        } else if (transmitOrPublishCode == 100) {
            if (sourceDynamic == null) {
                sourceDynamic = new Dynamic();
            }
            // Forwarding an original makes that post the source, with its id and author as srcId
            // and srcUser; forwarding a forward keeps the source it already points to.
            if (sourceDynamic.getAction() == 1) {
                sourceDynamic.setSrcId(sourceDynamic.getDynamicId());
            } else if (sourceDynamic.getAction() == 2) {
                sourceDynamic.setSrcId(sourceDynamic.getSrcId());
            }
            if (sourceDynamic.getAction() == 1) {
                sourceDynamic.setSrcUserId(sourceDynamic.getUserId());
                sourceDynamic.setSrcUserName(sourceDynamic.getUserName());
            } else if (sourceDynamic.getAction() == 2) {
                sourceDynamic.setSrcUserId(sourceDynamic.getSrcUserId());
                sourceDynamic.setSrcUserName(sourceDynamic.getSrcUserName());
            }
            // From here the copy becomes the user's own new forward: fresh clientUuid, action 2,
            // current time, current user, and id, praise, comment, forward and order counts all
            // reset to zero.
            sourceDynamic.setClientUuid(clientUuid);
            sourceDynamic.setAction(2);
            sourceDynamic.setCreateTime(System.currentTimeMillis());
            sourceDynamic.setUserName(user.getName());
            sourceDynamic.setUserLogo(user.getImagePath());
            sourceDynamic.setUserId(user.getUserID());
            sourceDynamic.setHasPraised(false);
            sourceDynamic.setPraiseNum(0);
            sourceDynamic.setOrderNum(0);
            sourceDynamic.setDynamicId(0L);
            sourceDynamic.setCommentNum(0);
            sourceDynamic.setSrcStatus(0);
            sourceDynamic.setRetransmissionNum(0);
            // The trimmed input becomes the forward text, or "" when only spaces were typed.
            if (!TextUtils.isEmpty(contentInput.getText().toString().trim())) {
                sourceDynamic.setRetransmissionWord(contentInput.getText().toString().trim());
            } else {
                sourceDynamic.setRetransmissionWord("");
            }
            // transmitDynamic reads these fields when it builds the request, so all changes above
            // must come first.
            transmitDynamic(sourceDynamic);
            sourceDynamic.setNotUpLoad(true);
            postDynamicEvent(sourceDynamic, 2);
        }
        finish();
    }

    /**
     * Used for offline, server and transport failures of a forward; the post is flagged and
     * appended to the unuploaded file.
     */
    private void handleTransmitFailure() {
        sourceDynamic.setNotUpLoad(true);
        saveUnuploadedDynamic(sourceDynamic);
    }

    /**
     * Deletes compressed copies made for this screen. Until publish has set contentPicPaths, the
     * list is rebuilt from selectedImages through joinPaths; the parent folder of the first file
     * is removed last, which java.io.File.delete only does once that folder is empty.
     */
    private void deleteTempImages() {
        parseImagePaths(TextUtils.isEmpty(contentPicPaths) && !selectedImages.isEmpty() ? joinPaths(selectedImages) : contentPicPaths);
        if (tempImagePaths.size() > 0) {
            String firstPath = tempImagePaths.get(0);
            File file = new File(firstPath).getParentFile();
            for (int i = 0; i < tempImagePaths.size(); i++) {
                File temp = new File(tempImagePaths.get(i));
                temp.delete();
            }
            file.delete();
        }
    }

    /**
     * Each entry is written by parsing Dynamic.toString() as JSON, so the file holds one object
     * whose "list" array has every stored post.
     */
    private void persistUnuploadedList() {
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        try {
            for (int i = 0; i < unuploadedDynamics.size(); i++) {
                jsonArray.put(new JSONObject(unuploadedDynamics.get(i).toString()));
            }
            jsonObject.put("list", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        TextFileUtil.writeFile(MXRConstant.UNUPLOAD_DYNAMIC_DATA_FILE, jsonObject.toString());
    }

    /**
     * Gets the input service the first time it is needed; onTouch shares the same field.
     */
    private void hideKeyboard() {
        if (inputMethodManager == null) {
            inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        }
        inputMethodManager.hideSoftInputFromWindow(contentInput.getWindowToken(), 0);
    }

    public void openImageSelector() {
        // Opens the picker with camera and checkmarks, up to 9 images; request code 1 is what
        // onActivityResult waits for.
        me.nereo.multi_image_selector.MultiImageSelector.create().showCamera(true).showCheckmark(true).count(9).multi().origin(selectedImages).origin(new ArrayList<String>()).start(this, 1);
    }

    @Override
    public void onContentChanged(CharSequence s, int start, int before, int count) {
        wordCount = s.length();
        if (140 - wordCount < 0) {
            wordCountText.setTextColor(Color.RED);
            publishButton.setTextColor(getResources().getColor(R.color.white_7));
            publishButton.setClickable(false);
        } else {
            wordCountText.setTextColor(getResources().getColor(R.color.edit_hint_color));
            publishButton.setTextColor(getResources().getColor(R.color.white_100));
            publishButton.setClickable(true);
        }
        wordCountText.setText(String.valueOf(140 - wordCount));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Replaces the selection with what the picker returned and compresses those files under
        // clientUuid, so later cleanup and upload find them.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            List<String> selectPicPaths = data.getStringArrayListExtra("select_result");
            selectedImages.clear();
            if (selectedImages.size() < 9) {
                if (selectPicPaths != null && selectPicPaths.size() > 0) {
                    selectedImages.addAll(selectPicPaths);
                }
                DynamicPoster.compressImages(selectedImages, clientUuid);
            }
            // The adapter wraps selectedImages itself, so refreshing it is enough; it is only
            // created here if initData did not make one.
            if (photoAdapter != null) {
                photoAdapter.notifyDataSetChanged();
            } else {
                photoAdapter = new ImageGridAdapter(selectedImages, this);
                if (photoGrid != null) {
                    photoGrid.setAdapter(photoAdapter);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * super runs first and finishes the screen; the compressed images are then removed unless
     * publish was tapped.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (!published) {
            deleteTempImages();
        }
    }

    @Override
    public void onClick(View v) {
        long now = System.currentTimeMillis();
        // Taps within 800 ms of the last accepted one are ignored, so a double tap cannot publish
        // twice.
        if (now - lastClickTime < 800) {
            return;
        } else {
            lastClickTime = now;
        }
        if (v == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.tv_publish:
                hideKeyboard();
                // Set before the length check, so back navigation no longer deletes the compressed
                // images after publish is tapped.
                published = true;
                // Checks the trimmed text; over 140 characters only shows a warning and keeps the
                // screen open.
                if (contentInput.getText().toString().trim().length() > 140) {
                    Toast.makeText(this, R.string.beyond_word, Toast.LENGTH_SHORT).show();
                } else {
                    publishDynamic();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Adjust-resize keeps the counter and grid above the keyboard.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(R.layout.activity_bind_publish_dynamic_layout);
        readIntentExtras();
        bindViews();
        setListeners();
        initData();
        // Alpha 0 keeps colorPrimary unchanged on the status bar.
        applyStatusBar(this, getResources().getColor(R.color.colorPrimary), 0);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (inputMethodManager == null) {
            inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        }
        return inputMethodManager.hideSoftInputFromWindow(contentInput.getWindowToken(), 0);
    }
}
