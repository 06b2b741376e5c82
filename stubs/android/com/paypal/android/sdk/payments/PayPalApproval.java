// Stand-in for the PayPal payment approval service (com.paypal.android.sdk.payments).
// Answers unpaid (onCancelled) unless a test in this package sets the approver.
package com.paypal.android.sdk.payments;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.math.BigDecimal;

public class PayPalApproval {

    public interface Listener {
        void onApproved(String paymentId);

        void onCancelled();
    }

    /** Decides a request: a payment id when the payment is approved, null when it is not. */
    interface Approver {
        String approve(BigDecimal amount, String currency);
    }

    /** Only test code in this package replaces it. */
    static Approver approver = new Approver() {
        @Override
        public String approve(BigDecimal amount, String currency) {
            return null;
        }
    };

    private PayPalApproval() {
    }

    /** The answer is posted to the main looper, after the caller has returned. */
    public static void requestApproval(Activity activity, final BigDecimal amount, final String currency,
                                       String description, final Listener listener) {
        Log.i("PayPalApproval", "approval asked for " + amount + " " + currency + " (" + description + ")");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String paymentId = approver.approve(amount, currency);
                if (paymentId != null) {
                    listener.onApproved(paymentId);
                } else {
                    listener.onCancelled();
                }
            }
        });
    }
}
