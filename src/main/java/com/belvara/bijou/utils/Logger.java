package com.belvara.bijou.utils;

import android.util.Log;

/**
 * Thin wrapper over {@link Log} so that every log line of the app goes through one place.
 */
public class Logger {

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
