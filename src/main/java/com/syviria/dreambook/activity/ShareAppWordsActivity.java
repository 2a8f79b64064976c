/*
 * On creation it posts one request for the user's invite card. The reply fills the editable words
 * and the reward and explanation fields. The next button sends the edited words and those fields
 * to ShareAppInviteActivity, then finishes. The fields are only set by a successful reply, so a
 * tap before the reply or after an error passes nulls.
 */
package com.syviria.dreambook.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.R;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.ResponseDecoder;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.account.UserDeviceStore;
import com.syviria.dreambook.util.network.MxrJsonRequest;
import com.syviria.dreambook.util.network.ResponseChecker;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * Share-app step one: loads the user's invite card (GET_INVITE_CONTENT, as AppInviteActivity
 * does), lets the user edit the card's words, then opens ShareAppInviteActivity with the card.
 */
public class ShareAppWordsActivity extends AppCompatActivity implements View.OnClickListener {

    private EditText wordsView;
    /**
     * shareUrl, coinNum, coinType and explain stay null until a reply is parsed.
     */
    private String shareUrl;
    private String coinNum;
    private String coinType;
    private String explain;

    public static void start(Context context) {
        context.startActivity(new Intent(context, ShareAppWordsActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_app_words_layout);
        wordsView = (EditText) findViewById(R.id.et_share_words);
        findViewById(R.id.btn_share_words_next).setOnClickListener(this);
        loadCard();
    }

    private void loadCard() {
        // The JSON body argument is null because getBody below supplies the real POST body.
        MxrJsonRequest request = new MxrJsonRequest(Request.Method.POST, URLS.GET_INVITE_CONTENT, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // On an error flag the user sees a toast and the screen keeps its layout defaults.
                if (ResponseChecker.hasError(response)) {
                    Toast.makeText(ShareAppWordsActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    // The "Body" string is decoded by ResponseDecoder before parsing. Bad JSON is
                    // only printed, so the fields stay as they were.
                    JSONObject json = new JSONObject(ResponseDecoder.decode(response.optString("Body")));
                    JSONObject inviterModel = json.optJSONObject("inviterModel");
                    // Without inviterModel, the words and coin fields are left unset, but qrCode
                    // is still read. optString gives an empty string for each key that is missing.
                    if (inviterModel != null) {
                        wordsView.setText(inviterModel.optString("writeDesc"));
                        coinNum = inviterModel.optString("awardDesc");
                        coinType = inviterModel.optString("awardComment");
                        explain = inviterModel.optString("shareDesc");
                    }
                    shareUrl = json.optString("qrCode");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(ShareAppWordsActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public byte[] getBody() {
                // The body is built when the request is sent. It holds the current region and the
                // device id stored for the logged-in user's id, and is encoded by encodeBody.
                HashMap<String, Object> body = new HashMap<>();
                body.put("region", AppUtils2.getInstance().getCurrentRegion(ShareAppWordsActivity.this));
                body.put("device", UserDeviceStore.getInstance().getDeviceId(ShareAppWordsActivity.this, String.valueOf(DatabaseHelper.getInstance(ShareAppWordsActivity.this).getLoginUserId())));
                return encodeBody(body);
            }
        };
        RequestQueueManager.getInstance().add(request);
    }

    @Override
    public void onClick(View v) {
        // The words are taken as the user last edited them, not as loaded. finish closes this
        // screen behind the invite screen.
        Intent intent = new Intent(this, ShareAppInviteActivity.class);
        intent.putExtra("words", wordsView.getText().toString());
        intent.putExtra("shareUrl", shareUrl);
        intent.putExtra("coinType", coinType);
        intent.putExtra("coinNum", coinNum);
        intent.putExtra("explain", explain);
        startActivity(intent);
        finish();
    }
}
