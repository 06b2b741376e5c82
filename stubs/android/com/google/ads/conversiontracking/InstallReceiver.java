// Stand-in for the AdWords conversion-tracking install receiver (com.google.ads.conversiontracking).
// Logs the referrer it gets and keeps the last one; nothing is sent.
package com.google.ads.conversiontracking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class InstallReceiver extends BroadcastReceiver {

    /** The last referrer this receiver got, so a run can see that it arrived. */
    public static volatile String lastReferrer;

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent == null ? null : intent.getStringExtra("referrer");
        Log.i("InstallReceiver", "install referrer: " + referrer);
        if (referrer != null) {
            lastReferrer = referrer;
        }
    }
}
