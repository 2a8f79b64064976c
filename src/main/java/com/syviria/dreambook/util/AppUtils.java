/*
 * AppUtils is a process-wide singleton of helpers that keep no state between calls. Service calls
 * run from encodeQuotedParams into requestServiceWithVersion, which wraps the encoded text in a
 * SOAP envelope, posts it and cuts one element's text out of the reply; requestWithParams then
 * passes that text to ResponseDecoder.decode. Saved flags and texts live in one private
 * SharedPreferences file reached through prefs, and every write there is committed synchronously.
 * Reading points and read counts change the logged-in user's row through DatabaseHelper. The AR
 * helpers look events up by "type+id" keys and walk the actions of each event's instance group,
 * while the bitmap helpers decode, rotate, crop and save pictures.
 */
package com.syviria.dreambook.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;

import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.BaseAction;
import com.syviria.dreambook.model.BaseEvent;
import com.syviria.dreambook.model.BaseModel;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.Button3D;
import com.syviria.dreambook.model.Button3DZone;
import com.syviria.dreambook.model.Game;
import com.syviria.dreambook.model.Group;
import com.syviria.dreambook.model.HotPoint;
import com.syviria.dreambook.model.PurchaseBook;
import com.syviria.dreambook.model.Size;
import com.syviria.dreambook.model.StoreBook;
import com.syviria.dreambook.model.User;
import com.syviria.dreambook.model.Vector2D;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.account.UserCoinStore;
import com.syviria.dreambook.util.network.DataServiceFacade;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Global helpers: storage paths, saved settings, bitmaps, the old SOAP-like service calls, book
 * opening and the AR event lookups.
 */
public class AppUtils {

    /**
     * Created lazily by getInstance. The class has no other instance fields, so this one object
     * only serves to reach the helpers.
     */
    private static AppUtils ourInstance;

    /**
     * Name of the preferences file that every setting below shares. Renaming it leaves all values
     * saved earlier in the old file, unread by these methods.
     */
    private static final String PREFS_NAME = "app_utils";
    private static final String SOAP_NAMESPACE = "http://tempuri.org/";
    /**
     * Used for both the connect timeout and the read timeout. When either one runs out, the
     * exception ends the call in the catch below, which returns null.
     */
    private static final int SOAP_TIMEOUT_MS = 15000;

    private AppUtils() {
    }

    /**
     * Synchronized so that two threads asking at the same moment on first use cannot each create
     * an instance.
     */
    public static synchronized AppUtils getInstance() {
        if (ourInstance == null) {
            ourInstance = new AppUtils();
        }
        return ourInstance;
    }

    /**
     * MODE_PRIVATE keeps the file to this app. The file is looked up again on each call instead of
     * being held in a field, so any Context works and none is retained.
     */
    private SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    // ---------------------------------------------------------------- old SOAP-like services

    /**
     * Each parameter as Base64 of its cipher bytes, in double quotes, joined by ",".
     */
    public String encodeQuotedParams(String[] params) {
        return joinParams(params, true);
    }

    /**
     * As encodeQuotedParams, without the quotes.
     */
    public String encodeParams(String[] params) {
        return joinParams(params, false);
    }

    /**
     * A null array gives "". A null entry is encoded as the empty string, so each entry keeps its
     * position in the list. NO_WRAP keeps the Base64 on one line, so the text placed in the XML
     * element carries no line breaks.
     */
    private String joinParams(String[] params, boolean quoted) {
        if (params == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < params.length; i++) {
            // The comma goes only between entries, so one parameter gives no comma at all.
            if (i > 0) {
                builder.append(',');
            }
            String value = params[i] == null ? "" : params[i];
            String encoded = Base64.encodeToString(ResponseDecoder.encrypt(value, true), Base64.NO_WRAP);
            if (quoted) {
                builder.append('"').append(encoded).append('"');
            } else {
                builder.append(encoded);
            }
        }
        return builder.toString();
    }

    /**
     * Sends version 0, and the reply text comes back raw, without ResponseDecoder.decode.
     */
    public String requestService(String url, String method, String params, String resultTag) {
        return requestServiceWithVersion(url, method, params, resultTag, 0);
    }

    /**
     * Same call and same raw reply as requestService, as is requestSoapJson below.
     */
    public String callSoapService(String url, String method, String params, String resultTag) {
        return requestService(url, method, params, resultTag);
    }

    public String requestSoapJson(String url, String method, String params, String resultTag) {
        return requestService(url, method, params, resultTag);
    }

    /**
     * Encodes the parameters itself and returns the decoded reply text, or null.
     */
    public String requestWithParams(String url, String method, String[] params, int version) {
        // The result element is the method name plus "Result"; for example, method "GetList" reads
        // the text of "GetListResult". A null or empty reply is returned unchanged and is not
        // decoded.
        String result = requestServiceWithVersion(url, method, encodeQuotedParams(params), method + "Result", version);
        if (TextUtils.isEmpty(result)) {
            return result;
        }
        return ResponseDecoder.decode(result);
    }

