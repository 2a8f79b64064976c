package com.syviria.dreambook.bus;

import com.squareup.otto.Bus;

/**
 * The Otto bus of the message centre (red dots, letters, network state). A separate bus from
 * {@link EventBus}: screens register on both.
 */
public class BusProvider extends Bus {

    private static final BusProvider instance = new BusProvider();

    private BusProvider() {
    }

    public static BusProvider getInstance() {
        return instance;
    }

    public static BusProvider getBus() {
        return instance;
    }
}
