// Stand-in for the Alipay payment SDK wrapper (not served): no payment can be made here, so every pay() answers unpaid.
package com.alipay;

import android.app.Activity;

public class AliPay {

    public interface PaySucceedCallBack {
        void onPaySucceed();

        void onPayFailed();
    }

    private final Activity activity;
    private PaySucceedCallBack callBack;

    public AliPay(Activity activity) {
        this.activity = activity;
    }

    public void setPaySucceedCallBack(PaySucceedCallBack callBack) {
        this.callBack = callBack;
    }

    /** Takes the signed order and reports it unpaid, on the UI thread as the real cashier would return. */
    public void pay(String orderSign) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (callBack != null) {
                    callBack.onPayFailed();
                }
            }
        });
    }
}
