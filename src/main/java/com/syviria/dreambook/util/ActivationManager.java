package com.syviria.dreambook.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.syviria.dreambook.activity.LoginNewActivity;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.LoadObject;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.account.UserDeviceStore;
import com.syviria.dreambook.util.network.DataServiceFacade;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Activation codes, customization ("cid") codes, DIY-book codes and channels that the user scans
 * or types, checked and redeemed by the activation service (URLS.ACTIVATE); the server decides
 * every outcome. Answers reach the listeners that the context implements, on the main thread;
 * after setContext(null) they are dropped.
 */
public class ActivationManager {

    // HResult of the activation service
    public static final int RESULT_OK = 0;
    public static final int RESULT_CODE_INVALID = 1;
    public static final int RESULT_CODE_USED = 2;
    public static final int RESULT_CODE_EXPIRED = 3;
    public static final int RESULT_CODE_OVER_LIMIT = 4;

    // The scan screen answers this request code with bindChannel once the user has logged in.
    private static final int REQUEST_LOGIN = 2;

    public interface ActivationListener {
        /** The code has already been used. */
        void bindViews();

        /** The code has expired. */
        void initCamera();

        /** The code is not valid. */
        void initHandlers();

        /** The code checked before is now activated. */
        void releaseCamera();

        void openCamera();

        /** The code's books; book is the one asked for, when the answer holds it. */
        void onBooksLoaded(Book book, List<Book> books);

        /** The code has unlocked as many books as it may; these are the books it unlocked. */
        void onUnlockBooks(List<Book> books);
    }

    public interface RequestListener {
        /** Called with (false, true) when the service gave no usable answer. */
        void onRequestFinished(boolean successful, boolean busy);

        /** How often the code has been used (0: it still has to be activated) and may be used. */
        void onUsageUpdated(int usageNow, int usageMax);
    }

    public interface CoinListener {
        void onCoinNumLoaded(int num);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Context context;
    // The code last checked; activating it then reports releaseCamera instead of its books.
    private String checkedCode;
    private String channelId;

