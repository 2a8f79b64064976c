/*
 * Sends letter images in two steps: an ImageUploader uploads the image, then the image URL is
 * posted as a letter message. addLetter records a letter and its receiver under the upload key. As
 * the upload callback, this class updates the letter's progress and, after a successful upload,
 * posts either a share or a private reply. An entry leaves the pending maps when the upload fails,
 * when the post gets a network error, or after a successful post has filled in the message ids and
 * called the listener.
 */
package com.syviria.dreambook.bus;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.LetterContent;
import com.syviria.dreambook.util.LogUtil;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.ResponseDecoder;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.network.MxrJsonRequest;
import com.syviria.dreambook.util.network.ResponseChecker;
import com.syviria.dreambook.util.upload.ImageUploader;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LetterSender implements ImageUploader.UploadCallback {
    public static interface LetterListener {
        public void onLetterSent(LetterContent letter);
    }
    
    private static LetterSender instance;
    
    /**
     * Map upload key -> pending letter
     */
    private LinkedHashMap<String, LetterContent> pendingLetters;
    /**
     * Stores the receiver id per upload key, so letters queued for different users each keep their
     * own receiver.
     */
    private HashMap<String, Integer> pendingReceivers = new HashMap<String, Integer>();
    private LetterListener listener;
    private ImageUploader uploader;
    private Context context;
    /**
     * Receiver from the latest addLetter call, used only when a key has no stored receiver.
     */
    private int receiverId;//UserId
    
    private LetterSender() {
        pendingLetters = new LinkedHashMap<String, LetterContent>();
        uploader = new ImageUploader("letter");
    }
    
    public static LetterSender getInstance() {
        if (instance == null) {
            instance = new LetterSender();
        }
        return instance;
    }
    
    private void sendImage(final String key, final LetterContent letter) {
        // The posted content is the fixed image base URL followed by the upload key.
        final String uploadedURL = MXRConstant.LETTER_IMAGE_URL + key;
        final Integer storedReceiver = pendingReceivers.get(key);
        final int letterReceiverId = storedReceiver != null ? storedReceiver : receiverId;
        if (uploadedURL.length() > 0) {
            
            String url = null;
            // Shared images go to the share endpoint with sender, receiver and content. Other
            // letters are posted as replies into an existing message list.
            if (letter.getIsShare()) {
                url = URLS.SHARE_IMAGE_TO_LETTER;
            } else {
                url = URLS.PRIVATE_LETTER_REPLY;
            }
            MxrJsonRequest request = new MxrJsonRequest(Request.Method.POST, url,
                    null, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            boolean has = ResponseChecker.hasError(response);
                            // A response flagged as an error returns early and leaves the letter
                            // pending.
                            if (has) {
                                return;
                            }
                            String body = response.optString("Body");
                            body = ResponseDecoder.decode(body);
                            String messageId = "";
                            try {
                                JSONObject object = new JSONObject(body);
                                // Missing ids read as 0. The list id is stored as text, so 57
                                // becomes "57".
                                int mId = object.optInt("messageContentId");
                                letter.setMessageID(mId);
                                int listId = object.optInt("messageListId");
                                messageId = listId + "";
                                letter.setMessageListId(messageId);
                                if (listener != null) {
                                    listener.onLetterSent(letter);
                                }
                                // Removed only after the listener runs; a JSONException skips both
                                // steps and leaves the entry pending.
                                removePending(key);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            LogUtil.logDebug("error");
                            // A network error drops the letter from both maps without calling the
                            // listener.
                            removePending(key);
                        }
                    }) {
                @Override
                public byte[] getBody() {
                    // Built when the request is sent. It reads the context field, which holds the
                    // value from the latest addLetter call, and the receiver stored for this key.
                    Map body = new HashMap<String, Object>();
                    if (letter.getIsShare()) {
                        body.put("senderId", DatabaseHelper.getInstance(context).getLoginUserId());
                        body.put("receiverId", letterReceiverId);
                        body.put("contentType", "image");
                        body.put("content", uploadedURL);
                    } else {
                        body.put("messageListID", letter.getMessageListId());
                        body.put("replierID", letter.getReplierID()+"");
                        body.put("replyContent", uploadedURL);
                        body.put("replyContentType", "image");
                    }
                    return encodeBody(body);
                }
            };
            RequestQueueManager.getInstance().addRequest(request);
        }
    }
    
    
    public void setListener(LetterListener listener) {
        this.listener = listener;
    }
    
    /**
     * Clears the key from both maps; an unknown key is ignored.
     */
    public void removePending(String key) {
        pendingLetters.remove(key);
        pendingReceivers.remove(key);
    }
    
    /**
     * Replaces any entry already stored under the same key. The context is kept for building
     * request bodies.
     */
    public void addLetter(String letterKey, LetterContent letter,
            Context context, int receiverId) {
        this.context = context;
        this.receiverId = receiverId;
        pendingReceivers.put(letterKey, receiverId);
        pendingLetters.put(letterKey, letter);
    }
    
    public ImageUploader getUploader() {
        return uploader;
    }
    
    /**
     * Returns the live map, in insertion order, not a copy.
     */
    public LinkedHashMap<String, LetterContent> getPendingLetters() {
        return pendingLetters;
    }

    @Override
    public void progress(String key, double percentage) {
        LetterContent letter = pendingLetters.get(key);
        if (letter == null) {
            return;
        }
        // The fraction is scaled to a percent and truncated, so 0.427 becomes 42.
        letter.setProgress((int) (percentage*100));
    }

    @Override
    public void complete(String key, boolean success) {
        // Callbacks for keys not registered through addLetter are ignored.
        LetterContent letter = pendingLetters.get(key);
        if (letter == null) {
            return;
        }
        if (!success) {
            removePending(key);
            return;
        }
        sendImage(key, letter);
    }

}
