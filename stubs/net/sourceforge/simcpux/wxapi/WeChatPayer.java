// Stand-in for the WeChat Pay helper (not served), handing the order to the served WeChat OpenSDK; with no WeChat app and no app id here, nothing is paid.
package net.sourceforge.simcpux.wxapi;

import android.content.Context;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WeChatPayer {

    /** No app is registered with WeChat for this build. */
    private static final String APP_ID = "";

    private final Context context;
    private final String orderNo;

    public WeChatPayer(Context context, String orderNo) {
        this.context = context;
        this.orderNo = orderNo;
    }

    /** Sends the prepaid order (amount in fen); returns whether WeChat took the request. */
    public boolean pay(int totalFee) {
        IWXAPI api = WXAPIFactory.createWXAPI(context, APP_ID, false);
        if (!api.isWXAppInstalled()) {
            return false;
        }
        PayReq req = new PayReq();
        req.appId = APP_ID;
        req.prepayId = orderNo;
        req.packageValue = "Sign=WXPay";
        req.timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
        req.nonceStr = String.valueOf(totalFee);
        return api.sendReq(req);
    }
}
