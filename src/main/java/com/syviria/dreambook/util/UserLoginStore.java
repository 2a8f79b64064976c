/*
 * Saves a serializable object to a file in the app's private files directory named by its key,
 * reads it back, or deletes it. save and writeObject call saveObject, getStoredValue calls
 * readObject, and removeStoredValue calls removeObject. Failures are printed and come back as
 * false or null rather than being thrown.
 */
package com.syviria.dreambook.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps serializable objects (login account, exam, pending book …) in private files named by
 * their key.
 */
public class UserLoginStore {

    public static boolean saveObject(Context context, Object object, String key) {
        ObjectOutputStream out = null;
        try {
            // Opening the stream truncates any earlier file under this key before the new object
            // is written.
            out = new ObjectOutputStream(new FileOutputStream(getFile(context, key)));
            out.writeObject(object);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            close(out);
        }
    }

    public static boolean save(Context context, Object object, String key) {
        return saveObject(context, object, key);
    }

    public static boolean writeObject(Context context, Object object, String key) {
        return saveObject(context, object, key);
    }

    /**
     * Null when nothing readable is stored under key.
     */
    public static Object readObject(Context context, String key) {
        File file = getFile(context, key);
        // A key never saved gives null without opening a stream.
        if (!file.exists()) {
            return null;
        }
        ObjectInputStream in = null;
        FileInputStream fileIn = null;
        try {
            fileIn = new FileInputStream(file);
            in = new ObjectInputStream(fileIn);
            return in.readObject();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            close(in);
            // Both streams are closed because in stays null when the ObjectInputStream constructor
            // fails on an empty or corrupt file.
            close(fileIn);
        }
    }

    public static Object getStoredValue(Context context, String key) {
        return readObject(context, key);
    }

    public static void removeObject(Context context, String key) {
        // The delete result is ignored, so removing an unknown key does nothing.
        getFile(context, key).delete();
    }

    public static void removeStoredValue(Context context, String key) {
        removeObject(context, key);
    }

    private static File getFile(Context context, String key) {
        return new File(context.getFilesDir(), key);
    }

    private static void close(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                // Close errors are printed and swallowed so they never replace the method's
                // result.
                closeable.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
