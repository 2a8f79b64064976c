/*
 * Wraps several web-service calls made through the AppUtils singleton: login, password reset,
 * barcode lookup, event data collection, and generic method calls against the old and activation
 * endpoints. Each method encodes its arguments and names both the service method and the expected
 * result element. It then decodes the reply with ResponseDecoder and, where a model is wanted,
 * parses the JSON into User or Book objects. An empty reply generally yields null, false, or the
 * empty result itself.
 */
package com.syviria.dreambook.util.network;

import android.text.TextUtils;

import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.LoadObject;
import com.syviria.dreambook.model.User;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.ResponseDecoder;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpPost;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookWebClient {
    private HttpPost httpPost = null;

    /**
     * Non-digit text gives 0, as in "-3" or "1a". Digit strings too large for an int, such as
     * "99999999999", also give 0 through the caught NumberFormatException. "12" gives 12.
     */
    private int parseIntOrZero(String value) {
        int intValue;
        if (TextUtils.isDigitsOnly(value)) {
            try {
                intValue = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                return 0;
            }
        } else {
            intValue = 0;
        }
        return intValue;
    }

    /**
     * Returns null when there is no reply or the decoded text is not a JSON object. Once the
     * object parses, a User is always returned. If HResult is present but ResultMessage is
     * missing, the back code is set and the message is left unset.
     */
    public User forgotPassword(String[] forgotPassword) {
        String result = AppUtils.getInstance().requestService(URLS.OLD_URL, "ForgotPassword", AppUtils.getInstance().encodeQuotedParams(forgotPassword), "ForgotPasswordResult");
        if (!TextUtils.isEmpty(result)) {
            try {
                JSONObject jsonObject = new JSONObject(ResponseDecoder.decode(result));
                User designatedUser = new User();
                try {
                    designatedUser.setUserBackCode(jsonObject.getInt("HResult"));
                    designatedUser.setErrorMsg(jsonObject.getString("ResultMessage"));
                    return designatedUser;
                } catch (JSONException e) {
                    return designatedUser;
                }
            } catch (JSONException e2) {
                return null;
            }
        }
        return null;
    }

    /**
     * The reply element is the method name plus "Result", so "GetX" expects "GetXResult". The
     * request uses version 1. An empty or null reply is returned undecoded.
     */
    public String callOldService(String methodName, String[] params) {
        String result = AppUtils.getInstance().requestServiceWithVersion(URLS.OLD_URL, methodName, AppUtils.getInstance().encodeQuotedParams(params), methodName + "Result", 1);
        if (TextUtils.isEmpty(result)) {
            return result;
        }
        return ResponseDecoder.decode(result);
    }

    /**
     * The service receives three arguments in order: the barcode, an empty string and "android".
     * Any exception, including one from a single bad entry, discards the whole list and returns
     * null.
     */
    public List<Book> scanBookByTag(String barCode) {
        String scanBookResult = AppUtils.getInstance().requestService(URLS.GET_CATEGORIES_BY_TAG, "BookScanning", AppUtils.getInstance().encodeQuotedParams(new String[]{barCode, "", "android"}), "BookScanningResult");
        if (!TextUtils.isEmpty(scanBookResult)) {
            try {
                JSONObject jsonObject = new JSONObject(ResponseDecoder.decode(scanBookResult));
                if (jsonObject != null) {
                    // ResultData is read as text and then parsed as an array. Empty text returns
                    // null instead of an empty list.
                    String resultList = jsonObject.getString("ResultData");
                    if (!TextUtils.isEmpty(resultList)) {
                        List<Book> books = new ArrayList();
                        JSONArray jsonArray = new JSONArray(resultList);
                        if (jsonArray != null) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObjectResult = jsonArray.getJSONObject(i);
                                if (jsonObjectResult != null) {
                                    // Each entry is built as a LoadObject and stored as a Book.
                                    Book book = new LoadObject();
                                    // BookGUID, BarCode, bookIconURL and BookName are required
                                    // through getString. If any one is missing, the whole result
                                    // becomes null. The remaining fields fall back to defaults.
                                    book.setGUID(jsonObjectResult.getString("BookGUID"));
                                    book.setISBN(jsonObjectResult.getString("BarCode"));
                                    book.setCoverImagePath(jsonObjectResult.getString("bookIconURL"));
                                    book.setBookName(jsonObjectResult.getString("BookName"));
                                    book.setBookSize(jsonObjectResult.optLong("TotalSize", 0));
                                    book.setPressID(jsonObjectResult.optString("PressID", ""));
                                    book.setPressName(jsonObjectResult.optString("PressName", ""));
                                    book.setBookType(jsonObjectResult.optString("BookType", "0"));
                                    book.setCreateDate(jsonObjectResult.optString("CreateDate", ""));
                                    book.setFileListURL(jsonObjectResult.optString("bookFileList"));
                                    book.setSerialNum(jsonObjectResult.optString("BookSeries", ""));
                                    book.setBookTagList(jsonObjectResult.optString("bookTagList", ""));
                                    book.setBookListID(jsonObjectResult.optString("bookListID", ""));
                                    // A free-by-scan entry forces unlock type 0. Otherwise
                                    // unlockType is parsed, and non-numeric text throws, which
                                    // makes the method return null.
                                    if (jsonObjectResult.optInt("isFreeByScan", 0) == 1) {
                                        book.setUnlockType(0);
                                        book.setFreeByScan(true);
                                    } else {
                                        book.setUnlockType(Integer.parseInt(jsonObjectResult.optString("unlockType", String.valueOf(0))));
                                    }
                                    book.setSerialLock(false);
                                    book.setLockedPage(jsonObjectResult.optString("bookLockedPage", ""));
                                    String price = jsonObjectResult.optString("bookPrice");
                                    if (!TextUtils.isEmpty(price)) {
                                        // An unparsable price is ignored and the price stays
                                        // unset, without dropping the book.
                                        try {
                                            book.setBookPrice(Float.parseFloat(price));
                                        } catch (NumberFormatException e) {
                                        }
                                    }
                                    books.add(book);
                                }
                            }
                        }
                        return books;
                    }
                }
            } catch (Exception e2) {
            }
        }
        return null;
    }

    public boolean collectData(String event, String firstParam, String status, String remarks) {
        // The request is skipped only when all four arguments are exactly the two-character text
        // of a pair of double quotes. Unlike the other calls, the parameters go through
        // encodeParams rather than encodeQuotedParams.
        if (("\"\"".equals(event) && "\"\"".equals(firstParam) && "\"\"".equals(status)) && "\"\"".equals(remarks)) {
            return false;
        }
        boolean success = false;
        String result = AppUtils.getInstance().requestService(URLS.OLD_URL, "DataCollection", AppUtils.getInstance().encodeParams(new String[]{event, firstParam, status, remarks}), "DataCollectionResult");
        if (TextUtils.isEmpty(result)) {
            return false;
        }
        try {
            String resultJsonStr = ResponseDecoder.decode(result);
            // Same rule as the email request: only an all-zero digit code such as "0" returns
            // true, and "-1" fails the digit check.
            String errorCode = new JSONObject(resultJsonStr).optString("HResult", "1");
            if (!TextUtils.isDigitsOnly(errorCode)) {
                return false;
            }
            if (Integer.parseInt(errorCode) <= 0) {
                success = true;
            }
            return success;
        } catch (JSONException e) {
            return false;
        } catch (NumberFormatException e2) {
            return false;
        }
    }

    /**
     * Returns null when there is no reply or it is not JSON. Once parsed, the User is returned
     * even if a later field throws, filled up to that field. For example, a missing ResultData
     * yields a User holding only the back code and message.
     */
    public User login(String[] loginInfo) {
        User user = null;
        String result = AppUtils.getInstance().requestService(URLS.OLD_URL, "UserLogin", AppUtils.getInstance().encodeQuotedParams(loginInfo), "UserLoginResult");
        if (TextUtils.isEmpty(result)) {
            return user;
        }
        try {
            JSONObject jsonObject = new JSONObject(ResponseDecoder.decode(result));
            user = new User();
            user.setUserBackCode(jsonObject.getInt("HResult"));
            user.setErrorMsg(jsonObject.getString("ResultMessage"));
            JSONArray jsonArray = jsonObject.getJSONArray("ResultData");
            // Only the first ResultData element is read. An empty array throws here and returns
            // the partly filled user.
            user.setUserID(jsonArray.getJSONObject(0).getInt("userID"));
            user.setAccountType(jsonArray.getJSONObject(0).getInt("userType"));
            user.setName(jsonArray.getJSONObject(0).getString("userNickName"));
            user.setImagePath(jsonArray.getJSONObject(0).getString("userIcon"));
            user.setGender(parseIntOrZero(jsonArray.getJSONObject(0).getString("userSex")));
            user.setProvinceID(jsonArray.getJSONObject(0).getString("userProvince"));
            user.setCityID(jsonArray.getJSONObject(0).getString("userCity"));
            user.setAreaID(jsonArray.getJSONObject(0).getString("userArea"));
            user.setSchoolID(jsonArray.getJSONObject(0).getString("userSchool"));
            user.setClassID(jsonArray.getJSONObject(0).getString("userClass"));
            user.setFullName(jsonArray.getJSONObject(0).getString("userFullName"));
            user.setAge(jsonArray.getJSONObject(0).getString("userAgeRange"));
            return user;
        } catch (JSONException e) {
            e.printStackTrace();
            return user;
        }
    }

    /**
     * Follows the same flow as callOldService: version 1, method name plus "Result", and the empty
     * reply returned as is.
     */
    public String callOldServiceRaw(String methodName, String[] params) {
        String result = AppUtils.getInstance().requestServiceWithVersion(URLS.OLD_URL, methodName, AppUtils.getInstance().encodeQuotedParams(params), methodName + "Result", 1);
        if (TextUtils.isEmpty(result)) {
            return result;
        }
        return ResponseDecoder.decode(result);
    }

    public String callOldServiceText(String methodName, String[] params) {
        String result = AppUtils.getInstance().requestServiceWithVersion(URLS.OLD_URL, methodName, AppUtils.getInstance().encodeQuotedParams(params), methodName + "Result", 1);
        if (TextUtils.isEmpty(result)) {
            return result;
        }
        return ResponseDecoder.decode(result);
    }

    /**
     * Targets the activation endpoint with version 2. Otherwise it behaves like callOldService.
     */
    public String callActivateService(String methodName, String[] params) {
        String result = AppUtils.getInstance().requestServiceWithVersion(URLS.ACTIVATE, methodName, AppUtils.getInstance().encodeQuotedParams(params), new StringBuilder(String.valueOf(methodName)).append("Result").toString(), 2);
        if (TextUtils.isEmpty(result)) {
            return result;
        }
        return ResponseDecoder.decode(result);
    }
}
