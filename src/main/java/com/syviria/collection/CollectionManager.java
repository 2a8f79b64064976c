/*
 * Each public call builds one event map stamped by event() and appends it through add(), which
 * posts a batch once 20 are pending; stop, the account report and submit post at once. The pending
 * list and the two open-event slots are guarded by the instance lock, and flush copies the pending
 * list into a request body and empties it before queuing the request. Hotspot actions and pages
 * wait in openAction and openPage and become events only when closed, with a duration measured
 * from their own start stamp. Nothing is sent until init has supplied a context.
 */
package com.syviria.collection;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.collection.util.TimeFormatter;
import com.syviria.dreambook.util.LogUtil;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.network.MxrJsonRequest;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's own usage statistics: sessions, shares, downloads, AR hotspot actions, page reading
 * times and message clicks. Events are kept in memory and posted in batches to the data
 * collection service.
 */
public class CollectionManager {

    private static final String COLLECT_URL = "http://datacollection.api.example/collection/events";
    /**
     * Pending-event count at which add posts a batch without waiting for stop, report or submit.
     */
    private static final int BATCH_SIZE = 20;

    /**
     * Created lazily under the class lock in getInstance; one instance serves the whole app.
     */
    private static CollectionManager instance;

    /**
     * Holds the application context rather than the caller's, so the singleton does not keep an
     * Activity; flush sends nothing while it is null.
     */
    private Context context;
    /**
     * Events waiting to be posted, oldest first; emptied by each flush that goes ahead.
     */
    private final List<Map<String, Object>> events = new ArrayList<>();
    // Who the events belong to, from the last user report.
    private String deviceId = "";
    private int userId;
    /**
     * Millis set by start(); stop subtracts it, so a stop with no earlier start counts its
     * duration from 0.
     */
    private long sessionStart;
    // The hotspot action and the page being looked at, each closed by its end call.
    private Map<String, Object> openAction;
    private Map<String, Object> openPage;

    public static synchronized CollectionManager getInstance() {
        if (instance == null) {
            instance = new CollectionManager();
        }
        return instance;
    }

    public synchronized void init(Context context) {
        if (context != null) {
            this.context = context.getApplicationContext();
        }
    }

    public synchronized void start() {
        sessionStart = System.currentTimeMillis();
        add(event("appStart"));
    }

    public void stop() {
        synchronized (this) {
            Map<String, Object> event = event("appStop");
            // Session length, e.g. a start at 10 000 ms and a stop at 70 000 ms gives 60 000.
            event.put("duration", System.currentTimeMillis() - sessionStart);
            add(event);
        }
        // Outside the block because flush takes the lock itself; it sends the appStop event
        // together with anything still pending.
        flush();
    }

    /**
     * The current user's account, sent with every later batch.
     */
    public void report(String deviceId, String account, String bindPhone, String appVersion, String appId,
                       int userId, int accountType) {
        synchronized (this) {
            // Read only when flush builds a body, so events already pending are sent under these
            // ids as well.
            this.deviceId = deviceId;
            this.userId = userId;
            Map<String, Object> event = event("user");
            event.put("account", account);
            event.put("bindPhone", bindPhone);
            event.put("appVersion", appVersion);
            event.put("appId", appId);
            event.put("accountType", accountType);
            add(event);
        }
        // The account event is posted at once instead of waiting for a full batch.
        flush();
    }

    /**
     * A click on a message, notice or banner: its id, where it was shown, what was done and what
     * it led to.
     */
    public synchronized void report(int externalId, int sourceType, int action, int userId, String content,
                                    int contentType, String time) {
        // Unlike the account report, this overload leaves the event pending until a batch fills or
        // a later flush; its userId goes into the event only and does not change the id sent with
        // batches.
        Map<String, Object> event = event("message");
        event.put("externalId", externalId);
        event.put("sourceType", sourceType);
        event.put("action", action);
        event.put("userId", userId);
        event.put("content", content);
        event.put("contentType", contentType);
        event.put("time", time);
        add(event);
    }

    public synchronized void recordShare(int shareType, int platform, int result) {
        Map<String, Object> event = event("share");
        event.put("shareType", shareType);
        event.put("platform", platform);
        event.put("result", result);
        add(event);
    }

    public void onBookDownloaded(String bookGuid, int state, int type) {
        bookEvent("download", bookGuid, state, type);
    }

    public void onBookDeleted(String bookGuid, int state, int type) {
        bookEvent("delete", bookGuid, state, type);
    }

    public void updateProgress(String bookGuid, int state, int type) {
        // Each call records a separate downloadStart event; nothing here merges repeated calls for
        // one book.
        bookEvent("downloadStart", bookGuid, state, type);
    }