    /**
     * Posts a SOAP envelope calling method with the encoded parameters and the version, and returns
     * the text of the resultTag element of the reply, or null on any failure. Blocks: callers run
     * it off the main thread.
     */
    public String requestServiceWithVersion(String url, String method, String params, String resultTag, int version) {
        // The params text goes into the param element without XML escaping. Output of
        // encodeQuotedParams or encodeParams holds only Base64 characters, commas and double
        // quotes, and none of these needs escaping in element text.
        String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + "<" + method + " xmlns=\"" + SOAP_NAMESPACE + "\">"
                + "<param>" + (params == null ? "" : params) + "</param>"
                + "<version>" + version + "</version>"
                + "</" + method + "></soap:Body></soap:Envelope>";
        HttpURLConnection connection = null;
        try {
            // URLS.route decides which address is actually contacted. The cast works for http and
            // https connections; any other scheme throws ClassCastException, which the catch below
            // turns into null.
            connection = (HttpURLConnection) new URL(URLS.route(url)).openConnection();
            connection.setConnectTimeout(SOAP_TIMEOUT_MS);
            connection.setReadTimeout(SOAP_TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            // The SOAPAction header names the same operation as the body element, as the namespace
            // followed by the method.
            connection.setRequestProperty("SOAPAction", SOAP_NAMESPACE + method);
            // The body is encoded to bytes once, so Content-Length counts bytes rather than
            // characters; these differ as soon as the method or params hold non-ASCII text.
            // Fixed-length streaming then sends the bytes without the connection buffering them
            // again.
            byte[] bytes = body.getBytes("UTF-8");
            connection.setFixedLengthStreamingMode(bytes.length);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
            // Any status other than 200 gives null without reading the body. This includes SOAP
            // faults, which servers send with status 500.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                int n;
                // Reads until the end of the stream, so the whole reply is held in memory before
                // it is parsed.
                while ((n = in.read(buffer)) != -1) {
                    reply.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            // The bytes are decoded as UTF-8 only after all reads finish, so a multi-byte
            // character split across two 8192-byte reads still comes out whole.
            return elementText(reply.toString("UTF-8"), resultTag);
        } catch (Exception e) {
            // IO errors, timeouts, a malformed URL and the cast failure all end here, are logged
            // and return null, so callers cannot tell one failure from another. The finally block
            // disconnects on every exit, including the early null return for a non-200 status.
            LogUtil.logError("soap call " + method + " failed: " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Plain string search rather than an XML parser. A self-closing tag means the element is
     * present but empty, which gives "". Otherwise the first opening tag and the first closing tag
     * are used, and either one missing, or the closing tag coming first, gives null. An opening
     * tag carrying attributes or a namespace prefix does not match the exact "<tag>" form and also
     * gives null.
     */
    private String elementText(String xml, String tag) {
        if (xml.contains("<" + tag + "/>")) {
            return "";
        }
        int start = xml.indexOf("<" + tag + ">");
        int end = xml.indexOf("</" + tag + ">");
        if (start < 0 || end < start) {
            return null;
        }
        // Adding tag.length() + 2 skips "<", the tag and ">". For example, tag "aResult" (7
        // characters) starts its text 9 characters after the opening tag's index.
        String text = xml.substring(start + tag.length() + 2, end);
        // "&amp;" is replaced last so that already escaped entities stay literal. For example,
        // "x&amp;lt;y" has no "&lt;" in the first pass, then becomes "x&lt;y" and not "x<y".
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }

    // ---------------------------------------------------------------- paths

    /**
     * The folder of a book, or of another name, under APP_ROOT_PATH; ends in "/".
     */
    public String getAppPath(String name) {
        // The root is joined to name with no separator added, so it has to end in one for these
        // paths to be well formed. A null name is concatenated as the text "null".
        return MXRConstant.APP_ROOT_PATH + name + File.separator;
    }

    public String getBookstoreDataPath() {
        return MXRConstant.APP_ROOT_PATH + "BookStoreData" + File.separator;
    }

    public String getAvatarPath() {
        return MXRConstant.APP_ROOT_PATH + "Avatar" + File.separator;
    }

    public String getLaunchIconPath() {
        return MXRConstant.APP_ROOT_PATH + "LaunchIcon" + File.separator;
    }

    /**
     * The book's flag file (BookJsonBuilder.isFlagSet, getIntField).
     */
    public String getBookJsonPath(String bookGuid) {
        // Sits in the book's folder from getAppPath. For example, guid "abc" gives APP_ROOT_PATH +
        // "abc/book.json".
        return getAppPath(bookGuid) + "book.json";
    }

    /**
     * The curriculum number index file, kept apart from the book's flag file.
     */
    public String getCurriculumPath(String bookGuid) {
        return getAppPath(bookGuid) + "curriculum.json";
    }

    /**
     * The folder of a DIY book's own pictures; it holds the shelf cover "bookCover.png".
     */
    public String getUserPicturePath(String bookGuid) {
        return getAppPath(bookGuid) + "UserPicture" + File.separator;
    }

    /**
     * Returns the UserPicture folder from getUserPicturePath, not the book's root folder from
     * getAppPath.
     */
    public String getBookDirPath(String bookGuid) {
        return getUserPicturePath(bookGuid);
    }

    /**
     * A null or empty book path gives null rather than a path relative to the working folder. A
     * separator is added only when missing, so "/x/book" and "/x/book/" both give
     * "/x/book/hotPoint.json".
     */
    private String inBook(String bookPath, String name) {
        if (TextUtils.isEmpty(bookPath)) {
            return null;
        }
        return bookPath.endsWith(File.separator) ? bookPath + name : bookPath + File.separator + name;
    }

    public String getMarkerDirPath(String bookPath) {
        // Folder results end in a separator because the name passed to inBook already carries one.
        return inBook(bookPath, MXRConstant.MARKERS_NAME + File.separator);
    }

    public String getCustomMarkerPath(String bookPath) {
        return inBook(bookPath, "CustomMarkers" + File.separator);
    }

    public String getHotPointPath(String bookPath) {
        return inBook(bookPath, "hotPoint.json");
    }

    public String getChangeMarkerPath(String bookPath) {
        return inBook(bookPath, "changeMarker.json");
    }

    /**
     * A new picture file in the camera folder of the gallery.
     */
    public String getNewImagePath() {
        // mkdirs does nothing when the folder already exists. The file name comes from the current
        // time in milliseconds, as "IMG_<millis>.jpg", and the file itself is not created here.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        dir.mkdirs();
        return new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg").getPath();
    }

    /**
     * The file path behind a file or media content uri, or null.
     */
    public String getFilePath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // A file uri gives its path directly. Any other uri is queried for the MediaStore DATA
        // column, and the first row's value is returned. No row, an empty cursor or an exception
        // from the resolver gives null.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on every exit, including the return from inside the try, so the cursor is
            // closed exactly once.
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    public String getImagePath(Context context, Uri uri) {
        return getFilePath(context, uri);
    }

    // ---------------------------------------------------------------- saved settings

    // The one-time help overlays of online reading: each flag starts true and is cleared once shown.
    public boolean isOnlineLeft(Context context) {
        return prefs(context).getBoolean("online_left_help", true);
    }

    public void saveOnlineLeft(Context context, boolean show) {
        prefs(context).edit().putBoolean("online_left_help", show).commit();
    }

    public boolean isOnlineScanEnabled(Context context) {
        return prefs(context).getBoolean("online_scan_help", true);
    }

    public void saveOnlineScan(Context context, boolean show) {
        prefs(context).edit().putBoolean("online_scan_help", show).commit();
    }

    public boolean isAlbumEnabled(Context context) {
        return prefs(context).getBoolean("online_album_help", true);
    }

    public void saveAlbumFlag(Context context, boolean show) {
        prefs(context).edit().putBoolean("online_album_help", show).commit();
    }

    public boolean isDefaultSet(Context context) {
        return prefs(context).getBoolean("online_reset_help", true);
    }

    /**
     * Writes the "online_reset_help" key, which isDefaultSet reads; the two methods form the pair
     * for the reset help overlay.
     */
    public void saveBooleanFlag(Context context, boolean show) {
        prefs(context).edit().putBoolean("online_reset_help", show).commit();
    }

    /**
     * Whether the not-enough-memory notice is still shown before AR reading.
     */
    public boolean getDefaultFlag(Context context) {
        return prefs(context).getBoolean("memory_tip", true);
    }

    /**
     * True while the help of this type has not been shown; the callers show it, then call
     * setHelpShown.
     */
    public boolean shouldShowHelp(Context context, MXRConstant.HELP_TYPE type) {
        // Keys are "help_" plus the enum constant's name. Renaming a HELP_TYPE constant therefore
        // shows that help again, because its old key is no longer read.
        return !prefs(context).getBoolean("help_" + type.name(), false);
    }

    public boolean isHelpShown(Context context, MXRConstant.HELP_TYPE type) {
        return !shouldShowHelp(context, type);
    }

    public void setHelpShown(Context context, MXRConstant.HELP_TYPE type) {
        prefs(context).edit().putBoolean("help_" + type.name(), true).commit();
    }

    public void saveTecherOpen(Context context, boolean open, String bookGuid) {
        // The flag and the book guid are written in one commit, so the two are always saved
        // together.
        prefs(context).edit().putBoolean("teacher_open", open).putString("teacher_open_guid", bookGuid).commit();
    }

    public boolean isTecherOpen(Context context) {
        return prefs(context).getBoolean("teacher_open", false);
    }

    public String getTecherOpenGuid(Context context) {
        return prefs(context).getString("teacher_open_guid", "");
    }

    public void saveAlterPreviewPage(Context context, boolean altered) {
        prefs(context).edit().putBoolean("alter_preview_page", altered).commit();
    }

    public boolean isAlterPreviewPage(Context context) {
        return prefs(context).getBoolean("alter_preview_page", false);
    }

    public void saveBookNeedOpen(Context context, String bookGuid) {
        prefs(context).edit().putString("book_need_open", bookGuid).commit();
    }

    public String getBookNeedOpen(Context context) {
        return prefs(context).getString("book_need_open", "");
    }

    public void saveFromScan(Context context, boolean fromScan) {
        prefs(context).edit().putBoolean("from_scan", fromScan).commit();
    }

    public void saveBookStatusData(Context context, String json) {
        prefs(context).edit().putString("book_status", json).commit();
    }

    public String getBookStatusData(Context context) {
        return prefs(context).getString("book_status", "");
    }

    public void saveCopyGold(Context context, int value) {
        prefs(context).edit().putInt("copy_gold", value).commit();
    }

    public int getCopyGold(Context context) {
        return prefs(context).getInt("copy_gold", 0);
    }

    public void savePublishID(Context context, String publishId) {
        prefs(context).edit().putString("publish_id", publishId).commit();
    }

    public String getPublishID(Context context) {
        // Defaults to "0" rather than "" when no publisher id has been saved.
        return prefs(context).getString("publish_id", "0");
    }

    public void saveScreenShotsUrl(Context context, String pictureId) {
        prefs(context).edit().putString("screenshots_url", pictureId).commit();
    }

    public String getScreenShotsUrl(Context context) {
        return prefs(context).getString("screenshots_url", "");
    }

    /**
     * Keeps value under the key, e.g. a grade id under the user id.
     */
    public void saveIntByKey(Context context, int value, int key) {
        // The int key becomes the preference name through String.valueOf, so key 42 stores under
        // "42". None of the fixed key names in this class are numeric.
        prefs(context).edit().putInt(String.valueOf(key), value).commit();
    }

    public void saveUserInfo(Context context, String age, String grade, String sex) {
        prefs(context).edit().putString("user_age", age).putString("user_grade", grade)
                .putString("user_sex", sex).commit();
    }

    public void setFirstToBookStore(Context context) {
        prefs(context).edit().putBoolean("first_to_book_store", true).commit();
    }

    /**
     * Remembers the last account typed in, which the password dialogs offer again.
     */
    public void addUserAccount(Context context, String account) {
        prefs(context).edit().putString("user_account", account).commit();
    }

    /** The logged-in user's account (a user who registered has typed none at the login screen). */
    public String getLoggedInAccount(Context context) {
        // Read from the database login row, unlike getRegisteredAccount, which returns the last
        // account typed in and saved in preferences.
        return DatabaseHelper.getInstance(context).getLoginUserAccount();
    }

    public String getRegisteredAccount(Context context) {
        return prefs(context).getString("user_account", "");
    }

    public void savePromptText(Context context, String text) {
        prefs(context).edit().putString("prompt_text", text).commit();
    }

    /**
     * The saved prompt text, one balloon text a line; empty when none is saved, so the layouts
     * keep their own texts.
     */
    public List<String> getBalloonTexts(Context context) {
        List<String> texts = new ArrayList<String>();
        // Each line is trimmed and blank lines are dropped, so "Hi\n\n  there " gives ["Hi",
        // "there"]. The default "" splits into one empty line, which is dropped, giving an empty
        // list.
        for (String line : prefs(context).getString("prompt_text", "").split("\n")) {
            if (!TextUtils.isEmpty(line.trim())) {
                texts.add(line.trim());
            }
        }
        return texts;
    }

    // Set after a share or a message that changes the user's coins; "me" reloads once on its next start.
    public void saveRefreshFlag(Context context, boolean refresh) {
        prefs(context).edit().putBoolean("refresh_flag", refresh).commit();
    }

    public boolean needsRefresh(Context context) {
        return prefs(context).getBoolean("refresh_flag", false);
    }

    public void saveAddShelfFlag(Context context, boolean added, String bookGuid) {
        // One key per book, "add_shelf_" plus the guid.
        prefs(context).edit().putBoolean("add_shelf_" + bookGuid, added).commit();
    }

    public void saveTopic(Context context, String title, String description) {
        prefs(context).edit().putString("topic_title", title).putString("topic_desc", description).commit();
    }

    public void setUserName(Context context, String name) {
        prefs(context).edit().putString("user_name", name).commit();
    }

    public void setReading(Context context, boolean reading) {
        prefs(context).edit().putBoolean("is_reading", reading).commit();
    }

    public int getCoinValue(Context context, String key, int defaultValue) {
        // Stored under "coin_" plus the key; defaultValue comes back when nothing has been saved
        // under it.
        return prefs(context).getInt("coin_" + key, defaultValue);
    }

    public boolean isMagicGlassExperienced(Context context) {
        return prefs(context).getBoolean("magic_glass_experienced", false);
    }

    /**
     * Puts a pushed audit message into the user's inbox, once per message id.
     */
    public void saveMessage(Context context, String userId, String auditResult, String content, String url, String messageId) {
        DatabaseHelper db = DatabaseHelper.getInstance(context);
        // Duplicates are matched on message id and user id together, so the same message for
        // another user is still stored.
        Cursor cursor = db.queryRows(DatabaseHelper.TableName.inboxTable, null, "msgID=? and userID=?",
                new String[]{messageId, userId}, null, null, null);
        try {
            if (cursor != null && cursor.getCount() > 0) {
                return;
            }
        } finally {
            // Closes the cursor on the early return as well.
            if (cursor != null) {
                cursor.close();
            }
        }
        ContentValues values = new ContentValues();
        values.put("msgID", messageId);
        values.put("msgTitle", content);
        values.put("msgURL", url);
        values.put("isImportant", 0);
        values.put("msgPraise", "");
        values.put("msgThumbImg", "");
        // createTime is the moment of saving in milliseconds. hasRead 0 makes the new message show
        // as unread.
        values.put("createTime", System.currentTimeMillis());
        values.put("createName", "");
        values.put("createrType", "");
        values.put("hasRead", 0);
        values.put("userID", userId);
        db.insertRow(DatabaseHelper.TableName.inboxTable, values);
    }

    // ---------------------------------------------------------------- reading points and counts

    /**
     * One more reading point for the logged-in user: the total shown as stars and the pending
     * delta that is later claimed as coins.
     */
    public synchronized void increaseHotPoint(Context context) {
        // Re-enters the same monitor in uploadHotPoint, which Java allows because intrinsic locks
        // are reentrant.
        uploadHotPoint(context, 1);
    }

    /**
     * A read-modify-write of the user row. Synchronizing on the singleton keeps two threads of
     * this process from losing an increment. Both counts rise by count: a total of 10 with a delta
     * of 2 becomes 13 and 5 for count 3. With no logged-in user, nothing is recorded.
     */
    public synchronized void uploadHotPoint(Context context, int count) {
        User user = DatabaseHelper.getInstance(context).getLoginUser();
        if (user != null) {
            user.setHotPointCount(user.getHotPointCount() + count);
            user.setDeltaHotPointCount(user.getDeltaHotPointCount() + count);
            DatabaseHelper.getInstance(context).updateUser(user);
        }
    }

    public int getStarCount(Context context) {
        // Read from UserCoinStore, not from the user row that uploadHotPoint updates.
        return UserCoinStore.getInstance().getLoginHotPointCount(context);
    }

    /**
     * Marks the book's hot point as read.
     */
    public void markHotPointRead(Context context, String bookGuid, String actionId) {
        DatabaseHelper db = DatabaseHelper.getInstance(context);
        // Found by the pair of book guid and action id. A missing hot point, or one already read,
        // leaves the database untouched.
        HotPoint hotPoint = db.findHotPoint(new String[]{"GUID", "ActionID"}, new String[]{bookGuid, actionId});
        if (hotPoint != null && !hotPoint.isReaded()) {
            hotPoint.setIsReaded(true);
            db.updateHotPoint(hotPoint);
        }
    }

    /**
     * Rewards a hot point of a book with a reading point the first time it is read. Returns true
     * when a point was given.
     */
    public boolean readHotPoint(Context context, String bookGuid, String actionId, boolean isMultiView) {
        // The reward flag lives in preferences under "hot_point_<guid>_<actionId>". It is separate
        // from the database's isReaded that markHotPointRead sets, and it is kept per device, not
        // per user.
        String key = "hot_point_" + bookGuid + "_" + actionId;
        SharedPreferences preferences = prefs(context);
        // An empty action id is never rewarded, and a key already set returns false before any
        // write.
        if (TextUtils.isEmpty(actionId) || preferences.getBoolean(key, false)) {
            return false;
        }
        // The flag is committed before the point is added, so a second call for the same hot point
        // returns false.
        preferences.edit().putBoolean(key, true).commit();
        increaseHotPoint(context);
        return true;
    }

    /**
     * Counts one reading action of the logged-in user, online or offline.
     */
    public synchronized void incrementReadCount(Context context, MXRConstant.READ_TYPE readType) {
        User user = DatabaseHelper.getInstance(context).getLoginUser();
        if (user != null) {
            // Any read type other than OFFLINE is counted as online.
            if (readType == MXRConstant.READ_TYPE.OFFLINE) {
                user.setOffLineCount(user.getOffLineCount() + 1);
            } else {
                user.setOnLineCount(user.getOnLineCount() + 1);
            }
            DatabaseHelper.getInstance(context).updateUser(user);
        }
    }

    public void handleClick(Context context, MXRConstant.READ_TYPE readType) {
        incrementReadCount(context, readType);
    }

    public void recordBookOpen(Context context, boolean online) {
        incrementReadCount(context, online ? MXRConstant.READ_TYPE.ONLINE : MXRConstant.READ_TYPE.OFFLINE);
    }

    // The press statistics: "press" + Offline/Online + UGC for the user's own content + the kind,
    // the ids AnalyticsTracker sends for the same presses.
    private void trackPress(Context context, MXRConstant.READ_TYPE readType, boolean ugc, String kind) {
        // The event id is built from the mode, an optional "UGC" and the kind. For example,
        // OFFLINE with ugc and "Image" gives "pressOfflineUGCImage", and ONLINE without ugc and
        // "Video" gives "pressOnlineVideo". Changing these parts splits the statistics from events
        // sent before.
        String mode = readType == MXRConstant.READ_TYPE.OFFLINE ? "Offline" : "Online";
        MobclickAgent.onEvent(context, "press" + mode + (ugc ? "UGC" : "") + kind);
    }

    public void updateReadType(Context context, MXRConstant.READ_TYPE readType, boolean ugc) {
        trackPress(context, readType, ugc, "Audio");
    }

    public void recordImage(Context context, MXRConstant.READ_TYPE readType, boolean ugc) {
        trackPress(context, readType, ugc, "Image");
    }

    public void recordReadAction(Context context, MXRConstant.READ_TYPE readType, boolean ugc) {
        // Sends the same event id as recordImage.
        trackPress(context, readType, ugc, "Image");
    }

    public void recordVideo(Context context, MXRConstant.READ_TYPE readType, boolean ugc) {
        trackPress(context, readType, ugc, "Video");
    }

    public void onReadTypeFinish(Context context, MXRConstant.READ_TYPE readType, boolean ugc) {
        // Sends the same event id as recordVideo.
        trackPress(context, readType, ugc, "Video");
    }

    public void recordWebsite(Context context, MXRConstant.READ_TYPE readType, boolean ugc) {
        trackPress(context, readType, ugc, "Website");
    }

    public void onReadTypeStart(Context context, MXRConstant.READ_TYPE readType) {
        // Model presses never carry the UGC part.
        trackPress(context, readType, false, "Model");
    }

    // ---------------------------------------------------------------- books

    /**
     * Opens a downloaded book in the AR reader and records it as read now.
     */
    public void openBook(Book book, Context context) {
        // A null book or an empty guid does nothing, so no read time is written and no activity
        // starts.
        if (book == null || TextUtils.isEmpty(book.getGUID())) {
            return;
        }
        // Only the read time is written, so the recent-reading shelf lists the book first.
        book.setHasRead(true);
        book.setReadTime(System.currentTimeMillis());
        ContentValues values = new ContentValues();
        values.put("readTime", book.getReadTime());
        // The update is keyed on the guid column. The Book object is changed too, so callers
        // holding it see the new read state.
        DatabaseHelper.getInstance(context).updateRows(DatabaseHelper.TableName.bookTable, values,
                "guid=?", new String[]{book.getGUID()});
        AnalyticsTracker.getInstance(context).trackOpenBook(book.getGUID());

        // The reader is named by class name, so these helpers compile apart from the Unity-based
        // reading classes. Magic-glasses books (type 105, which only download with a gyroscope)
        // open in the panorama viewer, flash cards (type 5) in the card reader.
        Intent intent = new Intent();
        // Chosen by string equality on the book type. A null type falls through to MXRARActivity,
        // because "105".equals(null) and "5".equals(null) are false.
        intent.setClassName(context, "105".equals(book.getBookType())
                ? "com.syviria.dreambook.activity.PanoramaSafetyActivity" : "5".equals(book.getBookType())
                ? "com.syviria.dreambook.activity.FlashCardsActivity" : "com.syviria.dreambook.activity.MXRARActivity");
        intent.putExtra("guid", book.getGUID());
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK; without it, Android throws.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Opens the book only when its folder is on the device.
     */
    public void openBookWithCheck(Book book, Context context) {
        if (book == null || TextUtils.isEmpty(book.getGUID())) {
            return;
        }
        // Only the folder's existence is checked, not its contents. A missing folder shows the
        // toast for 2000 ms and records no read.
        if (!new File(getAppPath(book.getGUID())).isDirectory()) {
            AppUtils2.getInstance().showCustomToast(context,
                    context.getString(com.syviria.dreambook.R.string.resource_path_not_found), 2000);
            return;
        }
        openBook(book, context);
    }

    /**
     * A new DIY book opens at once for adding pages.
     */
    public void handleBookCreated(Book book, Context context) {
        openBookWithCheck(book, context);
    }

    public void openBookDetail(Context context, StoreBook book, int sourceType) {
        if (book == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setClassName(context, "com.syviria.dreambook.activity.BookDetailActivity");
        intent.putExtra("bookGUID", book.getGUID());
        // The source type is passed through unchanged as the "download_source_type" extra.
        intent.putExtra("download_source_type", sourceType);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Reports a share of the book to the server.
     */
    public void recordAndRefresh(Context context, int shareType, String bookGuid) {
        // Only the book guid reaches DataServiceFacade.reportShare.
        DataServiceFacade.getInstance().reportShare(context, bookGuid);
    }

    /**
     * Parses the saved purchase list (a JSON array of PurchaseBook.parseJson objects).
     */
    public List<PurchaseBook> parsePurchaseBooks(String json) {
        com.alibaba.fastjson.JSONArray array = com.alibaba.fastjson.JSON.parseArray(json);
        List<PurchaseBook> books = new ArrayList<PurchaseBook>();
        // A null array gives an empty list.
        if (array == null) {
            return books;
        }
        for (int i = 0; i < array.size(); i++) {
            com.alibaba.fastjson.JSONObject item = array.getJSONObject(i);
            if (item == null) {
                continue;
            }
            try {
                PurchaseBook book = new PurchaseBook();
                // Each fastjson item goes through its JSON text into an org.json object, the type
                // PurchaseBook.parseJson takes. An item that fails to parse is logged and skipped,
                // null items are skipped, and the other books are kept.
                book.parseJson(new JSONObject(item.toJSONString()));
                books.add(book);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return books;
    }

    /**
     * A store book from the server's book JSON (the keys of the book detail reply).
     */
    public StoreBook parseStoreBookDetail(JSONObject json) {
        StoreBook book = new StoreBook();
        if (json == null) {
            return book;
        }
        // The org.json opt getters return "", 0 or the given default for missing keys, so an
        // absent field leaves an empty value rather than an exception.
        book.setGUID(json.optString("bookGUID"));
        book.setBookName(json.optString("bookName"));
        book.setBookDesc(json.optString("bookDESC"));
        book.setBookSize(json.optLong("bookSize"));
        book.setBookType(json.optString("bookType"));
        book.setFileListURL(json.optString("bookFileList"));
        book.setUnlockType(json.optInt("bookUnlockType", 0));
        book.setCreateDate(json.optString("bookCreateTime"));
        book.setCoverImagePath(json.optString("bookCoverURL"));
        // The icon path is the encoded cover url plus the create-time suffix. A create time of
        // "2016-01-02 10:11:12" appends "?20160102101112", so a new create time gives a new url.
        book.setBookIconRealPath(AppUtils2.getInstance().encodeUrl(book.getCoverImagePath())
                + removeSpecialChars(book.getCreateDate()));
        book.setBookPrice(json.optDouble("bookPrice", 0));
        book.setLockedPage(json.optString("bookLockedPage"));
        book.setBookCategory(json.optInt("bookCategory"));
        book.setPublisher(json.optString("bookPublisherName"));
        book.setPressID(json.optString("bookPublisherID"));
        book.setSerialNum(json.optString("bookSeries"));
        book.setBookTagList(json.optString("bookTagList"));
        // Only the value 1 makes the book free by scan; a missing key reads as 0 and gives false.
        book.setFreeByScan(json.optInt("isFreeByScan", 0) == 1);
        return book;
    }

    public StoreBook parseStoreBook(JSONObject json) {
        return parseStoreBookDetail(json);
    }

    /**
     * The cache-busting suffix of a file or cover url: the digits of a create time as a query,
     * e.g. "2016-01-02 10:11:12" gives "?20160102101112"; "" without digits.
     */
    public String removeSpecialChars(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        // Every non-digit is removed, so "2016/1/2" gives "?201612" and "abc" gives "".
        String digits = text.replaceAll("[^0-9]", "");
        return digits.length() == 0 ? "" : "?" + digits;
    }

    /**
     * Drops parenthesised parts of a name, half- or full-width, e.g. "Sea (Vol. 1)" gives "Sea".
     */
    public String trimParentheses(String text) {
        if (text == null) {
            return null;
        }
        // Each group from an opening bracket of either width to the next closing bracket of either
        // width is removed, so "A(1)B（2）" gives "AB". trim acts only on the ends, so "Sea (Vol. 1)
        // Blue" keeps two inner spaces: "Sea  Blue".
        return text.replaceAll("[(\uFF08][^)\uFF09]*[)\uFF09]", "").trim();
    }

    // ---------------------------------------------------------------- AR events

    private List<BaseAction> eventActions(HashMap<String, BaseEvent> events, String key) {
        // Follows event, then instance group, then actions. A null map, an empty key or a null
        // link anywhere gives null, which every caller below treats as having no actions.
        if (events == null || TextUtils.isEmpty(key)) {
            return null;
        }
        BaseEvent event = events.get(key);
        if (event == null) {
            return null;
        }
        Group group = event.getInstanceGroup();
        return group == null ? null : group.getActions();
    }

    private String touchKey(Button3D button) {
        // A Button3DZone is keyed under the zone touch event, and any other button under the plain
        // touch event. The key is the constant's string form, "+" and the button id, for example
        // "DE_EVENT_TOUCH_BUTTON+7".
        MXRConstant.EVENT_TYPE type = button instanceof Button3DZone
                ? MXRConstant.EVENT_TYPE.DE_EVENT_TOUCH_ZONE_BUTTON : MXRConstant.EVENT_TYPE.DE_EVENT_TOUCH_BUTTON;
        return type + "+" + button.getID();
    }

    private String touchKey(String buttonId) {
        // Always uses the plain touch event, so the id-based checks below never see actions keyed
        // under zone buttons.
        return MXRConstant.EVENT_TYPE.DE_EVENT_TOUCH_BUTTON + "+" + buttonId;
    }

    /**
     * The first 3D button an event (e.g. "DE_EVENT_TRACKED+<marker id>") shows.
     */
    public Button3D findButton3DByEvent(HashMap<String, BaseEvent> events, String key) {
        List<BaseAction> actions = eventActions(events, key);
        if (actions != null) {
            // Returns the first Button3D in action order; later ones are ignored.
            for (BaseAction action : actions) {
                if (action instanceof Button3D) {
                    return (Button3D) action;
                }
            }
        }
        return null;
    }

    /**
     * The model or game that touching the button opens.
     */
    public BaseAction findModelAction(HashMap<String, BaseEvent> events, Button3D button) {
        if (button == null) {
            return null;
        }
        List<BaseAction> actions = eventActions(events, touchKey(button));
        if (actions != null) {
            for (BaseAction action : actions) {
                // Whichever Game or BaseModel comes first in action order wins.
                if (action instanceof Game || action instanceof BaseModel) {
                    return action;
                }
            }
        }
        return null;
    }

    /**
     * The audio that touching the button plays.
     */
    public BaseAction findAudioAction(HashMap<String, BaseEvent> events, Button3D button) {
        if (button == null) {
            return null;
        }
        List<BaseAction> actions = eventActions(events, touchKey(button));
        if (actions != null) {
            for (BaseAction action : actions) {
                // Matched by action type rather than by class.
                if (action.getActionType() == MXRConstant.ACTION_TYPE.DE_ACTION_AUDIO) {
                    return action;
                }
            }
        }
        return null;
    }

    public boolean hasTouchActions(HashMap<String, BaseEvent> events, String buttonId) {
        List<BaseAction> actions = eventActions(events, touchKey(buttonId));
        return actions != null && actions.size() > 0;
    }

    public boolean hasSceneEvent(HashMap<String, BaseEvent> events, String buttonId) {
        List<BaseAction> actions = eventActions(events, touchKey(buttonId));
        if (actions != null) {
            for (BaseAction action : actions) {
                if (action.getActionType() == MXRConstant.ACTION_TYPE.DE_ACTION_360_SCENE_IMAGE) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when touching the button does nothing but play one audio.
     */
    public boolean isAudioOnly(HashMap<String, BaseEvent> events, String buttonId) {
        List<BaseAction> actions = eventActions(events, touchKey(buttonId));
        // True only for exactly one action, and that action is audio. No actions, or two or more,
        // gives false.
        return actions != null && actions.size() == 1
                && actions.get(0).getActionType() == MXRConstant.ACTION_TYPE.DE_ACTION_AUDIO;
    }

    /**
     * Runs every action of the event and returns how many ran.
     */
    public int triggerEventResponse(Context context, String key, HashMap<String, BaseEvent> events) {
        List<BaseAction> actions = eventActions(events, key);
        if (actions == null) {
            return 0;
        }
        for (BaseAction action : actions) {
            // The context is set before responseEvent, so each action runs with the caller's
            // context. The count returned is the list size, and 0 when the event has no actions.
            action.setContext(context);
            action.responseEvent();
        }
        return actions.size();
    }

    /**
     * Ends the actions of an event answered earlier.
     */
    public void triggerNoResponse(String key, HashMap<String, BaseEvent> events) {
        // Uses the same key lookup as triggerEventResponse, so passing the same key ends the
        // actions that call started.
        List<BaseAction> actions = eventActions(events, key);
        if (actions != null) {
            for (BaseAction action : actions) {
                action.noResponseEvent();
            }
        }
    }

    /**
     * Page coordinates in [-1, 1] (x across, y down) to pixels in the content view, the inverse of
     * what OffLineReadFragment stores when a button is dragged. The content view already has the
     * book's proportions.
     */
    public Vector2D convertPosition(Size contentSize, Size bookSize, Vector2D position) {
        // Maps -1 to the near edge and 1 to the far edge. In an 800 x 600 content view, (0, 0)
        // gives (400, 300), (-1, -1) gives (0, 0) and (1, 1) gives (800, 600).
        float x = (position.getX() + 1) * contentSize.getWidth() / 2f;
        float y = (position.getY() + 1) * contentSize.getHeight() / 2f;
        return new Vector2D(x, y);
    }

    /**
     * Moves the prepared player to the clip start and starts it (startMode 1). False when the clip
     * lies outside the audio, which the caller then stops.
     */
    public boolean seekMediaPlayer(Context context, float startTime, float endTime, float duration,
                                   MediaPlayer player, int startMode) {
        // Rejects a null player, a negative start, a start at or past a known duration (a duration
        // of 0 or less skips this check), and an end that is not -1 and not after the start. For
        // example, start 5000 with end 3000 gives false.
        if (player == null || startTime < 0 || (duration > 0 && startTime >= duration)
                || (endTime != -1 && endTime <= startTime)) {
            return false;
        }
        try {
            if (startTime > 0) {
                // seekTo takes milliseconds, so the times are milliseconds, and the cast drops any
                // fraction. A start of 0 leaves the player where it is.
                player.seekTo((int) startTime);
            }
            // Any startMode other than 1 only seeks, and the player stays paused.
            if (startMode == 1) {
                player.start();
            }
            return true;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return false;
        }
    }

    // ---------------------------------------------------------------- bitmaps

    public Bitmap loadBitmapFromFile(String path) {
        // A missing path or file gives null before any decoding. A picture too large for memory
        // gives null through the caught OutOfMemoryError instead of ending the app.
        if (TextUtils.isEmpty(path) || !new File(path).isFile()) {
            return null;
        }
        try {
            return BitmapFactory.decodeFile(path);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        }
    }

    public Bitmap loadBitmap(String path) {
        return loadBitmapFromFile(path);
    }

    public Bitmap getBitmap(String path) {
        return loadBitmapFromFile(path);
    }

    public Bitmap decodeBitmap(String path) {
        return loadBitmapFromFile(path);
    }

    /**
     * Decoded at the largest power-of-two reduction that keeps it at least width x height.
     */
    public Bitmap decodeSampledBitmap(String path, int width, int height) {
        if (TextUtils.isEmpty(path) || !new File(path).isFile()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the picture's size and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        if (width > 0 && height > 0) {
            // Doubles the sample while the next halving still covers both sides. For a 4000 x 3000
            // picture and 1024 x 1024, sample 2 gives 2000 x 1500 and still fits, but sample 4
            // would give a width of 1000, below 1024, so the loop stops at 2. A width or height of
            // 0 or less decodes at full size.
            while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
                sample *= 2;
            }
        }
        // Fresh options so inJustDecodeBounds is false again and the pixels are really decoded.
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        try {
            return BitmapFactory.decodeFile(path, options);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        }
    }

    // Thumbnails of pages and photos.
    public Bitmap loadSmallBitmap(String path) {
        return decodeSampledBitmap(path, 200, 200);
    }

    // Gallery pictures used as covers.
    public Bitmap decodeScaledBitmap(String path) {
        return decodeSampledBitmap(path, 1024, 1024);
    }

    public Bitmap rotateBitmap(Bitmap bitmap, int degree) {
        // A multiple of 360, including 0 and -360, returns the same bitmap object. Otherwise a new
        // bitmap comes back and the input is left to the caller.
        if (bitmap == null || degree % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * The rotation the picture's EXIF orientation asks for, in degrees.
     */
    public int getImageRotation(String path) {
        try {
            // An unreadable file throws IOException and counts as 0. Flipped and transposed
            // orientations fall to the default case and also give 0.
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    public Size getImageSize(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // A failed bounds decode leaves a size of 0 or less, which gives null.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        return new Size(options.outWidth, options.outHeight);
    }

    /**
     * Rotates the picture, cuts its centre to the width:height proportion and scales it to
     * width x height.
     */
    public Bitmap rotateAndCrop(int width, int height, Bitmap bitmap, int degree) {
        if (bitmap == null || width <= 0 || height <= 0) {
            return null;
        }
        Bitmap rotated = rotateBitmap(bitmap, degree);
        int w = rotated.getWidth();
        int h = rotated.getHeight();
        int cropW = w;
        // Starts from the full width and the height the proportion needs. 1000 x 800 for 300 x 200
        // gives a crop of 1000 x 666 at (0, 67). When that height is too tall, as for 1000 x 400,
        // the height is kept and the width shrinks to 400 * 300 / 200 = 600, at (200, 0). The long
        // cast keeps large sides times the target from overflowing int.
        int cropH = (int) ((long) w * height / width);
        if (cropH > h) {
            cropH = h;
            cropW = (int) ((long) h * width / height);
        }
        Bitmap cropped = Bitmap.createBitmap(rotated, (w - cropW) / 2, (h - cropH) / 2, cropW, cropH);
        return Bitmap.createScaledBitmap(cropped, width, height, true);
    }

    public Bitmap createCoverBitmap(int width, int height, Bitmap bitmap, int degree) {
        return rotateAndCrop(width, height, bitmap, degree);
    }

    public Bitmap roundCorners(Bitmap bitmap, int radius) {
        if (bitmap == null) {
            return null;
        }
        return AppUtils2.getInstance().roundBitmap(bitmap, radius);
    }

    public boolean saveBitmap(String path, Bitmap bitmap) {
        return saveBitmap(path, bitmap, 100);
    }

    /**
     * Writes PNG for a ".png" path and JPEG otherwise, creating the folders.
     */
    public boolean saveBitmap(String path, Bitmap bitmap, int quality) {
        if (bitmap == null || TextUtils.isEmpty(path)) {
            return false;
        }
        FileUtils.preparePath(path);
        // The extension is matched without regard to case, so "a.PNG" is saved as PNG. PNG is
        // lossless and ignores quality.
        Bitmap.CompressFormat format = path.toLowerCase().endsWith(".png")
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        OutputStream out = null;
        try {
            out = new FileOutputStream(path);
            return bitmap.compress(format, quality, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // The stream is closed on every exit. A failing close is only logged and does not
            // change the returned result.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public boolean saveBitmapWithQuality(String path, Bitmap bitmap, int quality) {
        return saveBitmap(path, bitmap, quality);
    }

    /**
     * A picture counts as high definition when its shorter side has at least 720 pixels; others
     * are cut to the page at once.
     */
    public boolean isHighDefinition(Context context, Uri uri) {
        Size size = getImageSize(getFilePath(context, uri));
        // A path that cannot be resolved, or a file that is not an image, gives false. 1280 x 720
        // is high definition; 1000 x 700 is not.
        return size != null && Math.min(size.getWidth(), size.getHeight()) >= 720;
    }

    public boolean checkImageUri(Context context, Uri uri) {
        return isHighDefinition(context, uri);
    }

    public boolean handleImageUri(Context context, Uri uri) {
        return isHighDefinition(context, uri);
    }

    /**
     * Copies a recorded video into the gallery's camera folder and has it scanned.
     */
    public void saveVideoToAlbum(Context context, String path) {
        File source = new File(path);
        if (!source.isFile()) {
            return;
        }
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        // The copy keeps the source file's name in the camera folder.
        String target = new File(dir, source.getName()).getPath();
        try {
            FileUtils.copyFile(path, target);
            // Scanning runs only after a successful copy, so the gallery sees the new file; a
            // failed copy is logged and nothing is scanned.
            MediaScannerConnection.scanFile(context, new String[]{target}, null, null);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean copyFile(String sourcePath, String targetPath) {
        try {
            FileUtils.copyFile(sourcePath, targetPath);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public void deleteSharedPicture() {
        // Deletes the file at MXRConstant.SHARED_PICTURE; releaseSharedPicture does the same.
        FileUtils.deleteFile(MXRConstant.SHARED_PICTURE);
    }

    public void releaseSharedPicture() {
        deleteSharedPicture();
    }

    // ---------------------------------------------------------------- views and device

    /**
     * Starts the frame animation in the view's background or image.
     */
    public void startAnimation(View view) {
        AnimationDrawable animation = frameAnimation(view);
        if (animation != null) {
            animation.start();
        }
    }

    public void startLoadingAnimation(View view) {
        startAnimation(view);
    }

    public void stopAnimation(View view) {
        AnimationDrawable animation = frameAnimation(view);
        if (animation != null) {
            animation.stop();
        }
    }

    private AnimationDrawable frameAnimation(View view) {
        if (view == null) {
            return null;
        }
        Drawable drawable = view.getBackground();
        // The background is tried first. An ImageView's image is used only when the background is
        // not a frame animation, and anything else gives null, so start and stop do nothing.
        if (!(drawable instanceof AnimationDrawable) && view instanceof ImageView) {
            drawable = ((ImageView) view).getDrawable();
        }
        return drawable instanceof AnimationDrawable ? (AnimationDrawable) drawable : null;
    }

    public int getStatusBarHeight(Context context) {
        return AppUtils2.getInstance().getStatusBarHeight(context);
    }

    public void showCustomToast(Context context, String contents, int duration) {
        AppUtils2.getInstance().showCustomToast(context, contents, duration);
    }

    public boolean isArmCpu() {
        // Any supported ABI starting with "arm" counts, for example "arm64-v8a" or "armeabi-v7a".
        // Build.SUPPORTED_ABIS exists from API level 21.
        for (String abi : Build.SUPPORTED_ABIS) {
            if (abi.startsWith("arm")) {
                return true;
            }
        }
        return false;
    }

    public boolean isIntelOrAsus() {
        // && binds before ||, so this is true for a primary x86 ABI, or for any device whose
        // manufacturer is "asus" whatever its ABI.
        return Build.SUPPORTED_ABIS.length > 0 && Build.SUPPORTED_ABIS[0].startsWith("x86")
                || "asus".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * Whether the app may use enough memory for AR reading without the memory notice.
     */
    public boolean hasEnoughMemory() {
        // Compares the heap limit, not the free memory, with 128 MiB (134217728 bytes).
        return Runtime.getRuntime().maxMemory() >= 128L * 1024 * 1024;
    }
}
