package com.belvara.bijou.service;

import android.app.IntentService;
import android.content.Intent;

import com.belvara.bijou.data.model.Notifier;
import com.belvara.bijou.data.model.User;
import com.belvara.bijou.network.GenericApi;
import com.belvara.bijou.network.SimpleHttpResponse;
import com.belvara.bijou.utils.Logger;
import com.belvara.bijou.utils.Prefs;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Gets this installation's GCM registration id, keeps it for {@link Notifier}, and registers it
 * with the server together with the active notification types. Started at every app start.
 */
public class RegisterForGcmService extends IntentService {

    private static final String TAG = "RegisterForGcmService";

    /**
     * The project number of the app's GCM sender.
     */
    private static final String GCM_SENDER_ID = "493817152066";

    /**
     * Preference key of the registration id; Notifier reads it to re-register on changes.
     */
    public static final String PREF_GCM_REGISTRATION_ID = "com.belvara.theedit.PREF_GCM_REGISTRATION_ID";

    public RegisterForGcmService() {
        super("RegisterForGcmService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String registrationId;
        try {
            registrationId = GoogleCloudMessaging.getInstance(this).register(GCM_SENDER_ID);
        } catch (IOException e) {
            Logger.w(TAG, "GCM registration failed: " + e.getMessage());
            return;
        }

        // Same lock as Notifier's updates, so the settings reach the server in order.
        synchronized (Notifier.class) {
            Prefs.saveStringToPref(this, PREF_GCM_REGISTRATION_ID, registrationId);
            ArrayList<Notifier.NotificationType> activeTypes = Notifier.getActiveNotificationTypes(this);
            SimpleHttpResponse response = GenericApi.registerForPushNotifications(User.getUserId(this), registrationId, activeTypes);
            if (response == null || !response.isSuccess()) {
                Logger.w(TAG, "push registration not sent: " + (response == null ? "no response" : response.getStatusCode()));
            } else {
                Logger.i(TAG, "registered for push notifications: " + activeTypes);
            }
        }
    }
}
