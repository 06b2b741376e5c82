/*
 * Counts swipes in a persisted preference and, once the count reaches ten, shows a dialog offering
 * registration. Choosing register calls showLoginScreen, which only logs; cancel does nothing.
 */
package com.belvara.bijou.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.belvara.bijou.R;

public class LoginTrigger {

    /**
     * The count is never reset here, so every swipe from the tenth on shows the dialog again:
     * counts 10, 11 and 12 all pass the check.
     */
    public static void incrementSwipeCount(Context context) {
        int value = Prefs.getIntFromPref(context, "loginSwipeCount", 0);
        value++;
        Prefs.saveIntToPref(context, "loginSwipeCount", value);
        checkForLoginAfterSwipe(value, context);
    }

    public static void showLoginScreen(boolean addedToBag) {
        Logger.i("LoginTrigger", "Show Login Screen");
    }

    /**
     * The context must be able to host a dialog, such as an Activity, because AlertDialog needs a
     * window token.
     */
    private static void checkForLoginAfterSwipe(final int value, Context context) {
        if (value >= 10) {
            new AlertDialog.Builder(context)
                    .setMessage("Would you like to register and save your details for future purchase?")
                    .setPositiveButton(R.string.button_dialog_register, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showLoginScreen(false);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .show();
        }
    }

}
