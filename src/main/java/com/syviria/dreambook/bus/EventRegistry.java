/*
 * A process-wide list of listeners behind a single instance. Each method is synchronized on that
 * instance. Registering ignores null and listeners already present, unregister removes one, and
 * clear empties the list.
 */
package com.syviria.dreambook.bus;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the listeners of the unlock dialogs while a payment page is open.
 */
public class EventRegistry {

    public interface EventListener {
        void onEvent();
    }

    private static final EventRegistry instance = new EventRegistry();

    private final List<EventListener> listeners = new ArrayList<>();

    public static EventRegistry getInstance() {
        return instance;
    }

    public synchronized void register(EventListener listener) {
        // Duplicates are found with equals, so the same listener registered twice is stored once.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void unregister(EventListener listener) {
        listeners.remove(listener);
    }

    public synchronized void clear() {
        listeners.clear();
    }
}
