package com.syviria.dreambook.util;

import android.content.Context;
import android.content.res.Resources;

import com.syviria.dreambook.MainApplication;

import java.io.File;
import java.util.ArrayList;

/**
 * Static access to the application context, which MainApplication keeps from the start of its
 * onCreate.
 */
public class AppContextHolder {

    public static Context getContext() {
        return MainApplication.getInstance();
    }

    public static Context getAppContext() {
        return getContext();
    }

    public static Context getInstance() {
        return getContext();
    }

    public static Resources getResources() {
        return getContext().getResources();
    }

    /**
     * Runs the task at once on the main thread, otherwise posts it to the main handler.
     */
    public static void runOnMainThread(Runnable task) {
        if (android.os.Process.myTid() == MainApplication.getMainThreadId()) {
            task.run();
        } else {
            MainApplication.getMainHandler().post(task);
        }
    }

    /**
     * Paths of the files directly inside the directory; empty when it is missing.
     */
    public static ArrayList<String> getFilePaths(String dirPath) {
        ArrayList<String> paths = new ArrayList<String>();
        File[] files = new File(dirPath).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    paths.add(file.getAbsolutePath());
                }
            }
        }
        return paths;
    }
}
