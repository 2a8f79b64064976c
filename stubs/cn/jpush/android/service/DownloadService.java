// Stand-in for the JPush SDK's DownloadService (cn.jpush.android.service): downloads asked for by pushed messages; no push server queues any here.
package cn.jpush.android.service;

import android.content.Context;

public class DownloadService {

    public static boolean hasPending() {
        return false;
    }

    public static void startDownloads(Context context) {
    }
}
