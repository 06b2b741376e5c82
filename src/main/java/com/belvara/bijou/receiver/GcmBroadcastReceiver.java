package com.belvara.bijou.receiver;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.belvara.bijou.service.GcmIntentService;

/**
 * Receives GCM messages and hands them to {@link GcmIntentService} while holding a wake lock,
 * which the service releases with completeWakefulIntent.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName component = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
        startWakefulService(context, intent.setComponent(component));
        // Only an ordered broadcast (as GCM sends) carries a result; setting one otherwise throws
        // or logs an error.
        if (isOrderedBroadcast()) {
            setResultCode(Activity.RESULT_OK);
        }
    }
}
