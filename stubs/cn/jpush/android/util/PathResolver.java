// Stand-in for the JPush SDK's PathResolver (cn.jpush.android.util): folders for a message's downloaded files, under the app's files.
package cn.jpush.android.util;

import android.content.Context;

import java.io.File;

public class PathResolver {

    private static File root;

    public static void update(Context context) {
        root = new File(context.getFilesDir(), "jpush");
    }

    public static String getMessageDir(Context context, String msgId) {
        return dir(context, "messages", msgId);
    }

    public static String getSharedMessageDir(Context context, String msgId) {
        return dir(context, "shared", msgId);
    }

    private static String dir(Context context, String kind, String msgId) {
        if (root == null) {
            update(context);
        }
        File dir = new File(new File(root, kind), msgId);
        dir.mkdirs();
        return dir.getAbsolutePath() + File.separator;
    }
}
