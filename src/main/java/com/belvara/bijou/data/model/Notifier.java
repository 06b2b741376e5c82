package com.belvara.bijou.data.model;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.belvara.bijou.network.GenericApi;
import com.belvara.bijou.network.SimpleHttpResponse;
import com.belvara.bijou.service.RegisterForGcmService;
import com.belvara.bijou.utils.Constants;
import com.belvara.bijou.utils.Logger;
import com.belvara.bijou.utils.Prefs;
import com.belvara.bijou.views.ToasterPopup;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Push notification settings: a global switch plus one flag per notification type, kept in the
 * app's preferences. The server is told which types to push whenever the active types change.
 */
public class Notifier {

    private static final String TAG = "Notifier";

    /**
     * Prefix of the per-type flag keys; the type's wire value is appended.
     */
    private static final String PREF_NOTIFICATION_ACTIVE = "com.belvara.theedit.PREF_NOTIFICATION_ACTIVE_";

    /**
     * One thread, so the settings reach the server in the order they were changed.
     */
    private static final ExecutorService REGISTRATION_EXECUTOR = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "NotifierRegistration");
            thread.setDaemon(true);
            return thread;
        }
    });

    public enum NotificationType {
        CURATED_LISTS("curatedLists");

        /**
         * The GCM "type" extra and the "allowed" value sent to the server.
         */
        private final String value;

        NotificationType(String value) {
            this.value = value;
        }

        public String value() {
            return value;
        }
    }

    /**
     * The global switch; pushes are dropped while it is off.
     */
    public static boolean isEnabled(Context context) {
        return Prefs.getBooleanFromPref(context, Constants.PREF_RECEIVE_NOTIFICATIONS, true);
    }

    /**
     * True when notifications are enabled and this type is switched on.
     */
    public static boolean isActive(Context context, NotificationType type) {
        return isEnabled(context) && Prefs.getBooleanFromPref(context, PREF_NOTIFICATION_ACTIVE + type.value(), false);
    }

    /**
     * Switches the type on, and notifications with it.
     */
    public static void activateNotification(Context context, NotificationType type) {
        ArrayList<NotificationType> before = getActiveNotificationTypes(context);
        Prefs.saveBooleanToPref(context, Constants.PREF_RECEIVE_NOTIFICATIONS, true);
        Prefs.saveBooleanToPref(context, PREF_NOTIFICATION_ACTIVE + type.value(), true);
        updateServerIfChanged(context, before);
    }

    public static void deactivateNotification(Context context, NotificationType type) {
        ArrayList<NotificationType> before = getActiveNotificationTypes(context);
        Prefs.saveBooleanToPref(context, PREF_NOTIFICATION_ACTIVE + type.value(), false);
        updateServerIfChanged(context, before);
    }

    /**
     * Turns the global switch off; the per-type flags are kept.
     */
    public static void disableNotifications(Context context) {
        ArrayList<NotificationType> before = getActiveNotificationTypes(context);
        Prefs.saveBooleanToPref(context, Constants.PREF_RECEIVE_NOTIFICATIONS, false);
        updateServerIfChanged(context, before);
    }

    /**
     * The types the server may push: none while notifications are disabled.
     */
    public static ArrayList<NotificationType> getActiveNotificationTypes(Context context) {
        ArrayList<NotificationType> activeTypes = new ArrayList<>();
        for (NotificationType type : NotificationType.values()) {
            if (isActive(context, type)) {
                activeTypes.add(type);
            }
        }
        return activeTypes;
    }

    /**
     * Builds a popup with the message and buttons, added at the bottom of root. It starts hidden;
     * the caller shows and dismisses it. A null listener only closes the popup.
     */
    public static ToasterPopup getPopupView(Activity activity, FrameLayout root, String message, String positiveText, String negativeText,
                                            View.OnClickListener onPositive, View.OnClickListener onNegative) {
        ToasterPopup popup = new ToasterPopup(activity);
        popup.setMessage(message);
        popup.setPositiveButton(positiveText, onPositive);
        popup.setNegativeButton(negativeText, onNegative);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        root.addView(popup, params);
        return popup;
    }

    private static void updateServerIfChanged(Context context, ArrayList<NotificationType> before) {
        if (before.equals(getActiveNotificationTypes(context))) {
            return;
        }
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        REGISTRATION_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                sendSettingsToServer(appContext);
            }
        });
    }

    /**
     * Reads the settings at send time, so the last request always carries the latest ones. Without
     * a GCM registration id nothing is sent: RegisterForGcmService sends the settings once it has
     * one (it holds the same lock).
     */
    private static void sendSettingsToServer(Context context) {
        synchronized (Notifier.class) {
            String registrationId = Prefs.getStringFromPref(context, RegisterForGcmService.PREF_GCM_REGISTRATION_ID, null);
            if (registrationId == null) {
                Logger.i(TAG, "no GCM registration id yet; settings are sent on registration");
                return;
            }
            ArrayList<NotificationType> activeTypes = getActiveNotificationTypes(context);
            SimpleHttpResponse response = GenericApi.registerForPushNotifications(User.getUserId(context), registrationId, activeTypes);
            if (response == null || !response.isSuccess()) {
                Logger.w(TAG, "notification settings not sent: " + (response == null ? "no response" : response.getStatusCode()));
            } else {
                Logger.i(TAG, "notification settings sent: " + activeTypes);
            }
        }
    }
}
