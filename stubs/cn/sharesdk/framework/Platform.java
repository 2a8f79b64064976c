// Stand-in for ShareSDK's Platform (cn.sharesdk.framework): showUser answers with the user given to ShareSDK.setPlatformUser, share reports success; both call back on the main thread.
package cn.sharesdk.framework;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;

public abstract class Platform {

    public static final int ACTION_AUTHORIZING = 1;
    public static final int ACTION_USER_INFOR = 8;
    public static final int SHARE = 9;

    // Names of the platforms authorised in this process.
    private static final HashSet<String> authorized = new HashSet<String>();

    private PlatformActionListener listener;
    private PlatformDb db = new PlatformDb();

    public abstract String getName();

    public abstract int getId();

    /**
     * Authorisation here lasts only for this process and is kept by platform name in a shared set.
     * ShareSDK instead checks the token kept in the platform's stored database, which persists
     * across launches.
     */
    public boolean isAuthValid() {
        synchronized (authorized) {
            return authorized.contains(getName());
        }
    }

    public void removeAccount(boolean removeCookie) {
        synchronized (authorized) {
            authorized.remove(getName());
        }
        db = new PlatformDb();
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    /**
     * Ignored in this stub. In ShareSDK it turns sign-in through the platform's own client app off
     * or on.
     */
    public void SSOSetting(boolean disableSSO) {
    }

    public PlatformDb getDb() {
        return db;
    }

    /** Authorises (when not yet) and answers with the platform user; with none given the authorisation fails. */
    public void showUser(String account) {
        final PlatformDb user = ShareSDK.getPlatformUser(getName());
        if (user == null) {
            report(ACTION_AUTHORIZING, null, new Throwable("no user for " + getName()));
            return;
        }
        synchronized (authorized) {
            authorized.add(getName());
        }
        db = user;
        HashMap<String, Object> res = new HashMap<String, Object>();
        res.put("id", user.getUserId());
        res.put("nickname", user.getUserName());
        res.put("gender", user.getUserGender());
        res.put("icon", user.getUserIcon());
        report(ACTION_USER_INFOR, res, null);
    }

    /** What the last share sent, as the platform received it. */
    public static volatile ShareParams lastShared;

    /**
     * Nothing reaches a platform here: the params are only kept in lastShared. ShareSDK sends them
     * to the platform.
     */
    public void share(ShareParams params) {
        lastShared = params;
        report(SHARE, new HashMap<String, Object>(), null);
    }

    private void report(final int action, final HashMap<String, Object> res, final Throwable error) {
        final PlatformActionListener l = listener;
        if (l == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    l.onError(Platform.this, action, error);
                } else {
                    l.onComplete(Platform.this, action, res);
                }
            }
        });
    }

    /** What a share sends. */
    public static class ShareParams {
        private final HashMap<String, Object> values = new HashMap<String, Object>();

        public void set(String key, Object value) {
            values.put(key, value);
        }

        public void setTitle(String title) {
            set("title", title);
        }

        public void setText(String text) {
            set("text", text);
        }

        public void setUrl(String url) {
            set("url", url);
        }

        public String getUrl() {
            return (String) values.get("url");
        }

        public void setImagePath(String imagePath) {
            set("imagePath", imagePath);
        }

        public void setImageUrl(String imageUrl) {
            set("imageUrl", imageUrl);
        }
    }
}
