/*
 * Keeps the book store's tag lists in one process-wide instance, filled from JSON whose "Top" and
 * optional "Bottom" arrays become BookTag lists. The constructor parses the copy saved in
 * SharedPreferences. When no copy is saved, it parses the bundled string resource instead.
 * fetchTags later asks the server, saves the decoded body and parses it again. Each successful
 * parse refills the top, bottom and combined lists in place, adds known icon resources to the
 * tags, rebuilds the set of book GUIDs and calls every TagListener. getAllTags starts a parse, and
 * possibly a fetch, whenever the combined list is empty.
 */
package com.syviria.dreambook.bus;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseArray;

import com.alibaba.fastjson.JSON;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.R;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.BookTag;
import com.syviria.dreambook.util.AppContextHolder;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.LogUtil;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.ResponseDecoder;
import com.syviria.dreambook.util.network.MxrJsonRequest;
import com.syviria.dreambook.util.network.ResponseChecker;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hold data for book store, including tag , tag items, etc
 */
public class BookStoreData {
    public static interface TagListener {
        public void onTagsChanged();
    }

    private Context context;
    private static BookStoreData instance;
    /**
     * Maps tag ids to drawable resources. initIcons fills it once, before the first parse, so
     * applyIcons can use it.
     */
    private SparseArray<Integer> iconResources = new SparseArray<Integer>();
    private final String prefsName = "BookStoreData";
    private final String tagListPrefKey = "BookStoreDataTagList";
    /**
     * This is the bundled tag list JSON itself, read from a string resource. Passing it to
     * parseTags parses the built-in default, and loadString returns it when nothing is saved.
     */
    private final String tagListKey = AppContextHolder.getContext().getString(
            R.string.tag_list_res);
    /**
     * Set after the first JSONException, so the fallback parse of the bundled list happens at most
     * once per instance; a later failure just returns.
     */
    private boolean fallbackUsed = false;
    /**
     * tagListFetched becomes true once a server response passes the error check. fetching becomes
     * true when a request starts and false only on an error result. ensureLoaded reads both flags.
     */
    private boolean tagListFetched = false;
    private boolean fetching = false;

    /**
     * Holds the union of the book GUIDs of every tag; a GUID listed under several tags is stored
     * once.
     */
    private HashSet<String> bookGuids = new HashSet<String>();
    private ArrayList<BookTag> allTags = new ArrayList<BookTag>();
    private ArrayList<BookTag> topTags = new ArrayList<BookTag>();
    private ArrayList<BookTag> bottomTags = new ArrayList<BookTag>();
    private HashSet<TagListener> listeners = new HashSet<TagListener>();

    /**
     * Icons are registered before the parse because parseTags applies them to the tags it creates.
     */
    private BookStoreData(Context context) {
        this.context = context;
        initIcons();
        parseTags(loadString(tagListPrefKey, tagListKey));
    }

    /**
     * The context from the first call is the one kept; later arguments have no effect.
     */
    public static BookStoreData getInstance(Context context) {
        if (instance == null) {
            instance = new BookStoreData(context);
        }
        return instance;
    }

    /**
     * A simple parse method
     * 
     * @param json
     */
    private void parseTags(String json) {
        try {
            JSONObject object = new JSONObject(json);
            // A document without "Top" changes nothing and notifies no one, so the lists keep what
            // they held.
            if (!object.has("Top")) {
                return;
            }
            List<BookTag> top = JSON.parseArray(object.optJSONArray("Top").toString(),
                    BookTag.class);
            // A missing "Bottom" array counts as an empty bottom list.
            List<BookTag> bottom = object.optJSONArray("Bottom") == null ? new ArrayList<BookTag>()
                    : JSON.parseArray(object.optJSONArray("Bottom").toString(), BookTag.class);
            // An empty "Top" array is rejected and the bundled list is parsed instead, so a server
            // body of {"Top":[]} loads the built-in tags.
            if (top.isEmpty()) {
                parseTags(tagListKey);
                return;
            }
            // The lists are cleared and refilled rather than replaced, so a list already returned
            // by getAllTags is the same object and shows the new tags.
            topTags.clear();
            bottomTags.clear();
            allTags.clear();
            topTags.addAll(top);
            bottomTags.addAll(bottom);
            allTags.addAll(top);
            allTags.addAll(bottom);
            // Only tags whose id has an entry in iconResources get an icon. For example, tag id 14
            // gets the science drawable, while an id with no entry keeps its current icon.
            applyIcons(allTags);

            bookGuids.clear();
            for (BookTag tag : allTags) {
                String[] guids = tag.getBookGUIDs();
                // A tag without GUIDs adds nothing to the set.
                if (guids == null) {
                    continue;
                }
                for (String guid : guids) {
                    bookGuids.add(guid);
                }
            }
            notifyListeners();
        } catch (JSONException e) {
            e.printStackTrace();
            // Malformed JSON, whether from prefs or from the server, falls back to the bundled
            // list one time.
            if (fallbackUsed) {
                return;
            }
            fallbackUsed = true;
            parseTags(tagListKey);
        }
    }

    private void saveString(String key, String value) {
        SharedPreferences pref = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        pref.edit().putString(key, value).commit();
    }

