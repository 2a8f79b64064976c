package com.syviria.dreambook;

import com.syviria.dreambook.util.RequestQueueManager;

/**
 * The program's application for the tests (robolectric.properties): each test starts as a new
 * process would, with a new request queue, so a request left from an earlier test in this JVM
 * neither answers into this one nor holds back a request of its own.
 */
public class TestMainApplication extends MainApplication {

    @Override
    public void onCreate() {
        RequestQueueManager.getInstance().reset();
        super.onCreate();
    }
}
