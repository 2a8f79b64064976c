package com.syviria.dreambook.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.syviria.dreambook.bus.BusProvider;
import com.syviria.dreambook.model.MyOttoEvent;
import com.syviria.dreambook.model.User;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.account.UserDeviceStore;
import com.syviria.dreambook.util.network.DataServiceFacade;
import com.syviria.dreambook.util.network.GuidGenerator;

/**
 * NetworkConnectChangedReceiver listens for connectivity changes.
 * <br/>It posts a bus event telling whether the network is available
 * <br/>and requests a device ID when the current user has none stored.
 */
public class NetworkConnectChangedReceiver extends BroadcastReceiver {
    /**
     * Called on the main thread for each registered broadcast.
     */
    @Override
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();
        // Only connectivity broadcasts are handled; any other action does nothing.
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            NetworkInfo mNetworkInfo = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            // With no network info in the intent, no event is posted, neither success nor failure.
            if (mNetworkInfo != null) {
                if (NetworkInfo.State.CONNECTED == mNetworkInfo.getState() && mNetworkInfo.isAvailable()) {
                    // A connected network of any type other than Wi-Fi or mobile posts no event at
                    // all.
                    if (mNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI || mNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                        // Post a event to indicate that the network can be connected.
                        MyOttoEvent event = new MyOttoEvent();
                        event.setSuccess(true);
                        BusProvider.getInstance().post(event);
                        // Retrieve user
                        User user = DatabaseHelper.getInstance(context).getLoginUser();
                        // With no logged-in user, the device ID is looked up and stored under user
                        // ID "0".
                        int userId = 0;
                        if (user != null) {
                            userId = user.getUserID();
                        }
                        // If user have device Id, then ignore it. otherwise generate a new device Id
                        String deviceId = UserDeviceStore.getInstance().getDeviceId(context, String.valueOf(userId));
                        // A device ID is requested only when none is stored for this user. A
                        // failed request stores nothing, so the next connect event asks again.
                        if (TextUtils.isEmpty(deviceId)) {
                            // The anonymous callback needs a final copy of userId.
                            final int finalUserId = userId;
                            DataServiceFacade.getInstance().generateGuid(new GuidGenerator.GuidCallback() {
                                @Override
                                public void onError(String errorMessage) {
                                    // Nothing to do on failure.
                                }

                                @Override
                                public void onSuccess(String deviceId) {
                                    // Store the new device Id
                                    UserDeviceStore.getInstance().updateDeviceId(context, String.valueOf(finalUserId), deviceId);
                                }
                            }, "2", AppUtils2.getInstance().getDeviceInfo());
                        }
                    }
                } else {
                    // Post a event to indicate that the network cannot be connected.
                    MyOttoEvent event = new MyOttoEvent();
                    // Posted for every state except connected-and-available, including connecting
                    // and disconnected.
                    event.setSuccess(false);
                    BusProvider.getInstance().post(event);
                }
            }
        }
    }

}
