// Stand-in for ShareSDK's OnekeyShare panel (cn.sharesdk.onekeyshare): shares to the platform set, or lists the platforms (and custom logos) in a plain dialog and shares to the one picked; the share reports to the callback.
package cn.sharesdk.onekeyshare;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

public class OnekeyShare {

    private final Platform.ShareParams params = new Platform.ShareParams();
    private final HashSet<String> hidden = new HashSet<String>();
    private final List<String> logoLabels = new ArrayList<String>();
    private final List<View.OnClickListener> logoListeners = new ArrayList<View.OnClickListener>();
    private String platform;
    private PlatformActionListener callback;
    private ShareContentCustomizeCallback customizeCallback;

    public void setTitle(String title) {
        params.setTitle(title);
    }

    public void setTitleUrl(String titleUrl) {
        params.set("titleUrl", titleUrl);
    }

    public void setText(String text) {
        params.setText(text);
    }

    public void setUrl(String url) {
        params.setUrl(url);
    }

    public void setImagePath(String imagePath) {
        params.setImagePath(imagePath);
    }

    public void setImageUrl(String imageUrl) {
        params.setImageUrl(imageUrl);
    }

    public void setSite(String site) {
        params.set("site", site);
    }

    public void setSites() {
    }

    public void setSiteUrl(String siteUrl) {
        params.set("siteUrl", siteUrl);
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void addHiddenPlatform(String platform) {
        hidden.add(platform);
    }

    public void setFullScreen(boolean fullScreen) {
    }

    public void setCallback(PlatformActionListener callback) {
        this.callback = callback;
    }

    public void setShareContentCustomizeCallback(ShareContentCustomizeCallback callback) {
        this.customizeCallback = callback;
    }

    /**
     * The bitmap is ignored here and only the label is listed. The OnekeyShare panel draws the
     * logo itself.
     */
    public void setCustomerLogo(Bitmap logo, String label, View.OnClickListener listener) {
        logoLabels.add(label);
        logoListeners.add(listener);
    }

    public int getPlatformSize() {
        return ShareSDK.getPlatformList().size();
    }

    /** Like the panel, the share happens after show returns, so settings made right after it count. */
    public void show(Context context, boolean hasPlatforms) {
        if (platform != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    share(ShareSDK.getPlatform(platform));
                }
            });
            return;
        }
        final List<Platform> shown = new ArrayList<Platform>();
        for (Platform p : ShareSDK.getPlatformList()) {
            if (!hidden.contains(p.getName())) {
                shown.add(p);
            }
        }
        String[] items = new String[shown.size() + logoLabels.size()];
        for (int i = 0; i < shown.size(); i++) {
            items[i] = shown.get(i).getName();
        }
        for (int i = 0; i < logoLabels.size(); i++) {
            items[shown.size() + i] = logoLabels.get(i);
        }
        new AlertDialog.Builder(context).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which < shown.size()) {
                    share(shown.get(which));
                } else {
                    // A custom logo's listener gets null here, not the clicked view that the
                    // OnekeyShare panel passes.
                    logoListeners.get(which - shown.size()).onClick(null);
                }
            }
        }).show();
    }

    private void share(Platform p) {
        if (p == null) {
            return;
        }
        if (customizeCallback != null) {
            customizeCallback.onShare(p, params);
        }
        p.setPlatformActionListener(callback);
        p.share(params);
    }
}