    public ActivationManager(Context context) {
        setContext(context);
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void checkActivationStatus(final String bookGuid, final String code) {
        checkedCode = code;
        request("CheckActivationCode", new String[]{bookGuid, code}, new Answer() {
            @Override
            public void onAnswer(JSONObject data) {
                deliverBooks(data, bookGuid, 0);
            }
        });
    }

    public void activateBook(final String bookGuid, final String code, String school, String teacher) {
        request("ActivateBook", new String[]{bookGuid, code, school, teacher}, new Answer() {
            @Override
            public void onAnswer(JSONObject data) {
                if (code != null && code.equals(checkedCode)) {
                    if (context instanceof ActivationListener) {
                        ((ActivationListener) context).releaseCamera();
                    }
                } else {
                    deliverBooks(data, bookGuid, 1);
                }
            }
        });
    }

    /**
     * A "cid" code names either books or a channel; a channel is bound to the logged-in user, and
     * the scan screen calls bindChannel after a login that this starts.
     */
    public void loadCustomization(final String id, boolean isExternalUnlock) {
        checkedCode = null;
        request("LoadCustomization", new String[]{id, isExternalUnlock ? "1" : "0"}, new Answer() {
            @Override
            public void onAnswer(JSONObject data) {
                if (!data.optBoolean("channel")) {
                    deliverBooks(data, null, 1);
                    return;
                }
                channelId = id;
                if (AppUtils2.getInstance().isLoggedIn(context)) {
                    bindChannel();
                } else if (context instanceof Activity) {
                    Intent intent = new Intent(context, LoginNewActivity.class);
                    intent.putExtra("type", 1);
                    ((Activity) context).startActivityForResult(intent, REQUEST_LOGIN);
                }
            }
        });
    }

    public void loadDiyBookByQr(final String bookGuid) {
        checkedCode = null;
        request("LoadDiyBook", new String[]{bookGuid}, new Answer() {
            @Override
            public void onAnswer(JSONObject data) {
                deliverBooks(data, bookGuid, 1);
            }
        });
    }

    public void bindChannel() {
        if (TextUtils.isEmpty(channelId)) {
            return;
        }
        request("BindChannel", new String[]{channelId}, new Answer() {
            @Override
            public void onAnswer(JSONObject data) {
                if (context instanceof CoinListener) {
                    ((CoinListener) context).onCoinNumLoaded(data.optInt("coinNum"));
                }
            }
        });
    }

    private interface Answer {
        void onAnswer(JSONObject data);
    }

    /**
     * Calls the service on a new thread with the user and device ahead of params, and hands the
     * first ResultData entry of an HResult 0 answer to the main thread.
     */
    private void request(final String method, final String[] params, final Answer answer) {
        if (context == null) {
            return;
        }
        String userId = String.valueOf(DatabaseHelper.getInstance(context).getLoginUserId());
        final String[] args = new String[params.length + 2];
        args[0] = userId;
        args[1] = UserDeviceStore.getInstance().getDeviceId(context, userId);
        for (int i = 0; i < params.length; i++) {
            args[i + 2] = params[i] == null ? "" : params[i];
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result = DataServiceFacade.getInstance().fetchStringForParams(method, args);
                int code = -1;
                JSONObject data = new JSONObject();
                try {
                    JSONObject json = new JSONObject(result);
                    code = json.optInt("HResult", -1);
                    JSONArray resultData = json.optJSONArray("ResultData");
                    if (resultData != null && resultData.length() > 0) {
                        data = resultData.getJSONObject(0);
                    }
                } catch (Exception e) {
                    // no answer: code stays -1
                }
                final int resultCode = code;
                final JSONObject resultData = data;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (context != null) {
                            dispatch(resultCode, resultData, answer);
                        }
                    }
                });
            }
        }).start();
    }

    private void dispatch(int code, JSONObject data, Answer answer) {
        ActivationListener listener = context instanceof ActivationListener ? (ActivationListener) context : null;
        switch (code) {
            case RESULT_OK:
                answer.onAnswer(data);
                return;
            case RESULT_CODE_INVALID:
                if (listener != null) {
                    listener.initHandlers();
                }
                return;
            case RESULT_CODE_USED:
                if (listener != null) {
                    listener.bindViews();
                }
                return;
            case RESULT_CODE_EXPIRED:
                if (listener != null) {
                    listener.initCamera();
                }
                return;
            case RESULT_CODE_OVER_LIMIT:
                if (listener != null) {
                    listener.onUnlockBooks(parseBooks(data.optJSONArray("books")));
                }
                return;
            default:
                if (context instanceof RequestListener) {
                    ((RequestListener) context).onRequestFinished(false, true);
                }
        }
    }

    /**
     * usage stands for a missing usedCount: a checked code without one still has to be activated;
     * answers of the other calls (activations, DIY books, customizations) leave nothing to activate.
     */
    private void deliverBooks(JSONObject data, String bookGuid, int usage) {
        if (context instanceof RequestListener) {
            ((RequestListener) context).onUsageUpdated(data.optInt("usedCount", usage), data.optInt("maxCount", 0));
        }
        List<Book> books = parseBooks(data.optJSONArray("books"));
        Book book = null;
        for (Book each : books) {
            if (each.getGUID().equals(bookGuid)) {
                book = each;
            }
        }
        if (context instanceof ActivationListener) {
            ((ActivationListener) context).onBooksLoaded(book, books);
        }
    }

    /**
     * The book keys of the service's other book lists (BookWebClient.scanBookByTag).
     */
    private List<Book> parseBooks(JSONArray array) {
        List<Book> books = new ArrayList<Book>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null) {
                continue;
            }
            Book book = new LoadObject();
            book.setGUID(item.optString("BookGUID"));
            book.setBookName(item.optString("BookName"));
            book.setISBN(item.optString("BarCode"));
            book.setCoverImagePath(item.optString("bookIconURL"));
            book.setBookSize(item.optLong("TotalSize", 0));
            book.setBookType(item.optString("BookType", "0"));
            book.setFileListURL(item.optString("bookFileList"));
            // A book free by scan unlocks as type 0.
            book.setFreeByScan(item.optInt("isFreeByScan", 0) == 1);
            book.setUnlockType(book.isFreeByScan() ? 0 : item.optInt("unlockType", 0));
            book.setSerialLock(false);
            books.add(book);
        }
        return books;
    }
}
