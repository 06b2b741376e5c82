/*
 * Receives install-referrer broadcasts and, when the intent carries a referrer extra, logs it and
 * hands the same intent in turn to the conversion-tracking receiver and then the analytics
 * campaign receiver, each created fresh for this call.
 */
package com.belvara.bijou.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.ads.conversiontracking.InstallReceiver;
import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.belvara.bijou.utils.Logger;

public class InstallReferrerReceiver extends BroadcastReceiver {

    //This BroadcastReceiver is used to receive intents sent by Market.
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.i("InstallReferrerReceiver", "Got the intent");
        // Without the extra, neither library receiver is invoked.
        if (intent != null && intent.hasExtra("referrer")) {
            Logger.i("InstallReferrerReceiver", "Intent contains: " + intent.getStringExtra("referrer"));
            InstallReceiver mReceiver = new InstallReceiver();
            mReceiver.onReceive(context, intent);

            CampaignTrackingReceiver campaignTrackingReceiver = new CampaignTrackingReceiver();
            campaignTrackingReceiver.onReceive(context, intent);
        }
    }
}
