package com.syviria.dreambook.bus;

import com.squareup.otto.Bus;

/**
 * The app-wide Otto bus: login, shelf, unlock, comment and feed events. Posts and registrations
 * must happen on the main thread (Otto's default enforcer).
 */
public class EventBus extends Bus {

    private static final EventBus instance = new EventBus();

    private EventBus() {
    }

    public static EventBus getInstance() {
        return instance;
    }
}
