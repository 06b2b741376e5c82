// Stand-in for Google Play services' availability check (com.google.android.gms.common).
// This build ships the services it uses (GCM, analytics) as stand-ins, so they are always available.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {

    /**
     * The services the app uses are the stand-ins compiled with it, so they are present on every
     * device the app runs on.
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /**
     * A plain dialog telling the user the services are missing; closing it only dismisses it.
     * The request code would be the one to report a resolution with; there is none to start here.
     */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setTitle("Google Play services")
                .setMessage("Google Play services are missing or out of date on this device (error "
                        + errorCode + ").")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
