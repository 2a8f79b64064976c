/*
 * Holds a book's user-made buttons in memory, keyed by page and then button id, loaded once in the
 * constructor from the ugc buttons file through MarkerParser. Buttons are added, replaced, moved
 * and removed only in memory; save writes every page back as one JSON file through
 * BookJsonBuilder. Click counts are read from their own file on each call and not kept here.
 */
package com.syviria.dreambook.util;

import com.syviria.dreambook.model.Button3D;
import com.syviria.dreambook.model.JSONMarker;
import com.syviria.dreambook.model.Vector3D;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A book's user-made (UGC) buttons, by page, kept in the book folder's ugc folder in the marker
 * JSON form that MarkerParser reads and BookJsonBuilder writes; also the per-page click counts
 * kept there.
 */
public class ClickStatistics {

    private static final String UGC_FOLDER = "ugc";
    private static final String BUTTONS_FILE = "ugc_buttons.json";
    private static final String CLICKS_FILE = "click_count.json";

    private final String bookPath;
    /**
     * Page key to button id to button; the inner maps are LinkedHashMaps, so buttons keep the
     * order they were added in.
     */
    private final HashMap<String, HashMap<String, Button3D>> pages = new HashMap<String, HashMap<String, Button3D>>();
    /**
     * Set by setEditingButton and cleared by the next addButton.
     */
    private Button3D editingButton;

    public ClickStatistics(String bookPath) {
        this.bookPath = bookPath;
        // When the parser gives no map, for instance with no file yet, the book starts with no
        // buttons.
        HashMap<String, JSONMarker> markers = MarkerParser.getInstance()
                .parseMarkerMapFile(getUgcFolder() + BUTTONS_FILE, urlBase());
        if (markers != null) {
            for (Map.Entry<String, JSONMarker> entry : markers.entrySet()) {
                for (Button3D button : entry.getValue().getButton3Ds()) {
                    // Two buttons with the same id on a page leave only the later one.
                    pageButtons(entry.getKey()).put(button.getID(), button);
                }
            }
        }
    }

    /**
     * The folder for this book's UGC files, ending with a separator.
     */
    public String getUgcFolder() {
        return bookPath + File.separator + UGC_FOLDER + File.separator;
    }

    public HashMap<String, Button3D> getButtons(String pageKey) {
        return pages.get(pageKey);
    }

    public boolean containsUrl(String pageKey, String url) {
        // Matches by URL value across the buttons of one page; an unknown page gives false.
        HashMap<String, Button3D> buttons = pages.get(pageKey);
        if (buttons != null) {
            for (Button3D button : buttons.values()) {
                if (url.equals(button.getUrl())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The button being edited again (null for none); the next button added on its page takes its
     * place.
     */
    public void setEditingButton(Button3D button) {
        editingButton = button;
    }

    public void addButton(String pageKey, Button3D button) {
        if (editingButton != null) {
            // The edited button is removed from the page passed in, then cleared, so only the next
            // add replaces it.
            removeButton(pageKey, editingButton);
            editingButton = null;
        }
        // A button whose id is already on the page replaces the old one.
        pageButtons(pageKey).put(button.getID(), button);
    }

    public void removeButton(String pageKey, Button3D button) {
        HashMap<String, Button3D> buttons = pages.get(pageKey);
        if (buttons != null) {
            buttons.remove(button.getID());
        }
    }

    public void updatePosition(String pageKey, String buttonId, Vector3D position) {
        HashMap<String, Button3D> buttons = pages.get(pageKey);
        // An unknown page or button id is ignored.
        if (buttons != null && buttons.containsKey(buttonId)) {
            buttons.get(buttonId).setPosition(position);
        }
    }

    /**
     * Writes every page's buttons to the ugc folder.
     */
    public void save() {
        // Builds the whole file anew, so a removed button is gone from disk after save.
        JSONObject root = new JSONObject();
        for (Map.Entry<String, HashMap<String, Button3D>> entry : pages.entrySet()) {
            BookJsonBuilder.getInstance().addButton3DList(root, entry.getKey(), urlBase(), entry.getValue().values());
        }
        write(getUgcFolder() + BUTTONS_FILE, root.toString());
    }

    /**
     * Clicks recorded per page number; empty when none are recorded.
     */
    public HashMap<String, Integer> getClickCounts() {
        HashMap<String, Integer> counts = new HashMap<String, Integer>();
        String data = MarkerParser.getInstance().readFileToString(getUgcFolder() + CLICKS_FILE);
        try {
            // A missing file or text that is not JSON ends in the catch and gives an empty map; a
            // value that is not a number is read as 0 by optInt.
            JSONObject json = new JSONObject(data);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String page = keys.next();
                counts.put(page, json.optInt(page));
            }
        } catch (Exception e) {
            // nothing recorded yet
        }
        return counts;
    }

    private HashMap<String, Button3D> pageButtons(String pageKey) {
        HashMap<String, Button3D> buttons = pages.get(pageKey);
        if (buttons == null) {
            // Pages are created on first use, so adding to a new page key needs no setup.
            buttons = new LinkedHashMap<String, Button3D>();
            pages.put(pageKey, buttons);
        }
        return buttons;
    }

    /**
     * Button files are stored relative to the book folder.
     */
    private String urlBase() {
        // Base that button file paths are made relative to, when reading and writing.
        return bookPath + File.separator;
    }

    private void write(String path, String text) {
        FileOutputStream out = null;
        try {
            File file = new File(path);
            // Creates the ugc folder on first save; a failure is only printed, so save gives the
            // caller no sign that it failed.
            file.getParentFile().mkdirs();
            out = new FileOutputStream(file);
            out.write(text.getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The stream is closed whether or not the write succeeded.
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
