// Stand-in for Google Analytics' install campaign receiver (com.google.android.gms.analytics).
// Logs the referrer it gets and keeps the last one; nothing is sent.
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CampaignTrackingReceiver extends BroadcastReceiver {

    /** The last referrer this receiver got, so a run can see that it arrived. */
    public static volatile String lastReferrer;

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent == null ? null : intent.getStringExtra("referrer");
        Log.i("CampaignTrackingReceiver", "campaign referrer: " + referrer);
        if (referrer != null) {
            lastReferrer = referrer;
        }
    }
}
