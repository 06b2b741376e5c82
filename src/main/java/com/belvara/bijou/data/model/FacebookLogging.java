/*
 * Sends app events to Facebook's AppEventsLogger, covering app activation, shopping steps and
 * checkout progress. Each event method makes a fresh logger for the given context, fills a Bundle
 * with standard Facebook parameter keys and logs a standard event name, passing a money amount as
 * the value to sum where there is one. Every method that sends an amount tags it with GBP as the
 * currency.
 */
package com.belvara.bijou.data.model;

import android.content.Context;
import android.os.Bundle;

import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;

public class FacebookLogging {

    public static void logAppActivation(Context context, boolean activated) {
        if (activated) {
            AppEventsLogger.activateApp(context);
        } else {
            AppEventsLogger.deactivateApp(context);
        }
    }

    public static void logAddToBag(Context context, Product product) {
        AppEventsLogger logger = AppEventsLogger.newLogger(context);
        Bundle parameters = new Bundle();

        parameters.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, "GBP");
        // The product's category id fills the content type slot and its id the content id, and the
        // event value is the product price as a double, so a price of 25.50 logs 25.5.
        parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, product.getCategoryId());
        parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, product.getId());

        logger.logEvent(AppEventsConstants.EVENT_NAME_ADDED_TO_CART, product.getPrice().getValue().doubleValue(), parameters);
    }

    public static void logAddToWishlist(Context context, Product product) {
        AppEventsLogger logger = AppEventsLogger.newLogger(context);
        Bundle parameters = new Bundle();

        parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, product.getCategoryId());
        parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, product.getId());
        parameters.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, "GBP");

        logger.logEvent(AppEventsConstants.EVENT_NAME_ADDED_TO_WISHLIST, product.getPrice().getValue().doubleValue(), parameters);
    }

    /**
     * @param numItems - Number of items in the cart
     * @param totalPrice - The total price for the items in the cart
     */
    public static void logPurchaseStarted(Context context, int numItems, double totalPrice, boolean subsequentPayment) {
        AppEventsLogger logger = AppEventsLogger.newLogger(context);
        Bundle parameters = new Bundle();

        parameters.putInt(AppEventsConstants.EVENT_PARAM_NUM_ITEMS, numItems);
        // Reports 1 when subsequentPayment is true and 0 otherwise, as the payment-info-available
        // flag.
        parameters.putInt(AppEventsConstants.EVENT_PARAM_PAYMENT_INFO_AVAILABLE,
                subsequentPayment ? 1 : 0 );
        parameters.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, "GBP");

        logger.logEvent(AppEventsConstants.EVENT_NAME_INITIATED_CHECKOUT, totalPrice, parameters);
    }

    /**
     * @param numItems - Number of items in the cart
     * @param totalPrice - The total price for the items in the cart
     * @param orderId - The receipt ID for this purchase
     */
    public static void logPurchaseComplete(Context context, int numItems, double totalPrice, String orderId) {
        AppEventsLogger logger = AppEventsLogger.newLogger(context);
        Bundle parameters = new Bundle();

        // The order id goes in the content id slot, so purchase events identify the receipt rather
        // than a product.
        parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID , orderId);
        parameters.putInt(AppEventsConstants.EVENT_PARAM_NUM_ITEMS , numItems);
        parameters.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, "GBP");

        logger.logEvent(AppEventsConstants.EVENT_NAME_PURCHASED, totalPrice, parameters);
    }

    public static void logPaymentValidated(Context context) {
        AppEventsLogger logger = AppEventsLogger.newLogger(context);
        Bundle parameters = new Bundle();

        parameters.putInt(AppEventsConstants.EVENT_PARAM_SUCCESS, 1);

        logger.logEvent(AppEventsConstants.EVENT_NAME_ADDED_PAYMENT_INFO, parameters);
        // Flush pushes the queued events out right away instead of waiting for the logger's own
        // batching.
        logger.flush();
    }

}
