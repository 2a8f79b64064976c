/*
 * Lets the user pay for a coin package passed in the intent, choosing between two payment channels
 * before asking the server for an order. onCreate reads the CoinPrice extra and then builds the
 * views from it. The two channel rows set payType and swap the check icons, and the recharge
 * button sends a GET for an Alipay or WeChat order depending on payType. Each order response has
 * its Body field decoded with ResponseDecoder and then hands an order signature to AliPay or an
 * OrderInfo to WeChatPayer. A loading overlay covers each request and is hidden on both success
 * and error, and a reported Alipay success sets RESULT_OK and closes the activity.
 */
package com.syviria.dreambook.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alipay.AliPay;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.R;
import com.syviria.dreambook.bus.EventRegistry;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.CoinPrice;
import com.syviria.dreambook.model.OrderInfo;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.LogUtil;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.ResponseDecoder;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.network.DataServiceFacade;
import com.syviria.dreambook.util.network.MxrJsonRequest;
import com.syviria.dreambook.util.network.ResponseChecker;

import net.sourceforge.simcpux.wxapi.WeChatPayer;

import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.base64.Base64;

/**
 * 充值页面
 */
public class SelectRechargeActivity extends ToolbarActivity implements View.OnClickListener, AliPay.PaySucceedCallBack {
    /**
     * 支付方式：0 支付宝，1 微信
     */
    private int payType = 0;
    /**
     * Package read from the "CoinPrice" intent extra; it supplies the displayed price, the list id
     * sent with each order request and the amount given to WeChatPayer.
     */
    private CoinPrice coinPrice;
    /**
     * 支付宝布局对象
     */
    private ViewGroup aliPayLayout;
    /**
     * 微信布局对象
     */
    private ViewGroup wechatLayout;
    /**
     * 选择支付宝按钮对象
     */
    private ImageView aliPayChoice;
    /**
     * 选择微信按钮对象
     */
    private ImageView wechatChoice;
    /**
     * 显示价格对象
     */
    private TextView loadCoinPrice;
    /**
     * 充值按钮对象
     */
    private Button rechargeButton;
    /**
     * Main content, either kept visible or hidden while loadingLayout is shown.
     */
    private View contentView;
    private RelativeLayout loadingLayout;

    /**
     * 初始化View对象
     */
    private void initViews(){
        aliPayLayout = (ViewGroup) findViewById(R.id.rl_aipay);
        wechatLayout = (ViewGroup) findViewById(R.id.rl_wechat);
        aliPayChoice = (ImageView) findViewById(R.id.aipay_choice);
        wechatChoice = (ImageView) findViewById(R.id.wechat_choice);
        loadCoinPrice = (TextView) findViewById(R.id.recharge_price);
        rechargeButton = (Button) findViewById(R.id.btn_recharge);
        contentView = findViewById(R.id.recharge_content);
        loadingLayout = (RelativeLayout) findViewById(R.id.rl_loading);

        // Both price labels come from coinPrice, so readIntent must have run before this method.
        loadCoinPrice.setText("￥"+coinPrice.getCoinPrice());
        rechargeButton.setText(getString(R.string.recharge,coinPrice.getCoinPrice()));
        toolbar.setTitle(R.string.recharge_2);

        aliPayLayout.setOnClickListener(this);
        wechatLayout.setOnClickListener(this);
        rechargeButton.setOnClickListener(this);
    }
    private void startWeChatPay(OrderInfo orderInfo) {
        WeChatPayer payer = new WeChatPayer(this,orderInfo.getOrderNo());
        // The price is scaled by 100 before paying, so a price of 6 is passed as 600.
        payer.pay(coinPrice.getCoinPrice()*100);
    }
    private void startAliPay(String orderSign) {
        AliPay aliPay = new AliPay(this);
        // Registers this activity so that onPaySucceed or onPayFailed receives the outcome.
        aliPay.setPaySucceedCallBack(this);
        aliPay.pay(orderSign);
    }

