/*
 * Queues each dispatched event as a Message on a Handler. When the message runs, what, arg1, arg2
 * and obj are packed into a Bundle tagged with the receiver's type under "__function_code__", and
 * that one Bundle goes to each registered listener in the order they were added. The Handler binds
 * to the looper of the thread that makes the first onReceiver call, falling back to the main
 * looper, and keeps it for every later call.
 */
package net.qualeren.sdk.shareplus;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import net.qualeren.sdk.listener.ResultListener;

public class ResultReceiver {
    private List<ResultListener> mListeners = new ArrayList<ResultListener>();
    private ResultHandler mEventHandler;
    private int mResultType = 0;

    public ResultReceiver(int type) {
        mResultType = type;
    }

    public void registerResultListener(ResultListener listener) {
        // Duplicates are allowed: a listener added twice is called twice per event, and
        // unregisterResultListener removes only one occurrence.
        mListeners.add(listener);
    }

    public void unregisterResultListener(ResultListener listener) {
        mListeners.remove(listener);
    }

    public void onReceiver(int what, int arg1, int arg2, Object obj) {
        if (mEventHandler == null) {
            Looper looper;
            if ((looper = Looper.myLooper()) != null) {
                mEventHandler = new ResultHandler(looper);
            } else if ((looper = Looper.getMainLooper()) != null) {
                mEventHandler = new ResultHandler(looper);
            } else {
                mEventHandler = null;
            }
        }

        if (mEventHandler != null) {
            Message m = mEventHandler.obtainMessage(what, arg1, arg2, obj);
            mEventHandler.sendMessage(m);
        }
    }

    private class ResultHandler extends Handler {
        public ResultHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = new Bundle();
            bundle.putInt("__function_code__", mResultType);
            bundle.putInt("what", msg.what);
            bundle.putInt("arg1", msg.arg1);
            bundle.putInt("arg2", msg.arg2);
            // obj must be a String or null; any other type throws ClassCastException here on the
            // handler's thread.
            bundle.putString("ext", (String) msg.obj);

            for (ResultListener listener : mListeners) {
                listener.onResult(bundle);
            }
        }
    }
}