    private void applyIcons(ArrayList<BookTag> tags) {
        for (BookTag tag : tags) {
            int tagId = tag.getTagId();
            Integer res = iconResources.get(tagId);
            if (res != null) {
                tag.setIconRes(res);
            }
        }
    }

    private String loadString(String key, String defValue) {
        SharedPreferences pref = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        return pref.getString(key, defValue);
    }

    private void initIcons() {
        iconResources.put(2, R.drawable.bookstore_icon_reading);
        iconResources.put(3, R.drawable.bookstore_icon_read);
        iconResources.put(14, R.drawable.bookstore_icon_science);
        iconResources.put(11, R.drawable.bookstore_icon_mhs);
        iconResources.put(8, R.drawable.bookstore_icon_akx);
        iconResources.put(16, R.drawable.bookstore_icon_4drenzhika);
        iconResources.put(15, R.drawable.bookstore_icon_4dhiuben);
        iconResources.put(12, R.drawable.bookstore_icon_4dmojing);
        iconResources.put(17, R.drawable.bookstore_icon_yrhb);
        iconResources.put(100, R.drawable.bookstore_icon_tuijian);
        iconResources.put(18, R.drawable.bookstore_icon_4degg);
        iconResources.put(10009, R.drawable.bookstore_icon_zhencai);
        iconResources.put(10006, R.drawable.bookstore_icon_mxr);
        iconResources.put(10004, R.drawable.bookstore_icon_axh);
        iconResources.put(101, R.drawable.bookstore_icon_shangcheng);
        iconResources.put(10005, R.drawable.bookstore_icon_jys);
        iconResources.put(10000, R.drawable.bookstore_icon_diy);
        iconResources.put(10010, R.drawable.bookstore_icon_tutor);
        iconResources.put(10008, R.drawable.bookstore_icon_anquan);
        iconResources.put(10007, R.drawable.bookstore_icon_ar_zhuanqu);
    }

    /**
     * Does nothing while tags are held. When the list is empty, a fetch is skipped only while a
     * request is outstanding and no response has yet passed the error check.
     */
    private void ensureLoaded() {
        if (allTags.isEmpty()) {
            parseTags(tagListKey);
            if (!fetching || tagListFetched) {
                fetchTags();
            }
        }
    }
    /**
     * Reads the app type from the "ecnu" preferences, using "1" when unset; the value becomes part
     * of the tag list URL.
     */
    private String getAppType(){  
        SharedPreferences prefs = context.getSharedPreferences("ecnu", Context.MODE_PRIVATE);
        String appType = prefs.getString("appType", "1");
        return  appType;
    }
    
    public void notifyListeners() {
        for (TagListener listener : listeners) {
            listener.onTagsChanged();
        }
    }

    /**
     * Returns the GUIDs of the first tag with this id. It returns null when no tag matches or when
     * the matching tag has none.
     */
    public String[] getTagBookGuids(int tagId) {
        for (BookTag tag : allTags) {
            if (tag.getTagId() == tagId) {
                return tag.getBookGUIDs();
            }
        }
        return null;
    }

    /**
     * Linear search over the combined list, returning the first tag with this id, or null when
     * none matches.
     */
    public BookTag getTag(int tagId) {
        for (BookTag tag : allTags) {
            if (tag.getTagId() == tagId) {
                return tag;
            }
        }
        return null;
    }

    /**
     * Marks a fetch as running, then queues the GET. ensureLoaded uses the flags set here and in
     * the callbacks to decide whether to call this again.
     */
    public void fetchTags() {
        fetching = true;

        String uniqueNum = AppUtils.getInstance().getPublishID(context);
        // The URL is GETTAGLIST followed directly by the app type, then the publishing id as a
        // query parameter.
        MxrJsonRequest request = new MxrJsonRequest(Request.Method.GET, URLS.GETTAGLIST+ getAppType() + "&publishingID=" + uniqueNum , null,
                new Response.Listener<JSONObject>() {
                    public void handleResponse(JSONObject response) {
                        // A response flagged as an error ends the fetch but keeps the current tags
                        // and the saved copy.
                        boolean has = ResponseChecker.hasError(response);
                        if (has) {
                            fetching = false;
                            return;
                        }

                        tagListFetched = true;
                        String body = response.optString("Body");
                        body = ResponseDecoder.decode(body);
                        // The decoded body is saved before it is parsed, so the next start reads
                        // it from prefs even if this parse falls back to the bundled list.
                        saveString(tagListPrefKey, body);
                        parseTags(body);
                    }

                    @Override
                    public void onResponse(JSONObject response) {
                        handleResponse(response);
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        fetching = false;
                        LogUtil.logVolleyError(error, URLS.GETTAGLIST);
                        // On a network error, the saved copy is parsed again, or the bundled list
                        // when nothing is saved, and listeners are notified once more.
                        String res = loadString(tagListPrefKey, tagListKey);
                        parseTags(res);
                        notifyListeners();
                    }
                });
        RequestQueueManager.getInstance().addRequest(request);
    }

    /**
     * Returns the live list, not a copy. It can still be empty right after this call and fill in
     * when the fetch completes.
     */
    public ArrayList<BookTag> getAllTags() {
        ensureLoaded();
        return allTags;
    }

}