    /**
     * 显示正在加载
     * @param enableForegroundDuringLoading
     */
    private void showLoading(boolean enableForegroundDuringLoading) {
        // true keeps the content visible under the overlay; false hides it until hideLoading sets
        // it again.
        if (enableForegroundDuringLoading) {
            contentView.setVisibility(View.VISIBLE);
        } else {
            contentView.setVisibility(View.GONE);
        }

        loadingLayout.setVisibility(View.VISIBLE);
    }
    /**
     * 加载意图对象
     */
    private void readIntent() {
        coinPrice = (CoinPrice) getIntent().getSerializableExtra("CoinPrice");
    }
    /**
     * 隐藏正在加载
     * @param enableForegroundAfterLoading
     */
    private void hideLoading(boolean enableForegroundAfterLoading) {
        // Acts only while the overlay is showing, so a second call from a late callback changes
        // nothing.
        if (loadingLayout.getVisibility() == View.VISIBLE) {
            if (enableForegroundAfterLoading) {
                contentView.setVisibility(View.VISIBLE);
            } else {
                contentView.setVisibility(View.GONE);
            }
            loadingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 获取订单信息
     */
    private void requestAliPayOrder(){
        // With no connected network, a toast is shown and neither the overlay nor a request is
        // started.
        if (DataServiceFacade.getInstance().findConnectedNetwork(this) == null) {
            AppUtils2.getInstance().showToast(this,getString(R.string.network_error));
            return;
        }
        showLoading(true);
        // The user id and the list id are each run through ResponseDecoder.decode with true and
        // then Base64-encoded before going into the query string.
        String user =  Base64.encode(ResponseDecoder.decode(String.valueOf
                (DatabaseHelper.getInstance(this).getLoginUserId()),true));
        String Listid = Base64.encode(ResponseDecoder.decode(String.valueOf
                (coinPrice.getListId()),true));
        String aliPayOrderUrl = String.format("%s?user=%s&list_id=%s",URLS.COIN_ALIPAY_ORDER,user,Listid);
        MxrJsonRequest alipayOrderRequest = new MxrJsonRequest(Request.Method.GET,aliPayOrderUrl,null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The overlay is hidden before anything else, so it comes down whatever the
                // response holds; a response flagged by ResponseChecker simply ends here.
                hideLoading(true);
                if (ResponseChecker.hasError(response)){
                    return;
                }else{
                    String body = response.optString("Body");
                    String bodyStr = ResponseDecoder.decode(body);
                    try {
                        JSONObject jsonObject = new JSONObject(bodyStr);
                        // optString yields an empty string when orderSign is absent, and that
                        // value is still handed to AliPay; a Body that is not valid JSON only
                        // prints the stack trace.
                        String orderSign = jsonObject.optString("orderSign");
                        startAliPay(orderSign);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // On a network or HTTP failure the overlay is hidden, a network_bad toast is shown
                // and the message is logged.
                hideLoading(true);
                AppUtils2.getInstance().showToast(SelectRechargeActivity.this,getResources().getString(R.string.network_bad));
                LogUtil.logDebug(volleyError.getMessage());
            }
        });
        RequestQueueManager.getInstance().add(alipayOrderRequest);
    }
    private void requestWeChatOrder(){
        if (DataServiceFacade.getInstance().findConnectedNetwork(this) == null) {
            AppUtils2.getInstance().showToast(this,getString(R.string.network_error));
            return;
        }
        showLoading(true);
        int user = DatabaseHelper.getInstance(this).getLoginUserId() ;
        String enUser =  Base64.encode(ResponseDecoder.decode(String.valueOf(user),true));
        String Listid = Base64.encode(ResponseDecoder.decode(String.valueOf(coinPrice.getListId()),true));

        String wechatRoderUrl = String.format("%s?user=%s&list_id=%s",URLS.MXZ_RODER_NUM,enUser,Listid);
        MxrJsonRequest wechatOrder = new MxrJsonRequest(Request.Method.GET,wechatRoderUrl,null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                hideLoading(true);
                if (ResponseChecker.hasError(response)){
                    return;
                }else{
                    String body = response.optString("Body");
                    String bodyStr = ResponseDecoder.decode(body);
                    // The decoded Body is mapped onto OrderInfo with fastjson; only its order
                    // number is used, by startWeChatPay.
                    OrderInfo orderInfo = JSON.parseObject(bodyStr,OrderInfo.class);
                    startWeChatPay(orderInfo);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                hideLoading(true);
                AppUtils2.getInstance().showToast(SelectRechargeActivity.this,getResources().getString(R.string.network_bad));
                LogUtil.logDebug(volleyError.getMessage());
            }
        });
        RequestQueueManager.getInstance().add(wechatOrder);
    }
    @Override
    public void onClick(View v) {
        // Tapping a channel row only records the choice; the order request starts from the
        // recharge button, and payType defaults to 0, so Alipay is used if no row was tapped.
        switch (v.getId()){
            case R.id.rl_aipay://支付宝
                payType = 0;
                aliPayChoice.setImageResource(R.drawable.icon_recharge_choice);
                wechatChoice.setImageResource(R.drawable.icon_recharge_unchoice);
                break;
            case R.id.rl_wechat://微信
                payType = 1;
                aliPayChoice.setImageResource(R.drawable.icon_recharge_unchoice);
                wechatChoice.setImageResource(R.drawable.icon_recharge_choice);
                break;
            case R.id.btn_recharge://充值
                if (payType == 0){
                    requestAliPayOrder();
                }else{
                    requestWeChatOrder();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_recharge);
        // readIntent must precede initViews, which reads coinPrice.
        readIntent();
        initViews();
    }

    @Override
    public void onPaySucceed() {
        // Posts to the UI thread so that setResult and finish run there whatever thread AliPay
        // reports on; the event registry is cleared before closing.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setResult(RESULT_OK);
                EventRegistry.getInstance().clear();
                finish();
            }
        });
    }

    @Override
    public void onPayFailed() {

    }



}
