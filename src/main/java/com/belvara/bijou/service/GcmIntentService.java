/*
 * Handles incoming push messages on the IntentService worker thread. If notifications are enabled
 * and the message's type extra matches the curated-lists value, it posts a notification built from
 * the title extra, sends a local broadcast with ProductManager's curated-list action, and asks
 * ProductManager to fetch the curated list. Other types and disabled notifications go straight to
 * completing the wakeful intent.
 */
package com.belvara.bijou.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.belvara.bijou.R;
import com.belvara.bijou.activities.HomeActivity;
import com.belvara.bijou.data.model.Notifier;
import com.belvara.bijou.data.model.ProductManager;
import com.belvara.bijou.receiver.GcmBroadcastReceiver;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GcmBroadcastReceiver } (a {@code WakefulBroadcastReceiver}) holds a
 * partial wake lock for this service while the service does its work. When the
 * service is finished, it calls {@code completeWakefulIntent()} to release the
 * wake lock.
 */
public class GcmIntentService extends IntentService {

    /**
     * A fixed id, so a new notification replaces one still shown instead of stacking beside it.
     */
    public static final int NOTIFICATION_ID = 1;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        if (Notifier.isEnabled(this)) {
            String msg = extras.getString("title");
            String type = extras.getString("type");
            // The null check covers messages with no type; the match is against the enum's string
            // value.
            if (type != null && type.equals(Notifier.NotificationType.CURATED_LISTS.value())) {
                sendNotification(msg, Notifier.NotificationType.CURATED_LISTS);
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ProductManager.ACTION_CURATED_LIST_MESSAGE));
                ProductManager.getInstance(this).fetchCuratedList(false);
            }
        }
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    // Put the notification into the notification bar.
    private void sendNotification(String msg, Notifier.NotificationType notificationType) {
        NotificationManager mNotificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(this, HomeActivity.class);
        // The enum goes in as a Serializable extra under the same "type" key the push message
        // used.
        intent.putExtra("type", notificationType);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and overwrites its
        // extras on each notification.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        int icon = R.drawable.ic_notification;
        if (notificationType.equals(Notifier.NotificationType.CURATED_LISTS)) {
        }

        // The vibrate pattern alternates off and on durations in milliseconds: wait 500, vibrate
        // 500, wait 500.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(icon)
                        .setContentTitle(getString(R.string.app_name))
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                        .setVibrate(new long[]{500, 500, 500})
                        .setAutoCancel(true)
                        .setContentText(msg);

        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }
}
