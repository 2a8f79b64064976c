// Stand-in for the JPush SDK's FileStorage (cn.jpush.android.util): writes a downloaded file.
package cn.jpush.android.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileStorage {

    public static boolean save(String path, byte[] data, Context context) {
        File file = new File(path);
        file.getParentFile().mkdirs();
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(data);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static String getFileName(String url) {
        return url.substring(url.lastIndexOf('/') + 1);
    }
}
