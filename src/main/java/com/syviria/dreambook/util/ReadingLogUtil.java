/*
 * Keeps a small JSON log at a path. Each write reads the whole file, sets one integer key and
 * rewrites the file, so a key set by another call is kept. The three save names share the "page"
 * key, so whichever ran last wins. Reads fall back to an empty object when the file is missing or
 * unreadable.
 */
package com.syviria.dreambook.util;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A book's reading log: a small JSON file in the book folder holding where reading stopped
 * ("page": the page, marker or card) and, for DIY books, how complete the book is ("integrity").
 */
public class ReadingLogUtil {

    private static final String KEY_PAGE = "page";
    private static final String KEY_INTEGRITY = "integrity";

    public static void savePosition(String path, int pageIndex) {
        put(path, KEY_PAGE, pageIndex);
    }

    public static void saveMarkerIndex(String path, int markerIndex) {
        put(path, KEY_PAGE, markerIndex);
    }

    public static void writeLog(String path, int pageId) {
        put(path, KEY_PAGE, pageId);
    }

    /**
     * The saved page as text, null when none is saved.
     */
    public static String readLastPage(String path) {
        JSONObject log = read(path);
        // has() tells a missing page apart from a stored 0, and optString gives the number as
        // text, so 12 becomes "12".
        return log.has(KEY_PAGE) ? log.optString(KEY_PAGE) : null;
    }

    /**
     * The saved page, 0 when none is saved.
     */
    public static int readLog(String path) {
        return read(path).optInt(KEY_PAGE, 0);
    }

    public static void updateIntegrity(String path, int integrity) {
        put(path, KEY_INTEGRITY, integrity);
    }

    private static void put(String path, String key, int value) {
        // Reading first keeps the other key: saving page 5 over a log holding integrity 80 writes
        // an object with both values.
        JSONObject log = read(path);
        OutputStream out = null;
        try {
            log.put(key, value);
            File file = new File(path);
            // A bare file name has no parent, so there is no directory to create.
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            // The stream replaces the whole file, and the full object is written rather than
            // appended.
            out = new FileOutputStream(file);
            out.write(log.toString().getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static JSONObject read(String path) {
        File file = new File(path);
        if (!file.exists()) {
            return new JSONObject();
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            return new JSONObject(bytes.toString("UTF-8"));
        } catch (Exception e) {
            // Content that is unreadable or not JSON reads as an empty log, so the next put starts
            // over with just its own key.
            return new JSONObject();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
