/*
 * Static accessors that store the current user's id, name, email and account flags through Prefs,
 * so each value outlives the process and each call needs a Context. Boolean flags default to
 * false, and name and email default to null when never set.
 */
package com.belvara.bijou.data.model;

import android.content.Context;

import com.belvara.bijou.utils.Constants;
import com.belvara.bijou.utils.Prefs;

import java.util.UUID;

public class User
{
    /**
     * Creates and saves a random UUID on the first call with none stored, so later calls return
     * that same id.
     */
    public static String getUserId(Context context) {
        String uuid = Prefs.getStringFromPref(context, Constants.PREF_USER_ID, null);

        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            setUserId(context, uuid);
        }

        return uuid;
    }

    /**
     * A null id is replaced with a fresh random UUID before saving.
     */
    public static void setUserId(Context context, String userId) {
        Prefs.saveStringToPref(context, Constants.PREF_USER_ID, userId == null ? UUID.randomUUID().toString() : userId);
    }

    /**
     * Stored under a literal key, not a Constants entry, so reader and writer must keep the same
     * string.
     */
    public static boolean isFacebookUser(Context context) {
        return Prefs.getBooleanFromPref(context, "is_facebook_user", false);
    }

    public static void setIsFacebookUser(Context context, boolean isFacebookUser) {
        Prefs.saveBooleanToPref(context, "is_facebook_user", isFacebookUser);
    }

    public static boolean isLoggedIn(Context context) {
        return Prefs.getBooleanFromPref(context, "is_logged_in", false);
    }

    public static void setIsUserLoggedIn(Context context, boolean isUserLoggedIn) {
        Prefs.saveBooleanToPref(context, "is_logged_in", isUserLoggedIn);
    }

    public static boolean hasRegisteredWithStripe(Context context) {
        return Prefs.getBooleanFromPref(context, "hasRegistered", false);
    }

    public static void setHasRegisteredWithStripe(Context context, boolean hasRegistered) {
        Prefs.saveBooleanToPref(context, "hasRegistered", hasRegistered);
    }

    public static void setName(Context context, String name) {
        Prefs.saveStringToPref(context, Constants.PREF_USER_NAME, name);
    }

    public static String getName(Context context) {
        return Prefs.getStringFromPref(context, Constants.PREF_USER_NAME, null);
    }

    public static void setEmailAddress(Context context, String email) {
        Prefs.saveStringToPref(context, Constants.PREF_USER_EMAIL, email);
    }

    public static String getEmailAddress(Context context) {
        return Prefs.getStringFromPref(context, Constants.PREF_USER_EMAIL, null);
    }
}
