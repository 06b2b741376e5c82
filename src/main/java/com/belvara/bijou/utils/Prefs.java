package com.belvara.bijou.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Collections;
import java.util.Set;

/**
 * {@link SharedPreferences} wrapper for easier saving and fetching of values.
 */
public class Prefs {


    /**
     * Get an instance of the {@link SharedPreferences}.
     *
     * @param context the application {@link Context}
     * @return an object with access to stored preferences
     */
    private static SharedPreferences getPreferences(Context context) {
        // Every key lives in this one private file. Renaming the file loses all stored values.
        return context.getSharedPreferences("com.belvara.theedit.", Context.MODE_PRIVATE);
    }

    /**
     * Saves a {@code boolean} to the {@link SharedPreferences}.
     *
     * @param context the application {@link Context}
     * @param prefKey the key of the preference
     * @param value   the value to save
     * @return {@code true} if the value was saved, {@code false} otherwise
     */
    public static boolean saveBooleanToPref(Context context, String prefKey, boolean value) {
        SharedPreferences settings = Prefs.getPreferences(context);
        // Each save opens its own editor and uses commit(), which writes to disk synchronously on
        // the calling thread. Saving several keys means several separate writes, not one atomic
        // write.
        return settings.edit().putBoolean(prefKey, value).commit();
    }

    /**
     * Get a {@code boolean} from the {@link SharedPreferences}.
     *
     * @param context  the application {@link Context}
     * @param prefKey  the key of the preference
     * @param defValue the default return value if nothing was found in the preferences
     * @return the stored {@code boolean} value if it was found, {@code defValue} otherwise
     */
    public static boolean getBooleanFromPref(Context context, String prefKey,
                                             boolean defValue) {
        SharedPreferences settings = Prefs.getPreferences(context);
        // A key stored with a different type makes this throw ClassCastException instead of
        // returning defValue.
        return settings.getBoolean(prefKey, defValue);
    }

    /**
     * Saves a {@link String} to the {@link SharedPreferences}.
     *
     * @param context the application {@link Context}
     * @param prefKey the key of the preference
     * @param value   the value to save
     * @return {@code true} if the value was saved, {@code false} otherwise
     */
    public static boolean saveStringToPref(Context context, String prefKey, String value) {
        SharedPreferences settings = Prefs.getPreferences(context);
        // Passing a null value removes the key rather than storing null.
        return settings.edit().putString(prefKey, value).commit();
    }

    /**
     * Get a {@link String} from the {@link SharedPreferences}.
     *
     * @param context  the application {@link Context}
     * @param prefKey  the key of the preference
     * @param defValue the default return value if nothing was found in the preferences
     * @return the stored {@link String} if it was found, {@code defValue} otherwise
     */
    public static String getStringFromPref(Context context, String prefKey, String defValue) {
        SharedPreferences settings = Prefs.getPreferences(context);
        return settings.getString(prefKey, defValue);
    }

    /**
     * Saves an {@code int} to the {@link SharedPreferences}.
     *
     * @param context the application {@link Context}
     * @param prefKey the key of the preference
     * @param value   the value to save
     * @return {@code true} if the value was saved, {@code false} otherwise
     */
    public static boolean saveIntToPref(Context context, String prefKey, int value) {
        SharedPreferences settings = Prefs.getPreferences(context);
        return settings.edit().putInt(prefKey, value).commit();
    }

    /**
     * Get an {@code int} from the {@link SharedPreferences}.
     *
     * @param context  the application {@link Context}
     * @param prefKey  the key of the preference
     * @param defValue the default return value if nothing was found in the preferences
     * @return the stored {@code int} value if it was found, {@code defValue} otherwise
     */
    public static int getIntFromPref(Context context, String prefKey, int defValue) {
        SharedPreferences settings = Prefs.getPreferences(context);
        // A key written by saveLongToPref cannot be read back here; ints and longs are distinct
        // stored types.
        return settings.getInt(prefKey, defValue);
    }

    /**
     * Saves a {@code long} to the {@link SharedPreferences}.
     *
     * @param context the application {@link Context}
     * @param prefKey the key of the preference
     * @param value   the value to save
     * @return {@code true} if the value was saved, {@code false} otherwise
     */
    public static boolean saveLongToPref(Context context, String prefKey, long value) {
        SharedPreferences settings = Prefs.getPreferences(context);
        return settings.edit().putLong(prefKey, value).commit();
    }

    /**
     * Saves a {@link Set<String>} to the {@link SharedPreferences}.
     *
     * @param context the application {@link Context}
     * @param prefKey the key of the preference
     * @param value   the value to save
     * @return {@code true} if the value was saved, {@code false} otherwise
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static boolean saveStringSetToPref(Context context, String prefKey, Set<String> value) {
        SharedPreferences settings = Prefs.getPreferences(context);
        return settings.edit().putStringSet(prefKey, value).commit();
    }

    /**
     * Get a {@code long} from the {@link SharedPreferences}.
     *
     * @param context  the application {@link Context}
     * @param prefKey  the key of the preference
     * @param defValue the default return value if nothing was found in the preferences
     * @return the stored {@code long} if it was found, {@code defValue} otherwise
     */
    public static long getLongFromPref(Context context, String prefKey, long defValue) {
        SharedPreferences settings = Prefs.getPreferences(context);
        return settings.getLong(prefKey, defValue);
    }

    /**
     * Get a {@link Set<String>} from the {@link SharedPreferences}.
     *
     * @param context the application {@link Context}
     * @param prefKey the key of the preference
     * @return the stored {@link Set<String>}
     */
    @SuppressWarnings("unchecked")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static Set<String> getStringSetFromPref(Context context, String prefKey) {
        SharedPreferences settings = Prefs.getPreferences(context);
        // A missing key yields an empty set, never null. Neither the default nor the returned set
        // should be modified; Collections.EMPTY_SET rejects additions with
        // UnsupportedOperationException.
        return settings.getStringSet(prefKey, Collections.EMPTY_SET);
    }

    /**
     * Removes a value from the {@link SharedPreferences}.
     *
     * @param context the application {@link Context}
     * @param prefKey the key of the preference
     * @return {@code true} if the value was removed, {@code false} otherwise
     */
    public static boolean removeFromPref(Context context, String prefKey) {
        SharedPreferences settings = getPreferences(context);
        // Removing a key that is not stored is not an error.
        return settings.edit().remove(prefKey).commit();
    }
}
