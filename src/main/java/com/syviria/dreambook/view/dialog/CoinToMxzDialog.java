/*
 * Lets the logged-in user exchange an MXZ balance for one of several MXB packages shown in a
 * two-column grid. Creating the view shows a loading indicator and requests the package list. That
 * response then requests the user's balance, and only the balance response builds the adapter,
 * writes the balance line and hides the indicator. Tapping a package records it and enables the
 * exchange button, which asks for confirmation before posting the exchange. A clickable tail on
 * the balance line opens RechargeActivity, and an OK result from it reloads the balance.
 */
package com.syviria.dreambook.view.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.ExchangeDeblockingActivity;
import com.syviria.dreambook.activity.RechargeActivity;
import com.syviria.dreambook.adapter.CoinAdapter;
import com.syviria.dreambook.bus.BusEventDispatcher;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.Mxbz;
import com.syviria.dreambook.model.User;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.DialogHelper;
import com.syviria.dreambook.util.LogUtil;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.ResponseDecoder;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.account.UserDeviceStore;
import com.syviria.dreambook.util.network.DataServiceFacade;
import com.syviria.dreambook.util.network.MxrJsonRequest;
import com.syviria.dreambook.util.network.ResponseChecker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.base64.Base64;

public class CoinToMxzDialog extends DialogFragment implements View.OnClickListener, CoinAdapter.OnCoinClickListener {
    private View rootView;
    private Context context;
    private View loadingView;
    private TextView currentCoinText;
    private Button exchangeButton;
    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    private CoinAdapter adapter;
    private List<Mxbz> mxbzList;
    /**
     * Balance read from "userMXZ" with optInt, so it always holds a whole number even though it is
     * stored as a double. It is passed to the adapter and the balance text, and cast to int for
     * the recharge screen.
     */
    private double coinCount = 0f;
    private final int mode = 1;
    private int userId = 0;
    /**
     * The three selection fields stay 0 until onItemClick runs. Until then the exchange button is
     * not clickable, so submitExchange never sends listID 0 from a tap.
     */
    private int selectedListId = 0;
    private int selectedMxb = 0;
    private int selectedMxz = 0;
    private String deviceId = null;
    private BookUnlockDialog bookUnlockDialog;
    /**
     * Confirmation dialog built in onClick and dismissed by submitExchange once the exchange
     * succeeds.
     */
    private com.afollestad.materialdialogs.MaterialDialog materialDialog;

    /*防止疯狂点击代码-start*/
    private static final long TIME_INTERVAL = 800L;
    /**
     * Time of the last accepted tap on the recharge link. Taps less than TIME_INTERVAL later are
     * dropped.
     */
    private long lastClickTime = 0L;
    /*防止疯狂点击代码-end*/
    private SpannableString createCoinSpan(String str) {
        // Opens RechargeActivity with TYPE 1 and the current balance as MXB. Request code 1 is
        // what onActivityResult matches to reload the balance.
        View.OnClickListener l = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == null) return;
                long now = System.currentTimeMillis();

