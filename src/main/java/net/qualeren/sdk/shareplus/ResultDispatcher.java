/*
 * A singleton created on the first getInstance call and kept afterwards. It owns one
 * ResultReceiver built with type 68 and forwards dispatch, addListener and removeListener to it
 * unchanged.
 */
package net.qualeren.sdk.shareplus;

import net.qualeren.sdk.listener.ResultListener;

public class ResultDispatcher {
    private static ResultDispatcher instance;
    private ResultReceiver receiver;

    private ResultDispatcher() {
        receiver = new ResultReceiver(68);
    }

    public static ResultDispatcher getInstance() {
        if (instance == null) {
            instance = new ResultDispatcher();
        }

        return instance;
    }

    public void dispatch(int what, int arg1, int arg2, Object obj) {
        receiver.onReceiver(what, arg1, arg2, obj);
    }

    public void addListener(ResultListener listener) {
        receiver.registerResultListener(listener);
    }

    public void removeListener(ResultListener listener) {
        receiver.unregisterResultListener(listener);
    }
}
