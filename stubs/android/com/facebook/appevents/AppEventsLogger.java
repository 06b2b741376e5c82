// Stand-in for the Facebook SDK's app events logger (com.facebook.appevents, a sign-in and ad service).
// Events are logged and kept in memory on the device, never sent.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

public class AppEventsLogger {

    private static final String TAG = "AppEventsLogger";

    /** Every event logged, as "name valueToSum {param=value, ...}" ("-" when there is no value). */
    public static final List<String> loggedEvents = Collections.synchronizedList(new ArrayList<String>());
    /** How many times the app was activated and deactivated. */
    public static volatile int activations;
    public static volatile int deactivations;

    private static int unflushed;

    private final String packageName;

    private AppEventsLogger(Context context) {
        packageName = context.getPackageName();
    }

    public static AppEventsLogger newLogger(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }
        return new AppEventsLogger(context);
    }

    public static void activateApp(Context context) {
        synchronized (AppEventsLogger.class) {
            activations++;
        }
        Log.i(TAG, "app activated: " + context.getPackageName());
    }

    public static void deactivateApp(Context context) {
        synchronized (AppEventsLogger.class) {
            deactivations++;
        }
        Log.i(TAG, "app deactivated: " + context.getPackageName());
    }

    public void logEvent(String eventName, double valueToSum, Bundle parameters) {
        record(eventName, String.valueOf(valueToSum), parameters);
    }

    public void logEvent(String eventName, Bundle parameters) {
        record(eventName, "-", parameters);
    }

    /** Events stay on the device: this only reports how many were logged since the last flush. */
    public void flush() {
        int count;
        synchronized (AppEventsLogger.class) {
            count = unflushed;
            unflushed = 0;
        }
        Log.i(TAG, "flush: " + count + " events for " + packageName + " kept on the device, none sent");
    }

    private void record(String eventName, String value, Bundle parameters) {
        StringBuilder params = new StringBuilder("{");
        if (parameters != null) {
            for (String key : new TreeSet<>(parameters.keySet())) {
                if (params.length() > 1) {
                    params.append(", ");
                }
                params.append(key).append('=').append(parameters.get(key));
            }
        }
        params.append('}');
        String entry = eventName + " " + value + " " + params;
        synchronized (AppEventsLogger.class) {
            loggedEvents.add(entry);
            unflushed++;
        }
        Log.i(TAG, packageName + ": " + entry);
    }
}