                // Example: if the last accepted tap was at 500 ms and this one is at 1000 ms, 500
                // < 800, so the tap is ignored.
                if (now - lastClickTime < TIME_INTERVAL) {
                    return;
                }
                lastClickTime = System.currentTimeMillis();
                Intent intent = new Intent(context, RechargeActivity.class);
                intent.putExtra("TYPE", 1);
                intent.putExtra("MXB", (int) coinCount);
                // Started through the fragment rather than the activity, so the result comes back
                // to this fragment's onActivityResult.
                CoinToMxzDialog.this.startActivityForResult(intent, 1);
            }
        };
        SpannableString span = new SpannableString(str);
        // Only the last three characters become the link, so the formatted text must be at least
        // three characters long and must end with the link wording.
        int start = span.length() - 3;
        int end = span.length();
        span.setSpan(new ListenerSpan(l), start, end, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }
    /**
     * ClickableSpan that forwards taps to a View.OnClickListener. It draws opaque red text on an
     * opaque white background with no underline.
     */
    class ListenerSpan extends ClickableSpan {

        private final View.OnClickListener listener;

        public ListenerSpan(View.OnClickListener listener) {
            this.listener = listener;
        }

        @Override
        public void onClick(View widget) {
            if (listener != null) {
                listener.onClick(widget);
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(0xffff0000);
            ds.setUnderlineText(false);
            ds.bgColor = 0xffffffff;
        }
    }



    /**
     * Public no-argument constructor, which the fragment framework needs to recreate the dialog.
     */
    public CoinToMxzDialog() {
    }
    public static CoinToMxzDialog newInstance() {
        CoinToMxzDialog dialog = new CoinToMxzDialog();

        return dialog;
    }
    private void initViews(View view) {
        rootView = view.findViewById(R.id.root);
        loadingView = view.findViewById(R.id.iv_loading);
        currentCoinText = (TextView) view.findViewById(R.id.tv_current_coin);
        exchangeButton = (Button) view.findViewById(R.id.go_exchange);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        // The package grid has two columns.
        layoutManager = new GridLayoutManager(context, 2);
        recyclerView.setLayoutManager(layoutManager);
        view.findViewById(R.id.btn_close).setOnClickListener(this);
        exchangeButton.setOnClickListener(this);
        // Must follow setOnClickListener, because setting a listener makes the view clickable
        // again. The button stays disabled until a package is tapped.
        exchangeButton.setClickable(false);
        // The indicator stays up until a response or error handler hides it.
        showLoading();

        if(isLandscape()){
            // Posted so the root has layout params from its parent by the time they are read. The
            // cast assumes that parent is a FrameLayout. The bottom margin is only applied in
            // landscape.
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)  rootView.getLayoutParams();
                    layoutParams.setMargins(0,0,0,(int)context.getResources().getDimension(R.dimen.login_register_5));
                    rootView.setLayoutParams(layoutParams);
                }
            });
        }
    }


    /**
     * Builds a fresh adapter each time the balance loads, replacing any earlier one along with its
     * selection highlight.
     */
    private void setupAdapter(List<Mxbz> listData) {
        adapter = new CoinAdapter(context, listData, coinCount);
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Chooses the enough or not-enough wording and formats it with the double balance. The result
     * goes through createCoinSpan, so the text ends in the recharge link.
     */
    private void showCoinStatus(boolean state) {
        currentCoinText.setText(createCoinSpan(state ? String.format(context.getString(R.string.current_mxbz_enough), coinCount) : String.format(context.getString(R.string.current_mxbz_not_enough), coinCount)));
        // Without LinkMovementMethod the ClickableSpan would get no taps.
        currentCoinText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * The list request only queues asynchronously, so userId and deviceId are filled in right
     * away. They are used later by submitExchange's body.
     */
    private void loadUserAndDevice() {
        loadCoinList();
        userId = DatabaseHelper.getInstance(context).getLoginUserId();
        deviceId = UserDeviceStore.getInstance().getDeviceId(context, String.valueOf(userId));
    }

    /**
     * Smallest MXZ cost among the loaded packages. For costs 10, 30 and 50 it returns 10, and a
     * balance of 8 then counts as not enough. An empty package list makes Collections.min throw
     * NoSuchElementException.
     */
    private int getMinMxz() {
        List<Integer> mxzList = new ArrayList<>();
        for (Mxbz mxbz : mxbzList) {
            mxzList.add(mxbz.getMxz());
        }
        return Collections.min(mxzList);
    }

    private void showLoading() {
        if (loadingView.getVisibility() != View.VISIBLE) {
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    private void hideLoading() {
        // Stops any running animation on the indicator before it is hidden.
        loadingView.clearAnimation();
        loadingView.setVisibility(View.GONE);
    }

    /**
     * Handles the package list. An error response only hides the indicator. Otherwise the decoded
     * Body is parsed as a JSON array into a new mxbzList.
     */
    private Response.Listener<JSONObject> mListener = new Response.Listener<JSONObject>() {

        @Override
        public void onResponse(JSONObject response) {
            if (ResponseChecker.isErrorResponse(response)) {
                hideLoading();
                return;
            }
            String body = response.optString("Body");
            body = ResponseDecoder.decodeBody(body);
            mxbzList = new ArrayList<>();
            try {
                JSONArray bodyArray = new JSONArray(body);
                for (int i = 0; i < bodyArray.length(); i++) {
                    Mxbz mxbz = new Mxbz();
                    // optInt yields 0 for a missing key, so an incomplete element becomes a
                    // package with zeroed fields rather than being skipped.
                    int listID = bodyArray.optJSONObject(i).optInt("listID");
                    int mxz = bodyArray.optJSONObject(i).optInt("MXZNumber");
                    int mxb = bodyArray.optJSONObject(i).optInt("MXBNumber");
                    mxbz.setId(listID);
                    mxbz.setMxz(mxz);
                    mxbz.setMxb(mxb);
                    mxbzList.add(mxbz);
                }
                // The balance is requested only after the list exists, because its handler
                // compares against getMinMxz and gives mxbzList to the adapter.
                loadUserCoins();

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * A failed list request hides the indicator and logs, and the balance is never requested.
     */
    private Response.ErrorListener eListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            hideLoading();
            LogUtil.logDebug("error");
        }
    };


    /**
     * Handles the balance. It writes the status line, rebuilds the grid with the balance and hides
     * the indicator.
     */
    private Response.Listener<JSONObject> mUserListener = new Response.Listener<JSONObject>() {

        @Override
        public void onResponse(JSONObject response) {
            if (ResponseChecker.isErrorResponse(response)) {
                hideLoading();
                return;
            }
            String body = response.optString("Body");
            body = ResponseDecoder.decodeBody(body);
            try {
                JSONObject bodyObj = new JSONObject(body);
                coinCount = bodyObj.optInt("userMXZ");
                // Example: a balance of 25 against a minimum cost of 10 shows the enough wording.
                if (coinCount < getMinMxz()) {
                    showCoinStatus(false);
                } else {
                    showCoinStatus(true);
                }
                setupAdapter(mxbzList);
                adapter.setBalance(coinCount);
                adapter.notifyDataSetChanged();
                hideLoading();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    private Response.ErrorListener eUserListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            LogUtil.logDebug(volleyError.getMessage());
        }
    };

    private void loadCoinList() {
        MxrJsonRequest jsonRequest = new MxrJsonRequest(Request.Method.GET, URLS.COIN_MXZ_LIST, null, mListener, eListener);
        RequestQueueManager.getInstance().addToRequestQueue(jsonRequest);
    }

    /**
     * Loads the balance for the logged-in user. It runs after the list arrives and again after a
     * successful recharge. A user ID of 0 means no login, so it just hides the indicator.
     */
    private void loadUserCoins() {
        User user = DatabaseHelper.getInstance(context).getLoginUser();
        if (user.getUserID() == 0) {
            hideLoading();
            return;
        }
        String oriInfoId = String.valueOf(user.getUserID());
        // The user ID is encrypted, Base64-encoded and stripped of line breaks before being
        // appended to the URL.
        byte[] infoId = ResponseDecoder.encryptBody(oriInfoId, true);
        String encodedInfoId = Base64.encode(infoId).replace("\r", "").replace("\n", "");
        String url = URLS.GET_USER_INFO + encodedInfoId;
        MxrJsonRequest userRequest = new MxrJsonRequest(Request.Method.GET, url, null, mUserListener, eUserListener);
        RequestQueueManager.getInstance().addToRequestQueue(userRequest);
    }

    /**
     * Stores the tapped package's id and amounts, switches the button to its enabled style and
     * highlights the item. indexOf gives -1 if data is not an element of mxbzList.
     */
    @Override
    public void onItemClick(View view, Mxbz data) {
        selectedListId = data.getId();
        selectedMxb = data.getMxb();
        selectedMxz = data.getMxz();
        int selectedIndex = mxbzList.indexOf(data);
        exchangeButton.setBackgroundResource(R.drawable.shape_textview_blue_50);
        exchangeButton.setTextColor(context.getResources().getColor(R.color.white));
        exchangeButton.setClickable(true);
        if (adapter != null) {
            adapter.setSelectedIndex(selectedIndex);
            adapter.notifyDataSetChanged();
        }


    }

    /**
     * Read when choosing the layout and when deciding whether to add the landscape margin.
     */
    public boolean isLandscape(){
        int mConfiguration = this.getResources().getConfiguration().orientation; //获取设置的配置信息
       return  mConfiguration == Configuration.ORIENTATION_LANDSCAPE;
    }


    /**
     * Returns with a toast when no connected network is found. Otherwise it posts the exchange
     * and, on success, refreshes whichever host is present.
     */
    public void submitExchange() {
        if (DataServiceFacade.getInstance().findConnectedNetwork(context) == null) {
            AppUtils2.getInstance().showCustomToast(context, context.getString(R.string.network_error), Toast.LENGTH_SHORT);
            return;
        }
        MxrJsonRequest request = new MxrJsonRequest(Request.Method.POST, URLS.COIN_CHANGE_MXZ_LIST, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (ResponseChecker.isErrorResponse(response)) {
                            return;
                        }

                        String body = response.optString("Body");
                        body = ResponseDecoder.decodeBody(body);
                        try {
                            JSONObject bodyObj = new JSONObject(body);
                            int userMXB = bodyObj.optInt("userMXBNumber");
                            double userMXZ = bodyObj.optDouble("userMXZNumber");
                            // Hosts are checked in order and only the first match is refreshed.
                            // BookUnlockDialog restarts its purchase, the WebDialog tagged
                            // "DIAMONDS" reloads with the new MXB total, or an
                            // ExchangeDeblockingActivity reloads its page.
                            bookUnlockDialog = (BookUnlockDialog) getActivity().getSupportFragmentManager().findFragmentByTag("BookUnlockDialog");
                            WebDialog webDialog = (WebDialog) getActivity().getSupportFragmentManager().findFragmentByTag("DIAMONDS");
                            if(bookUnlockDialog!=null) {
                                bookUnlockDialog.startPurchaseFlow();
                            }else if(webDialog!=null){
                                webDialog.loadRechargeUrl(userMXB);
                            }else if(context instanceof ExchangeDeblockingActivity){
                                ((ExchangeDeblockingActivity) context).loadActivateUrl(true);
                            }

                            // The reward dialog shows the MXB amount of the selected package.
                            GatherGoldDialog gatherGoldDialog = new GatherGoldDialog(context, getString(R.string.acquire_coins,selectedMxb));
                            gatherGoldDialog.show();

                            BusEventDispatcher.getInstance().notifyInviteChanged();
                            // Closes the confirmation dialog before this dialog, after the bus
                            // listeners have been notified.
                            materialDialog.dismiss();
                            dismiss();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                LogUtil.logDebug("error");
            }
        }) {

            // The body is built when Volley sends the request, from the user, device and selected
            // list IDs current at that moment.
            @Override
            public byte[] getBody() {
                HashMap<String, Object> params = new HashMap<>();
                params.put("userID", userId);
                params.put("deviceID", deviceId);
                params.put("listID", selectedListId);
                byte[] body = encodeBody(params);
                return body;
            }
        };
        RequestQueueManager.getInstance().addToRequestQueue(request);
    }


    /**
     * Only request code 1 with RESULT_OK reloads the balance. Other codes and results fall through
     * to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1:
                    loadUserCoins();
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The stored context is used by every later step. onAttach runs before onCreateView, so it is
     * set before any view or request work starts.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        context = activity;
    }


    /**
     * The close button dismisses the dialog. The exchange button opens a confirmation showing the
     * selected MXZ and MXB amounts, and confirming calls submitExchange.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.btn_close:
                getDialog().dismiss();
                break;
            case R.id.go_exchange:
                materialDialog = DialogHelper.defaultDialog(context);
                materialDialog.getBuilder().content(getResources().getString(R.string.sure_mxz_to_mxb,selectedMxz,selectedMxb))
                        .positiveText(getResources().getString(R.string.confirm_message)).onPositive(new  com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(com.afollestad.materialdialogs.MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
                                submitExchange();
                            }
                        }).negativeText(getResources().getString(R.string.cancel)).onNegative(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(com.afollestad.materialdialogs.MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
                                dialog.dismiss();
                            }
                        }).show();




                break;
            default:
                break;
        }
    }

    /**
     * requestFeature must come before the dialog's content is set, which the DialogFragment does
     * after this method returns. The window gets a transparent background and ignores outside
     * touches. The layout matches the orientation, and loading starts once the views exist.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Window window = getDialog().getWindow();
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setBackgroundDrawable(new ColorDrawable(0));
        getDialog().setCanceledOnTouchOutside(false);
        View view = inflater.inflate(isLandscape() ? R.layout.dialog_coin_to_mxz_land_layout : R.layout.dialog_coin_to_mxz_layout , null, false);
        initViews(view);
        loadUserAndDevice();
        return view;
    }




}
