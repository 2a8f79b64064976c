/*
 * Native module exposed to JavaScript as MXRNInterface, whose bridge methods find the hosting
 * activity and delegate to it. The host is looked up on first use and cached, and later calls keep
 * using that activity. Profile methods also require the current activity to be a UserInfoActivity,
 * and the two base64 helpers work without any activity.
 */
package com.syviria.react;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.syviria.dreambook.util.ResponseDecoder;

public class MXRNInterface extends ReactContextBaseJavaModule {

    /**
     * Cached host; it is assigned once and never cleared, so it keeps pointing at the first
     * activity found.
     */
    private BaseReactActivity mActitity = null;

    public MXRNInterface(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "MXRNInterface";
    }

    /**
     * If the field is already set, it is reused without looking at the current activity. Otherwise
     * a BaseReactActivity or UserInfoActivity is stored, and anything else leaves the field null,
     * so the caller does nothing.
     */
    private void setCurrentActitity() {
        if (mActitity == null) {
            if (getCurrentActivity() instanceof BaseReactActivity) {
                mActitity = (BaseReactActivity) getCurrentActivity();
            }else if (getCurrentActivity() instanceof UserInfoActivity) {
                mActitity = (UserInfoActivity) getCurrentActivity();
            }else {
                return;
            }
        }
    }

    /**
     * 分享测试结果
     */
    @ReactMethod
    public void missionCompleteInviteFriends(ReadableMap params) {
        // Leads to a share without a screenshot once the book detail request returns.
        setCurrentActitity();
        if (mActitity != null) {
            mActitity.shareExamAccuracy(params);
        }
    }

    /**
     * 解析失败分享界面，分享按钮
     */
    @ReactMethod
    public void analysisShareBtnClicked(String shotImgPath, String bookGuid, String qaId) {
        // A null shotImgPath makes the share use preset images instead of building a poster.
        setCurrentActitity();
        if (mActitity != null) {
            mActitity.shareQaResult(shotImgPath, bookGuid, qaId);
        }
    }

    /**
     * tryAgain and analysisCloseBtnClicked both only finish the host.
     */
    @ReactMethod
    public void tryAgain() {
        setCurrentActitity();
        if (mActitity != null) {
            mActitity.closeScreen();
        }
    }

    @ReactMethod
    public void analysisCloseBtnClicked() {
        setCurrentActitity();
        if (mActitity != null) {
            mActitity.closeAnalysis();
        }
    }

    @ReactMethod
    public void  encodeBase64WithString(String params,Promise promise) {
        // Needs no activity; the encoded string is resolved directly.
        promise.resolve(ResponseDecoder.encodeString(params, true));
    }

    @ReactMethod
    public void  decodeBase64WithString(String params,Promise promise) {
        promise.resolve(ResponseDecoder.decode(params));
    }

    /**
     * Subject to the 1100 ms debounce in downloadBook.
     */
    @ReactMethod
    public void downloadBookWithGUID(String bookGuid) {
        setCurrentActitity();
        if (mActitity != null) {
            mActitity.downloadBook(bookGuid);
        }
    }

    @ReactMethod
    public void bookWithGUID(String bookGuid,Promise promise) {
        setCurrentActitity();
        if (mActitity != null) {
            mActitity.getBookState(bookGuid,promise);
        }
    }

    /**
     * Finishes the host with RESULT_OK.
     */
    @ReactMethod
    public void closeMissionComplete() {
        setCurrentActitity();
        if (mActitity != null) {
            mActitity.finishWithSuccess();
        }
    }

    /**
     * The host resolves the promise with true or false.
     */
    @ReactMethod
    public void clearLocalBooks(String params,Promise promise) {
        setCurrentActitity();
        if (mActitity != null) {
            mActitity.clearLocalBooks(params,promise);
        }
    }

    /**
     * dismiss and pop both close the host through closeDialog, and their arguments do not change
     * that.
     */
    @ReactMethod
    public void dismiss(String animal,boolean ani) {
        setCurrentActitity();
        if (mActitity != null) {
            mActitity.closeDialog();
        }
    }

    @ReactMethod
    public void pop(String animal,boolean ani) {
        setCurrentActitity();
        if (mActitity != null) {
            mActitity.closeDialog();
        }
    }

    /**
     * The host opens the exam only if its network and login check passes.
     */
    @ReactMethod
    public void goToQAExerciseViewController(int qaId) {
        setCurrentActitity();
        if (mActitity != null) {
            mActitity.openExam(qaId);
        }
    }

    /**
     * The login result comes back to the host's onActivityResult, which refreshes the user props.
     */
    @ReactMethod
    public void goToLoginPage() {
        setCurrentActitity();
        if (mActitity != null) {
            mActitity.goToLogin();
        }
    }

    /**
     * These profile methods act only when the current activity is a UserInfoActivity, and the cast
     * is applied to the cached host.
     */
    @ReactMethod
    public void goToAboutUs() {
        setCurrentActitity();
        if (mActitity != null && getCurrentActivity() instanceof UserInfoActivity) {
            ((UserInfoActivity)mActitity).openAbout();
        }
    }

    @ReactMethod
    public void  goToChangePsw() {
        setCurrentActitity();
        if (mActitity != null && getCurrentActivity() instanceof UserInfoActivity) {
            ((UserInfoActivity)mActitity).openChangePwd();
        }
    }

    @ReactMethod
    public void  goToBindAccount() {
        setCurrentActitity();
        if (mActitity != null && getCurrentActivity() instanceof UserInfoActivity) {
            ((UserInfoActivity)mActitity).openBindAccount();
        }
    }

    @ReactMethod
    public void  goToUserInfoSettings() {
        setCurrentActitity();
        if (mActitity != null && getCurrentActivity() instanceof UserInfoActivity) {
            ((UserInfoActivity)mActitity).openPersonalInfo();
        }
    }

    /**
     * Calls confirmLogout on the host.
     */
    @ReactMethod
    public void  goToShare() {
        setCurrentActitity();
        if (mActitity != null && getCurrentActivity() instanceof UserInfoActivity) {
            ((UserInfoActivity)mActitity).confirmLogout();
        }
    }

    @ReactMethod
    public void  goToGiveFeedback() {
        setCurrentActitity();
        if (mActitity != null && getCurrentActivity() instanceof UserInfoActivity) {
            ((UserInfoActivity)mActitity).openSuggestion();
        }
    }
}
