package com.syviria.dreambook.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.R;
import com.syviria.dreambook.adapter.CoinPriceAdapter;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.CoinPrice;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.ResponseDecoder;
import com.syviria.dreambook.util.network.MxrJsonRequest;
import com.syviria.dreambook.util.network.ResponseChecker;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * 充值梦想钻：lists the recharge offers; the chosen one is paid on SelectRechargeActivity.
 * TYPE 0 comes with NEED_MXB and TOTAL_MXB (a price the balance does not cover), TYPE 1 with MXB.
 */
public class RechargeActivity extends ToolbarActivity implements AdapterView.OnItemClickListener {

    /** The recharge offers: [{listId, coinPrice, originalCoinNum, iconURL}]. */
    public static final String RECHARGE_LIST = URLS.BASIC_URL + "/core/diamond/recharge/list";
    private static final int SELECT_RECHARGE_REQUEST = 1;

    private ArrayList<CoinPrice> coinPrices = new ArrayList<>();
    private CoinPriceAdapter adapter;
    private View loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge_layout);
        toolbar.setTitle(R.string.recharge_2);
        TextView balanceText = (TextView) findViewById(R.id.tv_recharge_balance);
        Intent intent = getIntent();
        if (intent.getIntExtra("TYPE", 1) == 0) {
            balanceText.setText(getString(R.string.recharge_need_mxz, intent.getIntExtra("NEED_MXB", 0),
                    intent.getIntExtra("TOTAL_MXB", 0)));
        } else {
            balanceText.setText(getString(R.string.remain_mxz, intent.getIntExtra("MXB", 0)));
        }
        loadingView = findViewById(R.id.rl_loading);
        ListView listView = (ListView) findViewById(R.id.lv_recharge);
        adapter = new CoinPriceAdapter(coinPrices);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        requestCoinPrices();
    }

    private void requestCoinPrices() {
        loadingView.setVisibility(View.VISIBLE);
        MxrJsonRequest request = new MxrJsonRequest(Request.Method.GET, RECHARGE_LIST, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                loadingView.setVisibility(View.GONE);
                if (ResponseChecker.hasError(response)) {
                    return;
                }
                String body = ResponseDecoder.decode(response.optString("Body"));
                try {
                    coinPrices.clear();
                    coinPrices.addAll(JSON.parseArray(body, CoinPrice.class));
                    adapter.notifyDataSetChanged();
                } catch (com.alibaba.fastjson.JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadingView.setVisibility(View.GONE);
                AppUtils2.getInstance().showToast(RechargeActivity.this, getString(R.string.network_bad));
            }
        });
        RequestQueueManager.getInstance().add(request);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, SelectRechargeActivity.class);
        intent.putExtra("CoinPrice", coinPrices.get(position));
        startActivityForResult(intent, SELECT_RECHARGE_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A paid recharge closes this page too; the caller re-reads the balance.
        if (requestCode == SELECT_RECHARGE_REQUEST && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