    /**
     * The three book events share this shape and differ only in their event name.
     */
    private synchronized void bookEvent(String name, String bookGuid, int state, int type) {
        Map<String, Object> event = event(name);
        event.put("bookGuid", bookGuid);
        event.put("state", state);
        event.put("type", type);
        add(event);
    }

    /**
     * A tapped hotspot action of a book; it stays open until its content is closed.
     */
    public synchronized void recordClick(String bookGuid, String actionId, int actionType) {
        // Any action still open is closed first with no content or enjoy type, so a new tap ends
        // the previous one and at most one action is open.
        closeAction(null, 0);
        // Not added to the list yet; it waits here until a type call, the next tap or submit
        // closes it.
        openAction = event("action");
        openAction.put("bookGuid", bookGuid);
        openAction.put("actionId", actionId);
        openAction.put("actionType", actionType);
    }

    public synchronized void recordContentType(int contentType) {
        closeAction("contentType", contentType);
    }

    public synchronized void recordEnjoyType(int enjoyType) {
        closeAction("enjoyType", enjoyType);
    }

    /**
     * A null key closes the action with no extra field, as recordClick and submit do; with no open
     * action the call does nothing.
     */
    private void closeAction(String key, int value) {
        if (openAction == null) {
            return;
        }
        if (key != null) {
            openAction.put(key, value);
        }
        // Duration from the stamp event() set: tapped at 5 000 ms and closed at 8 500 ms gives 3
        // 500.
        openAction.put("duration", System.currentTimeMillis() - (Long) openAction.get("start"));
        add(openAction);
        // Cleared so a later close cannot add the same map a second time.
        openAction = null;
    }

    /**
     * Starts timing a page of a book; an open page is ended first.
     */
    public synchronized void startPageRecord(String bookGuid, int page) {
        if (openPage != null) {
            // Passes the open page's own book guid, so the check in endPageRecord passes and the
            // old page's time is recorded before the new page starts.
            endPageRecord((String) openPage.get("bookGuid"));
        }
        openPage = event("page");
        openPage.put("bookGuid", bookGuid);
        openPage.put("page", page);
    }

    public synchronized void endPageRecord(String bookGuid) {
        // A call for another book, or with no open page, leaves any open page running.
        if (openPage == null || !openPage.get("bookGuid").equals(bookGuid)) {
            return;
        }
        openPage.put("duration", System.currentTimeMillis() - (Long) openPage.get("start"));
        add(openPage);
        openPage = null;
    }

    /**
     * The book is closed: its open page and action end and everything recorded is sent.
     */
    public void submit(String bookGuid) {
        synchronized (this) {
            // The page ends only if it belongs to this book, while an open action is closed
            // whichever book it came from.
            endPageRecord(bookGuid);
            closeAction(null, 0);
        }
        flush();
    }

    private Map<String, Object> event(String name) {
        // Insertion order keeps event, start and time first, followed by the fields the caller
        // adds.
        Map<String, Object> event = new LinkedHashMap<>();
        long now = System.currentTimeMillis();
        event.put("event", name);
        // Raw millis, also the base for the durations of actions and pages.
        event.put("start", now);
        event.put("time", TimeFormatter.getInstance().format(now));
        return event;
    }

    private void add(Map<String, Object> event) {
        events.add(event);
        // add runs under the caller's lock; flush is synchronized on the same object and Java
        // locks are reentrant, so posting from here does not block.
        if (events.size() >= BATCH_SIZE) {
            flush();
        }
    }

    /**
     * Posts the recorded events. A failed post drops them, as the app's other statistics do.
     */
    private synchronized void flush() {
        // Without init, events keep accumulating and each add past the batch size comes back here
        // and returns.
        if (context == null || events.isEmpty()) {
            return;
        }
        final HashMap<String, Object> body = new HashMap<>();
        // deviceId and userId are read now, so a batch carries the account reported most recently
        // before it is posted.
        body.put("deviceId", deviceId);
        body.put("userId", userId);
        // A copy goes into the body before the list is cleared, so events recorded while the
        // request is in flight start a new batch.
        body.put("events", new ArrayList<>(events));
        events.clear();
        MxrJsonRequest request = new MxrJsonRequest(Request.Method.POST, COLLECT_URL, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        LogUtil.logDebug(response.toString());
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LogUtil.logDebug("collection upload failed");
                    }
                }) {
            @Override
            public byte[] getBody() {
                return encodeBody(body);
            }
        };
        RequestQueueManager.getInstance().add(request);
    }
}
