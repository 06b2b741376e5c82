// Stand-in for the Facebook SDK's entry point (com.facebook, a sign-in and ad service).
// Nothing is sent anywhere; initialising only notes that the SDK is in use.
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class FacebookSdk {

    private static boolean initialized;

    private FacebookSdk() {
    }

    /** Safe to call more than once; only the first call does anything. */
    public static synchronized void sdkInitialize(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }
        if (!initialized) {
            initialized = true;
            Log.i("FacebookSdk", "initialised for " + context.getPackageName()
                    + " (stand-in: logins answer through onActivityResult, events stay on the device)");
        }
    }
}
