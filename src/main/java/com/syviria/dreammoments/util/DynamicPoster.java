/*
 * Sends a user's post to the server after uploading any local pictures it names, and reports the
 * outcome once. A caller compresses the pictures with prepareImages, stores the compressed paths
 * in contentPic, then calls submit. submit splits contentPic into upload keys and hands the local
 * files to one shared uploader; each upload's completion is routed back to its poster through the
 * static UPLOADING map. When the count of pending uploads reaches zero, publish sends the form
 * request, and finish delivers a single callback on the main thread; later calls to finish on the
 * same poster are ignored.
 */
package com.syviria.dreammoments.util;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.ResponseDecoder;
import com.syviria.dreambook.util.network.MxrJsonRequest;
import com.syviria.dreambook.util.network.ResponseChecker;
import com.syviria.dreambook.util.upload.ImageUploader;
import com.syviria.dreammoments.model.Dynamic;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Publishes an original post. Its pictures are first compressed into a folder named after the
 * post's clientUuid (prepareImages), uploaded there by submit through the "dynamic" image
 * uploader, and then the post is sent with their addresses. The callback gets the server's copy on
 * success and the given post on failure, on the main thread.
 */
public class DynamicPoster {

    /**
     * Receives the result: on success the post parsed from the server's reply, on any failure the
     * post that was passed to submit.
     */
    public interface DynamicSubmitCallback {
        void onSubmitted(boolean success, Dynamic dynamic);
    }

    private static final String UPLOAD_CACHE_PATH = MXRConstant.IMAGE_ROOT_PATH + "UploadCache/";

    /** Upload key -> the poster waiting for it; one uploader and listener serve every poster. */
    private static final Map<String, DynamicPoster> UPLOADING = new ConcurrentHashMap<>();
    /**
     * Created on first use by getUploader and then kept; guarded by getUploader's class lock.
     */
    private static ImageUploader uploader;

    /**
     * Callbacks are posted through this so they run on the main thread, whatever thread the upload
     * or network reply arrived on.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final DynamicSubmitCallback callback;
    /**
     * When true, submit overwrites the post's content type with bookContentType.
     */
    private final boolean bindTopic;
    private final int bookContentType;
    private Dynamic dynamic;
    private List<String> imageKeys;
    /**
     * Local pictures still to upload; set in submit and counted down in onImageUploaded.
     */
    private int imagesLeft;
    /**
     * Set by the first finish call, so the callback fires at most once per poster.
     */
    private boolean finished;

    public DynamicPoster(DynamicSubmitCallback callback) {
        // A post with no bound topic; submit then keeps the post's own content type, or uses 1
        // when it is 0.
        this(callback, false, 0);
    }

    /**
     * @param bindTopic       the post is written in a topic with bound content, whose type it takes
     * @param bookContentType that content's type: 1 a book, 2 a zone
     */
    public DynamicPoster(DynamicSubmitCallback callback, boolean bindTopic, int bookContentType) {
        this.callback = callback;
        this.bindTopic = bindTopic;
        this.bookContentType = bookContentType;
    }

    /** Where prepareImages puts the compressed copy of a picture for the post clientUuid. */
    public static String buildImagePath(String path, String clientUuid) {
        // Example: path /a/b/p1.jpg with clientUuid u1 gives UPLOAD_CACHE_PATH + "u1/p1.jpg", from
        // which submit later derives the key u1_p1.jpg.
        return UPLOAD_CACHE_PATH + clientUuid + "/" + new File(path).getName();
    }

    public static String getCompressedPath(String path, String clientUuid) {
        return buildImagePath(path, clientUuid);
    }

    public static void prepareImages(List<String> paths, String clientUuid) {
        for (String path : paths) {
            // Two source pictures with the same file name map to the same target path in the
            // post's folder.
            ImageUploader.compressImage(path, buildImagePath(path, clientUuid));
        }
    }

    public static void compressImages(List<String> paths, String clientUuid) {
        prepareImages(paths, clientUuid);
    }

    public void post(Dynamic dynamic) {
        submit(dynamic);
    }

    /**
     * contentPic holds the local paths of the prepared pictures, comma-separated; addresses that
     * are already remote are sent as they are.
     */
    public void submit(Dynamic dynamic) {
        this.dynamic = dynamic;
        // A bound topic decides the content type; otherwise a type already set is kept and only 0
        // is replaced.
        if (bindTopic) {
            dynamic.setBookContentType(bookContentType);
        } else if (dynamic.getBookContentType() == 0) {
            // A post written without a bound topic is about the book chosen for it.
            dynamic.setBookContentType(1);
        }
        imageKeys = new ArrayList<>();
        Map<String, String> localImages = new HashMap<>();
        if (!TextUtils.isEmpty(dynamic.getContentPic())) {
            // Empty pieces, such as the one after the trailing comma in "a.jpg,", are skipped.
            for (String path : dynamic.getContentPic().split(",")) {
                if (TextUtils.isEmpty(path)) {
                    continue;
                }
                // Remote addresses need no upload but keep their place in imageKeys, so publish
                // preserves the order of contentPic.
                if (path.startsWith("http")) {
                    imageKeys.add(path);
                } else {
                    // The folder is named after the clientUuid, so keys differ between posts.
                    File file = new File(path);
                    // Example: /cache/u1/p1.jpg gives the key u1_p1.jpg, which is also the name
                    // publish appends to the image base.
                    String key = file.getParentFile().getName() + "_" + file.getName();
                    imageKeys.add(key);
                    // The same local path listed twice becomes one map entry, so it uploads once
                    // while its key appears twice in imageKeys.
                    localImages.put(key, path);
                }
            }
        }
        // Posts with no pictures, or with only remote ones, publish at once.
        if (localImages.isEmpty()) {
            publish();
            return;
        }
        // Set before any upload is enqueued, so a fast completion never counts down from an unset
        // value.
        imagesLeft = localImages.size();
        ImageUploader imageUploader = getUploader();
        for (Map.Entry<String, String> image : localImages.entrySet()) {
            // Registered before enqueue so the listener finds this poster even if the upload
            // completes immediately.
            UPLOADING.put(image.getKey(), this);
            imageUploader.enqueue(image.getValue(), image.getKey());
        }
    }

