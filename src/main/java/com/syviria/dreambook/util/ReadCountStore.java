package com.syviria.dreambook.util;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;

/**
 * How often each of a book's buttons has been read, kept in "read_count.json" in the book folder:
 * open loads it, each click counts one more read, close writes it back.
 */
public class ReadCountStore {

    private static final String COUNT_FILE = "read_count.json";

    private final String bookPath;
    private JSONObject counts = new JSONObject();

    public ReadCountStore(String bookPath) {
        this.bookPath = bookPath;
    }

    public void open() {
        try {
            counts = new JSONObject(MarkerParser.getInstance().readFileToString(countFile().getPath()));
        } catch (Exception e) {
            // nothing read yet
            counts = new JSONObject();
        }
    }

    public void close() {
        FileOutputStream out = null;
        try {
            File file = countFile();
            file.getParentFile().mkdirs();
            out = new FileOutputStream(file);
            out.write(counts.toString().getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                }
            }
        }
    }

    public int getReadCount(String buttonId) {
        return counts.optInt(buttonId, 0);
    }

    /**
     * Counts one more read of the button (it was just clicked) and returns the new count.
     */
    public int getClickCount(String buttonId) {
        int count = getReadCount(buttonId) + 1;
        try {
            counts.put(buttonId, count);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    private File countFile() {
        return new File(bookPath + File.separator + COUNT_FILE);
    }
}
