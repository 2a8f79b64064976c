/*
 * Holds one push message and fills it from a server JSON object through loadFromJson, which hands
 * the content part to a subclass's parseJson. Static helpers download the message's resource URLs
 * into a per-message or shared directory. Each saved path first passes the containment check in
 * resolveInDir, and failures are reported with numeric status codes through ServiceInterface. The
 * accessors at the end pick a subclass cast from kind. For that reason, kind 1 and 3 objects must
 * be InAppMessage and kind 2 objects RichMessage, or the cast throws ClassCastException.
 */
package cn.jpush.android.message;

import android.content.Context;
import android.text.TextUtils;

import cn.jpush.android.PushConstants;
import cn.jpush.android.service.ServiceInterface;
import cn.jpush.android.util.AppUtils;
import cn.jpush.android.util.FileStorage;
import cn.jpush.android.util.HttpDownloader;
import cn.jpush.android.util.Logger;
import cn.jpush.android.util.PathResolver;
import cn.jpush.android.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class PushMessage implements Serializable {

    public String url;

    public String groupId;

    public String msgId;

    public int messageType;

    public int maxCount;

    public int sortOrder;

    public String label;

    /**
     * The is* checks read this value. 1 or 3 counts as a notification, 3 also counts as a message,
     * and 2 counts as a custom message.
     */
    public int kind;

    /**
     * Nothing in this class sets it. loadFromJson reads it, with hasValidContent, to allow a
     * missing sound file and to decide the result when no content JSON is found.
     */
    public boolean required;

    public String sound;

    public int badge;

    public int priority;

    public boolean pinned = false;

    public boolean dirty = false;

    /**
     * Filled from the item array of the resources block in loadFromJson. prepareResources fails
     * unless it holds at least one entry.
     */
    public List<String> urls = null;

    public int notificationId = -1;

    public boolean autoOpen;

    public int ttl;

    public String extrasJson;

    public boolean enabled;

    public String iconUrl;

    public String header;

    public boolean autoCancel = false;

    public boolean showBanner = false;

    public boolean vibrate = false;

    /**
     * Set by setCached, or by loadFromJson when required and hasValidContent are both true.
     * getTargetUrl returns localPath only while it is set.
     */
    private boolean cached = false;

    public String payload;

    public String tag;

    public boolean recall = false;

    public int status = -1;

    public int minVersion;

    public int maxVersion;

    public String summary;

    public String imageUrl;

    /**
     * Saved paths in download order, written by prepareResources. Each call replaces it with a new
     * list.
     */
    public ArrayList<String> localFiles = null;

    public String placeholder = "";

    public int retryCount;

    public boolean hasValidContent;

    public String subtitle;

    public String category;

    public String soundFile;

    public String channel;

    public String bodyText;

    public int flags;

    public String link;

    public List<PushMessage> subMessages;

    public String localPath;

    public abstract void prepare(Context context);

    /**
     * Downloads every entry of urls in order and saves each under the message's directory. It
     * stops at the first empty URL, failed download, failed save or IOException. On success it
     * returns the same object with localFiles filled. On any failure, including an empty or null
     * urls list, it reports code 1014 and returns null, leaving any paths saved so far in
     * localFiles.
     */
    public static PushMessage prepareResources(Context context, PushMessage message) {
        boolean success = true;
        if (message.urls != null && message.urls.size() > 0) {
            message.localFiles = new ArrayList();
            Iterator<String> iterator = message.urls.iterator();

            while (iterator.hasNext()) {
                String url = iterator.next();
                if (StringUtils.isEmpty(url)) {
                    success = false;
                    Logger.error();
                    break;
                }

                byte[] data = HttpDownloader.download(url, 5, 5000L, 4);
                if (data != null) {
                    try {
                        String fileName = url.substring(url.lastIndexOf("") + 1);
                        String path = resolveInDir(PathResolver.getMessageDir(context, message.msgId), fileName);
                        if (FileStorage.save(path, data, context)) {
                            message.localFiles.add(path);
                            new StringBuilder(PushMessage.strings[0]).append(path).toString();
                            Logger.verbose();
                        } else {
                            success = false;
                            Logger.error();
                            break;
                        }
                    } catch (IOException e) {
                        success = false;
                        Logger.exception();
                        break;
                    }
                } else {
                    // A failed download is reported with code 1020 and URL detail before the 1014
                    // report below, so one bad URL produces two reports.
                    success = false;
                    new StringBuilder(PushMessage.strings[4]).append(url).toString();
                    Logger.warn();
                    ServiceInterface.reportStatusWithDetail(message.msgId, 1020, AppUtils.buildReportDetail(context, url), context);
                    break;
                }
            }
        } else {
            Logger.error();
            success = false;
        }

        if (success) {
            Logger.info();
            return message;
        } else {
            Logger.warn();
            ServiceInterface.reportStatus(message.msgId, 1014, context);
            return null;
        }
    }

    /**
     * Returns the saved path, or an empty string when the URL is invalid, context is null, msgId
     * or fileName is empty, the download fails (reported as 1020), or the path is rejected or
     * cannot be saved.
     */
    static String downloadFile(String url, String msgId, String fileName, Context context) {
        String errorPath = "";
        new StringBuilder(PushMessage.strings[3]).append(url).toString();
        Logger.verbose();
        if (MessageDispatcher.isValidUrl(url) && context != null && !TextUtils.isEmpty(msgId) && !TextUtils.isEmpty(fileName)) {
            byte[] data = HttpDownloader.download(url, 5, 5000L, 4);
            if (data != null) {
                try {
                    String path = resolveInDir(PathResolver.getMessageDir(context, msgId), fileName);
                    FileStorage.save(path, data, context);
                    new StringBuilder(PushMessage.strings[0]).append(path).toString();
                    Logger.verbose();
                    return path;
                } catch (IOException e) {
                    Logger.ioException();
                    return errorPath;
                }
            } else {
                ServiceInterface.reportStatusWithDetail(msgId, 1020, AppUtils.buildReportDetail(context, url), context);
                return errorPath;
            }
        } else {
            return errorPath;
        }
    }

    /**
     * Unlike prepareResources, a failure here does not stop the loop: every entry is tried, and
     * the result is false if any download or save threw. When the initial checks fail, nothing is
     * downloaded and the result is true.
     */
    static boolean downloadFiles(ArrayList<String> urls, Context context, String baseUrl, String msgId, boolean shared) {
        new StringBuilder(PushMessage.strings[2]).append(baseUrl).toString();
        Logger.verbose();
        boolean sucess = true;
        if (MessageDispatcher.isValidUrl(baseUrl) && context != null && urls.size() > 0 && !TextUtils.isEmpty(msgId)) {
            Iterator<String> iterator = urls.iterator();

            while (iterator.hasNext()) {
                String url = iterator.next();
                String fullUrl;
                // Entries without the strings[1] prefix are treated as relative and appended to
                // baseUrl. Prefixed entries are fetched as given and later saved under just the
                // name returned by FileStorage.getFileName.
                if (url != null && !url.startsWith(PushMessage.strings[1])) {
                    fullUrl = baseUrl + url;
                } else {
                    fullUrl = url;
                }

                byte[] data = HttpDownloader.download(fullUrl, 5, 5000L, 4);
                if (data != null) {
                    try {
                        if (url.startsWith(PushMessage.strings[1])) {
                            url = FileStorage.getFileName(url);
                        }

                        // shared picks the shared message directory instead of the per-message
                        // one.
                        String path = resolveInDir(!shared ? PathResolver.getMessageDir(context, msgId) : PathResolver.getSharedMessageDir(context, msgId), url);
                        FileStorage.save(path, data, context);
                        new StringBuilder(PushMessage.strings[0]).append(path).toString();
                        Logger.verbose();
                    } catch (IOException e) {
                        sucess = false;
                        Logger.exception();
                    }
                } else {
                    sucess = false;
                    ServiceInterface.reportStatusWithDetail(msgId, 1020, AppUtils.buildReportDetail(context, fullUrl), context);
                }
            }
        }

        return sucess;
    }

    /**
     * Joins dir and name without adding a separator, so dir must already end with one. It then
     * requires the canonical result to lie strictly inside dir's canonical path. Example: dir
     * "/d/m/" with name "../x" resolves to "/d/x", which does not start with "/d/m/", so
     * IOException is thrown. An empty name resolves to "/d/m" itself and is rejected too.
     */
    private static String resolveInDir(String dir, String name) throws IOException {
        String path = dir + name;
        String base = new File(dir).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        if (!target.startsWith(base + File.separator)) {
            throw new IOException(path);
        }
        return path;
    }

    public final void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public final void setCached(boolean cached) {
        this.cached = cached;
    }

    public final boolean isNotification() {
        return this.kind == 3 || this.kind == 1;
    }

    /**
     * Kind 3 also passes isNotification, so callers checking isNotification first never reach a
     * kind-3 branch placed after it.
     */
    public final boolean isMessage() {
        return this.kind == 3;
    }

    public final boolean isCustomMessage() {
        return this.kind == 2;
    }

    /**
     * msgId must already be set, because failures are reported under it. Top-level fields are read
     * with defaults such as ttl 3 and priority 1. The optional custom and resources blocks are
     * read next, then the sound file is checked. Finally the content JSON is delegated to
     * parseJson, whose result becomes the return value. A false return means the message should be
     * dropped, and the 996 failures are reported here.
     */
    public final boolean loadFromJson(Context context, JSONObject msgJson) {
        Logger.verbose();
        this.ttl = msgJson.optInt(PushMessage.strings[22], 3);
        this.enabled = msgJson.optInt(PushMessage.strings[11], 0) > 0;
        this.recall = msgJson.optInt(PushMessage.strings[27], 0) > 0;
        this.badge = msgJson.optInt(PushMessage.strings[20], 0);
        this.priority = msgJson.optInt(PushMessage.strings[14], 1);
        this.subtitle = msgJson.optString(PushMessage.strings[25], "");
        this.soundFile = msgJson.optString(PushMessage.strings[19], "");
        this.url = msgJson.optString(PushMessage.strings[21], "");
        this.link = msgJson.optString(PushMessage.strings[8]);
        this.placeholder = msgJson.optString(PushMessage.strings[10], "");
        this.bodyText = msgJson.optString(PushMessage.strings[15], "");
        // Fields from this nested block keep their defaults when the block is absent. Example:
        // notificationId stays -1.
        JSONObject customJson = msgJson.optJSONObject(PushMessage.strings[6]);
        if (customJson != null) {
            Logger.info();
            this.notificationId = customJson.optInt(PushMessage.strings[13], -1);
            this.maxCount = customJson.optInt(PushMessage.strings[5], -1);
            this.sortOrder = customJson.optInt(PushMessage.strings[26], -1);
            this.label = customJson.optString(PushMessage.strings[12]);
            this.minVersion = customJson.optInt(PushMessage.strings[16]);
            // Integer.MIN_VALUE marks a missing upper version bound, whereas minVersion falls back
            // to 0.
            this.maxVersion = customJson.optInt(PushMessage.strings[17], Integer.MIN_VALUE);
            this.retryCount = customJson.optInt(PushMessage.strings[29], 0);
        }

        if (!StringUtils.isEmpty(this.placeholder)) {
            // replaceAll treats strings[24] as a regular expression. This runs after url has been
            // read above.
            this.url = this.url.replaceAll(PushMessage.strings[24], PushMessage.strings[23] + AppUtils.getUrlParameter(context));
        }

        JSONObject resourcesJson = msgJson.optJSONObject(PushMessage.strings[28]);
        if (resourcesJson != null) {
            Logger.info();

            try {
                this.extrasJson = resourcesJson.toString();
                // getJSONArray throws when the item array is missing, so a resources block without
                // it fails the whole load through the catch below.
                JSONArray items = resourcesJson.getJSONArray(PushMessage.strings[9]);
                int len = items.length();
                this.urls = new LinkedList();

                for(int i = 0; i < len; ++i) {
                    this.urls.add(items.getString(i));
                }

                this.autoOpen = resourcesJson.optInt(PushMessage.strings[7], 1) > 0;
            } catch (Exception e) {
                Logger.exception();
                ServiceInterface.reportStatus(this.msgId, 996, context);
                return false;
            }
        }

        // A missing sound file is replaced by the default only for required messages. Otherwise
        // the load fails with 996.
        if (StringUtils.isEmpty(this.soundFile)) {
            if (this.required) {
                Logger.debug();
                this.soundFile = PushConstants.defaultValue;
            } else {
                Logger.debug();
                ServiceInterface.reportStatus(this.msgId, 996, context);
                return false;
            }
        }

        // With no content JSON, success depends only on required and hasValidContent. When content
        // exists and both flags are true, cached is set before parseJson runs.
        JSONObject fallbackJson = MessageDispatcher.getContentJson(context, this.msgId, msgJson, PushMessage.strings[18]);
        if (fallbackJson == null) {
            return this.required && this.hasValidContent;
        } else {
            if (this.required && this.hasValidContent) {
                this.cached = true;
            }

            return this.parseJson(context, fallbackJson);
        }
    }

    protected abstract boolean parseJson(Context context, JSONObject content);

    public final String getTargetUrl() {
        if (this.isNotification()) {
            return ((InAppMessage)this).targetUrl;
        } else if (this.isCustomMessage()) {
            return ((RichMessage)this).targetUrl;
        } else {
            // Kinds other than 1, 2 and 3 have no subclass target, so the saved local path is
            // used, but only once the message is marked cached.
            return this.cached ? this.localPath : "";
        }
    }

    public final String getDisplayText() {
        if (this.isNotification()) {
            return ((InAppMessage)this).extra;
        } else {
            return this.isCustomMessage() ? ((RichMessage)this).extra : "";
        }
    }

    public final boolean isCached() {
        return this.cached;
    }

    /**
     * For kinds 1 to 3 this returns the subclass title trimmed, or null when the title is null or
     * empty. For other kinds it returns an empty string, not null.
     */
    public final String getCoverUrl() {
        String coverUrl = "";
        if (this.isNotification()) {
            coverUrl = ((InAppMessage)this).title;
            if (coverUrl == null || "".equals(coverUrl)) {
                return null;
            }
        } else if (this.isCustomMessage()) {
            coverUrl = ((RichMessage)this).title;
            if (coverUrl == null || "".equals(coverUrl)) {
                return null;
            }
        }

        return coverUrl.trim();
    }

    public final MessageKey getKey() {
        return new MessageKey(this, this);
    }

    private static final String[] strings;

    static {
        // Each pass fills the entry at index and then advances stage. The loop ends after the pass
        // where stage is 28, so 30 passes fill entries 0 to 29.
        String[] decoded = new String[30];
        String encoded = "";
        int stage = -1;
        int index = 0;
        decoding:
        while (true) {
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            // each character is XORed with a five-value rolling key
            do {
                int key;
                switch (pos % 5) {
                    case 0: key = 86; break;
                    case 1: key = 72; break;
                    case 2: key = 123; break;
                    case 3: key = 101; break;
                    default: key = 65; break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
                pos++;
            } while (pos < length);
            decoded[index] = new String(chars).intern();
            if (stage == 28) {
                strings = decoded;
                break decoding;
            }
            encoded = "";
            stage++;
            index = stage + 1;
        }
    }
}
