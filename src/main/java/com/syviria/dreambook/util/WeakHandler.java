/*
 * Handler that passes each message to a MessageCallback held through a WeakReference, so the
 * handler does not keep the callback reachable. Once the callback is collected, messages are
 * skipped and only the base handling runs.
 */
package com.syviria.dreambook.util;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class WeakHandler extends Handler {
    private final WeakReference<MessageCallback> callback;

    public WeakHandler(MessageCallback callback) {
        this.callback = new WeakReference<MessageCallback>(callback);
    }

    @Override
    public void handleMessage(Message msg) {
        MessageCallback callback = this.callback.get();
        if (callback != null) {
            callback.onMessage(msg);
        }
        super.handleMessage(msg);
    }

    public interface MessageCallback {
        public void onMessage(Message msg);
    }
}
