/*
 * Builds the JSON strings passed to React as initial properties or data: the API host map, the
 * logged-in user's profile, an encrypted request header, exam result data and the list of
 * downloaded books that can be cleared. Every method is static and keeps no state; each call reads
 * fresh from the database helper, device store, application instance or shelf query. The host and
 * user output are built with fastjson maps. The header and clear-books output are assembled with
 * org.json.
 */
package com.syviria.react;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.syviria.dreambook.MainApplication;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.ClearBooksReactData;
import com.syviria.dreambook.model.ExamReactData;
import com.syviria.dreambook.model.ExamTest;
import com.syviria.dreambook.model.PassThrough;
import com.syviria.dreambook.model.User;
import com.syviria.dreambook.util.ResponseDecoder;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.account.ShelfBookQuery;
import com.syviria.dreambook.util.account.UserDeviceStore;
import com.mxrcorp.dzyj.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.base64.Base64;

/**
 * react initialProperties builder
 */
public class ReactParamsBuilder {

    /**
     * Maps api_host and html_host to the URLS constants and serializes them; key order is whatever
     * HashMap gives.
     */
    public static String getApiHostConfig() {
        HashMap<String, Object> hosts = new HashMap<>();
        hosts.put("api_host", URLS.BASIC_URL);
        hosts.put("html_host", URLS.ACTIVATION_URL);
        return JSON.toJSONString(hosts);
    }

    public static String getUserParamsJson(Context context) {
        // When nobody is logged in, the result is an empty string rather than a JSON object;
        // otherwise it is one flat object of profile fields.
        User loginUser = DatabaseHelper.getInstance(context).getLoginUser();
        String result = "";
        if (loginUser != null) {
            HashMap<String, Object> user = new HashMap<>();
            // isGuestLogin is true for every isRealLogin value except 1, and userDiamonad is
            // always the string 0.
            user.put("isGuestLogin", loginUser.getIsRealLogin() != 1);
            user.put("userAge", loginUser.getAge());
            user.put("userClassID", loginUser.getClassID());
            user.put("userDiamonad", "0");
            user.put("userID", loginUser.getUserID());
            user.put("userImage", loginUser.getImagePath());
            user.put("userHasBandlePhoneOrEmail", loginUser.getIsBindPhone());

            String name = loginUser.getName();
            String fullName = loginUser.getFullName();
            String account = loginUser.getAccount();
            // The nickname falls back from name to full name to the account text before its last
            // @, and the literal text null counts as empty. For example, account a@b@c yields a@b.
            // An account without @ yields an empty nickname, and a null account leaves the key
            // out.
            if (!TextUtils.isEmpty(name) && !"null".equals(name)) {
                user.put("userNickName", name);
            } else if (!TextUtils.isEmpty(fullName) && !"null".equals(fullName)) {
                user.put("userNickName", fullName);
            } else {
                if (account != null) {
                    int atIndex = account.lastIndexOf("@");
                    if (atIndex != -1) {
                        user.put("userNickName", account.substring(0, atIndex));
                    } else {
                        user.put("userNickName", "");
                    }
                }
            }

            // isEmpty runs first, so isDigitsOnly never receives null. A non-empty all-digit
            // account becomes userPhone; anything else falls back to the bound phone.
            if (TextUtils.isEmpty(account) || !TextUtils.isDigitsOnly(account) || "null".equals(account)) {
                user.put("userPhone", loginUser.getBindPhone());
            } else {
                user.put("userPhone", account);
            }

            user.put("userSex", loginUser.getGender());
            // Any nonzero account source becomes 1 here, while userThirdLoginDetail keeps the raw
            // value.
            user.put("userThirdLogin", loginUser.getAccountSource() != 0 ? 1 : 0);
            user.put("userThirdLoginDetail", loginUser.getAccountSource());
            user.put("userTotalCount", loginUser.getMxrCoin());
            user.put("userType", loginUser.getAccountType());
            result = JSON.toJSONString(user);
        }
        return result;
    }

    /**
     * Writes fields from the test and the pass-through into the caller's data object, changing it
     * in place, and returns its JSON. test.getRecommendBook() must be non-null because its GUID is
     * read directly.
     */
    public static String fillExamReactData(ExamTest test, PassThrough passThrough, ExamReactData data) {
        data.setQaId(test.getQaId());
        data.setAccuracy(test.getAccuracy());
        data.setBookGuid(test.getRecommendBook().getBookGuid());
        data.setCurrentRankingSort(passThrough.getCurrentRankingSort());
        data.setSurpassPersons(passThrough.getSurpassPersons());
        data.setRankingList(passThrough.getQaRankings());
        data.setQuestionArray(passThrough.getQuestionArray());
        data.setBookVo(test.getRecommendBook());
        data.setName(test.getQaName());
        return JSON.toJSONString(data);
    }

    /**
     * Returns {"mxr-key": …}, where the key is the client JSON encrypted by
     * ResponseDecoder.encrypt and then Base64-encoded. region, appVersion and osType are fixed
     * values.
     */
    public static String getRequestHeaderJson() {
        String mxrKey = "";
        int userId = DatabaseHelper.getInstance(MainApplication.getInstance()).getLoginUserId();
        String deviceId = UserDeviceStore.getInstance().getDeviceId(MainApplication.getInstance(), String.valueOf(userId));
        String deviceUnique = ((MainApplication) MainApplication.getInstance()).getChannelId();
        JSONObject clientHeaderJson = new JSONObject();

        try {
            clientHeaderJson.put("userId", userId);
            clientHeaderJson.put("deviceId", deviceId);
            clientHeaderJson.put("region", 0);
            clientHeaderJson.put("appVersion", "1.3");
            clientHeaderJson.put("osType", 2);
            clientHeaderJson.put("deviceUnique", deviceUnique);
            clientHeaderJson.put("appId", MXRConstant.MXR_APPID);
            mxrKey = Base64.encode(ResponseDecoder.encrypt(clientHeaderJson.toString(), true));
            // Carriage returns and newlines are stripped so the encoded key is one unbroken
            // string.
            mxrKey = mxrKey.replace("\r", "").replace("\n", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Also reached after a JSONException, in which case mxr-key holds the empty string.
        HashMap<String, Object> headerJson = new HashMap<>();
        headerJson.put("mxr-key", mxrKey);
        return JSON.toJSONString(headerJson);
    }

    public static String getClearBooksJson(Context context) {
        // Only shelf books of type 1 are considered, and of those only books whose download
        // percent is at least 100.
        ArrayList<Book> books = ShelfBookQuery.getInstance().getBooksByType(context, 1);
        ArrayList<ClearBooksReactData> booksData = new ArrayList<>();
        for (Book book : books) {
            if (book.getDownloadPercent() >= 100) {
                ClearBooksReactData data = new ClearBooksReactData();
                data.setBookCategory(book.getBookCategory());
                data.setBookCoverUrl(book.getBookIconRealPath());
                data.setBookName(book.getBookName());
                // The size is divided by 1024² before formatting with clear_books_size; for
                // example, 3,145,728 gives 3.0.
                data.setBookSize(context.getString(R.string.clear_books_size, (float) book.getBookSize() / Math.pow(1024, 2)));
                data.setBookGUID(book.getGUID());
                booksData.add(data);
            }
        }
        JSONObject clearBooksJson = new JSONObject();
        try {
            // The list is serialized with fastjson and reparsed into an org.json array so it nests
            // under booksData. If parsing fails, the result is {} with no booksData key.
            clearBooksJson.put("booksData", new JSONArray(JSON.toJSONString(booksData)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return clearBooksJson.toString();
    }

}