    /**
     * Synchronized on the class, so concurrent first submits create and start only one uploader.
     */
    private static synchronized ImageUploader getUploader() {
        if (uploader == null) {
            uploader = new ImageUploader("dynamic");
            uploader.addCallback(new ImageUploader.UploadCallback() {
                @Override
                public void progress(String key, double progress) {
                }

                @Override
                public void complete(String key, boolean success) {
                    // remove both finds the poster and drops the entry, so a repeated completion
                    // for the same key reaches no poster.
                    DynamicPoster poster = UPLOADING.remove(key);
                    if (poster != null) {
                        poster.onImageUploaded(success);
                    }
                }
            });
            uploader.start();
        }
        return uploader;
    }

    /**
     * Synchronized so completions arriving on different threads decrement imagesLeft one at a
     * time. A failure returns before decrementing, so imagesLeft can no longer reach zero and
     * publish never runs for this post; for example, with two pictures where one fails and one
     * succeeds, it stops at 1.
     */
    private synchronized void onImageUploaded(boolean success) {
        if (!success) {
            finish(false, dynamic);
            return;
        }
        imagesLeft--;
        if (imagesLeft == 0) {
            publish();
        }
    }

    private void publish() {
        // The uploaded pictures are addressed by the image base that the upload token set.
        StringBuilder pictures = new StringBuilder();
        for (String key : imageKeys) {
            if (pictures.length() > 0) {
                pictures.append(",");
            }
            // Example: key u1_p1.jpg becomes DYNAIC_IMAGE_URL + "u1_p1.jpg", while an http address
            // is copied as it is.
            pictures.append(key.startsWith("http") ? key : MXRConstant.DYNAIC_IMAGE_URL + key);
        }
        final String contentPic = pictures.toString();
        MxrJsonRequest request = new MxrJsonRequest(Request.Method.POST, URLS.PUBLISH_DYNAMIC_URL, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (ResponseChecker.hasError(response)) {
                            finish(false, dynamic);
                            return;
                        }
                        try {
                            // The reply's Body field is decoded to JSON text before parsing; text
                            // that does not parse ends as a failure carrying the caller's post.
                            JSONObject body = new JSONObject(ResponseDecoder.decode(response.optString("Body")));
                            finish(true, DynamicJsonParser.parseDynamic(body));
                        } catch (JSONException e) {
                            e.printStackTrace();
                            finish(false, dynamic);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        finish(false, dynamic);
                    }
                }) {
            @Override
            public byte[] getBody() {
                // Built into a form by encodeBody. bookContentType 2 sends the zone fields; any
                // other value sends the book fields.
                Map<String, Object> params = new HashMap<>();
                params.put("clientUuid", dynamic.getClientUuid());
                params.put("userId", dynamic.getUserId());
                params.put("userName", dynamic.getUserName());
                params.put("userLogo", dynamic.getUserLogo());
                params.put("contentWord", dynamic.getContentWord());
                params.put("contentPic", contentPic);
                params.put("contentPicType", dynamic.getContentPicType());
                params.put("bookContentType", dynamic.getBookContentType());
                if (dynamic.getBookContentType() == 2) {
                    params.put("contentZoneId", dynamic.getContentZoneId());
                    params.put("contentZoneName", dynamic.getContentZoneName());
                    params.put("contentZoneCover", dynamic.getContentZoneCover());
                } else {
                    params.put("contentBookId", dynamic.getContentBookId());
                    params.put("contentBookName", dynamic.getContentBookName());
                    params.put("contentBookLogo", dynamic.getContentBookLogo());
                    params.put("contentBookStarlevel", dynamic.getContentBookStarlevel());
                }
                params.put("qaId", dynamic.getQaId());
                // topicIds is left out of the form entirely when empty, rather than sent blank.
                if (!TextUtils.isEmpty(dynamic.getTopicIds())) {
                    params.put("topicIds", dynamic.getTopicIds());
                }
                return encodeBody(params);
            }
        };
        RequestQueueManager.getInstance().add(request);
    }

    /**
     * The flag is checked and set under the lock, but the callback itself runs outside it, on the
     * main thread.
     */
    private void finish(final boolean success, final Dynamic result) {
        synchronized (this) {
            if (finished) {
                return;
            }
            finished = true;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // A null callback is allowed; the result is then dropped.
                if (callback != null) {
                    callback.onSubmitted(success, result);
                }
            }
        });
    }
}
