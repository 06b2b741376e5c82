/*
 * Reacts to connectivity broadcasts. When the attached NetworkInfo reports CONNECTED, it sends a
 * local broadcast announcing the change and then asks ProductManager to fetch products from the
 * server. The fetch callback routes failures to sendErrorMessage and success to
 * sendGetAdapterMessage, both on the ProductManager instance for the same context.
 */
package com.belvara.bijou.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.belvara.bijou.OnTaskCompleteListener;
import com.belvara.bijou.data.model.BijouError;
import com.belvara.bijou.data.model.ProductManager;

public class NetworkStateReceiver extends BroadcastReceiver {

    public static final String ACTION_CONNECTION_CHANGE = "";

    @Override
    public void onReceive(final Context context, final Intent intent) {

        if (intent.getExtras() != null) {
            // The network info is read from the extras by key; an intent that lacks it yields null
            // and falls through without action.
            NetworkInfo ni = (NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
            if (ni != null && ni.getState() == NetworkInfo.State.CONNECTED) {
                // The local broadcast goes out before the fetch is requested, so it never waits on
                // the fetch result.
                sendMessage(context);
                checkForNewProducts(context);
            } else if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE)) {
            }
        }
    }

    private void checkForNewProducts(final Context context) {
        ProductManager.getInstance(context).getProductsFromServer(new OnTaskCompleteListener() {

            @Override
            public void onError(BijouError connectionError, String error) {
                ProductManager.getInstance(context).sendErrorMessage(connectionError, error);
            }

            @Override
            public void onComplete(Bundle params) {
                ProductManager.getInstance(context).sendGetAdapterMessage();
            }
        });
    }

    public synchronized void sendMessage(Context context) {
        Intent intent = new Intent(ACTION_CONNECTION_CHANGE);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
