/*
 * Keeps an in-memory list of pending shelf updates, one per book GUID, in one shared instance that
 * takes its context from the application object.
 */
package com.syviria.dreambook.bus;

import android.content.Context;

import com.syviria.dreambook.MainApplication;
import com.syviria.dreambook.model.ShelfUpdate;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Holds pending shelf updates by book GUID.
 */
public class ShelfUpdateQueue {

    private Context context;
    private static ShelfUpdateQueue instance;
    private final String prefName = "shelf_update";
    private final String guidsKey = "update_guids";
    private ArrayList<ShelfUpdate> pendingUpdates = new ArrayList<ShelfUpdate>();

    private ShelfUpdateQueue() {
        context = MainApplication.getInstance();
    }

    public static ShelfUpdateQueue getInstance() {
        if (instance == null) {
            instance = new ShelfUpdateQueue();
        }
        return instance;
    }

    private ShelfUpdate findUpdate(String bookGUID) {
        // A null GUID matches nothing, and null entries in the list are skipped.
        if (bookGUID == null) {
            return null;
        }
        for (ShelfUpdate update : pendingUpdates) {
            if (update == null) {
                continue;
            }
            if (bookGUID.equals(update.getBookGuid())) {
                return update;
            }
        }
        return null;
    }

    public void addUpdate(String guid) {
        // Adding a GUID that is already pending does nothing, so each GUID appears once; new
        // entries are created with 0 as the second argument.
        ShelfUpdate update = findUpdate(guid);
        if (update != null) {
            return;
        }
        update = new ShelfUpdate(guid, 0);
        pendingUpdates.add(update);
        return;
    }

    public void clearUpdates() {
        pendingUpdates.clear();
    }

    public boolean removeUpdate(String guid) {
        // Removes the first update whose GUID equals the argument and reports whether one was
        // found.
        Iterator<ShelfUpdate> iterator = pendingUpdates.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getBookGuid().equals(guid)) {
                iterator.remove();// remove the update
                return true;
            }
        }
        return false;
    }
}
