package com.fenrorex.logger;

import android.util.Log;

/**
 * The app's log, written to android.util.Log under one tag.
 */
public class Logger {
    /**
     * Every level goes under this one tag, so filtering by it shows the whole log.
     */
    public static final String TAG = "Logger";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
