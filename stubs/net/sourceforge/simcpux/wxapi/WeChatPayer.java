// Stand-in for the WeChat Pay helper (not served): a payment stand-in, so no pay request is sent and every order stays unpaid.
package net.sourceforge.simcpux.wxapi;

import android.content.Context;

public class WeChatPayer {

    public WeChatPayer(Context context, String orderNo) {
    }

    /** Answers unpaid: nothing is charged, and no payment result ever comes back (amount in fen). */
    public boolean pay(int totalFee) {
        return false;
    }
}
