package com.syviria.dreambook.bus;

import com.squareup.otto.Bus;

/**
 * The Otto bus that carries the binds of offline comments once they are uploaded.
 */
public class CommentBusProvider extends Bus {

    private static final CommentBusProvider instance = new CommentBusProvider();

    private CommentBusProvider() {
    }

    public static CommentBusProvider getInstance() {
        return instance;
    }
}
