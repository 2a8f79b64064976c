package com.syviria.dreambook.util;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.syviria.dreambook.MainApplication;
import com.syviria.dreambook.constant.URLS;

/**
 * The app's one Volley queue. It is built on first use with the context given to init or
 * setContext, else the application's, and every url goes out through URLS.route.
 */
public class RequestQueueManager {

    private static RequestQueueManager instance;

    private Context context;
    private RequestQueue requestQueue;

    public static synchronized RequestQueueManager getInstance() {
        if (instance == null) {
            instance = new RequestQueueManager();
        }
        return instance;
    }

    public void init(Context context) {
        setContext(context);
        start();
    }

    public synchronized void setContext(Context context) {
        if (context != null) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    /** Builds and starts the queue if it is not running. */
    public synchronized void start() {
        if (requestQueue == null) {
            Context ctx = context != null ? context : MainApplication.getInstance();
            HurlStack stack = new HurlStack(new HurlStack.UrlRewriter() {
                @Override
                public String rewriteUrl(String originalUrl) {
                    return URLS.route(originalUrl);
                }
            });
            requestQueue = Volley.newRequestQueue(ctx, stack);
        }
    }

    /** Cancels what is queued and stops the queue; the next request builds a new one. */
    public synchronized void reset() {
        if (requestQueue != null) {
            cancelAll();
            requestQueue.stop();
            requestQueue = null;
        }
    }

    public synchronized void cancelAll() {
        if (requestQueue != null) {
            requestQueue.cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    return true;
                }
            });
        }
    }

    public synchronized <T> void add(Request<T> request) {
        start();
        requestQueue.add(request);
    }

    public <T> void addRequest(Request<T> request) {
        add(request);
    }

    public <T> void addToQueue(Request<T> request) {
        add(request);
    }

    public <T> void addToRequestQueue(Request<T> request) {
        add(request);
    }
}
