/*
 * Sends a POST to the purchase URL with the book GUID and reports the result through
 * PurchaseCallback. It can run asynchronously or, when sync is true, park the calling thread until
 * a listener answers. The success listener, the error listener and the waiting caller share one
 * local lock object. Each listener calls the callback first and then, if sync is set, calls
 * notifyAll on that lock.
 */
package com.syviria.dreambook.util;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.util.network.MxrJsonRequest;
import com.syviria.dreambook.util.network.ResponseChecker;

import java.util.HashMap;

import org.json.JSONObject;

public class BookPurchaser {
    public interface PurchaseCallback {
        void onPurchaseDone();
        void onPurchaseFailure();
    }

    public static void purchaseBook(final String bookGuid,
                                    final PurchaseCallback callback,
                                    final boolean sync) {
        // A new lock is made for each call, so notifyAll from one purchase never wakes a thread
        // waiting on another purchase.
        final Object lock = new Object();
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // A reply that passes ResponseChecker.isValid counts as done. Any other reply
                // counts as failure, as a transport error does below.
                if (ResponseChecker.isValid(response)) {
                    if (callback != null) {
                        callback.onPurchaseDone();
                    }

                    if (sync) {
                        synchronized (lock) {
                            lock.notifyAll();
                        }
                    }
                    return;
                } else {
                    if (callback != null) {
                        callback.onPurchaseFailure();
                    }

                    if (sync) {
                        synchronized (lock) {
                            lock.notifyAll();
                        }
                    }
                    return;
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) {
                    callback.onPurchaseFailure();
                }

                if (sync) {
                    synchronized (lock) {
                        lock.notifyAll();
                    }
                }
            }
        };

        // getBody is overridden so the encoded body holds only the bookGuid entry.
        MxrJsonRequest request = new MxrJsonRequest(Request.Method.POST,
                URLS.PURCHASE_BOOK,
                null,
                listener,
                errorListener) {
            @Override
            public byte[] getBody() {
                HashMap<String, Object> params = new HashMap<>();
                params.put("bookGuid", bookGuid);
                return encodeBody(params);
            }
        };

        // The request is queued before the wait, so the listeners that call notifyAll can run
        // while this thread is parked on the lock.
        RequestQueueManager.getInstance().add(request);
        if (sync) {
            synchronized (lock) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
