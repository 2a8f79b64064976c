/*
 * Turns epoch millis into local wall-clock text for event stamps, through one shared instance.
 */
package com.syviria.collection.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats event times for the collected statistics.
 */
public class TimeFormatter {

    private static final TimeFormatter instance = new TimeFormatter();

    public static TimeFormatter getInstance() {
        return instance;
    }

    public String format(long timeMillis) {
        // A new SimpleDateFormat per call, since that class keeps mutable state; 24-hour clock in
        // the device time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(timeMillis));
    }
}
