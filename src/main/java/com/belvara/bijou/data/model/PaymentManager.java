package com.belvara.bijou.data.model;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.belvara.bijou.OnTaskCompleteListener;
import com.belvara.bijou.data.db.OrderHistoryDataSource;
import com.belvara.bijou.data.db.ProductDataSource;
import com.belvara.bijou.data.db.ShippingAddressDataSource;
import com.belvara.bijou.data.db.UserCardDataSource;
import com.belvara.bijou.network.PaymentApi;
import com.belvara.bijou.network.SimpleHttpResponse;
import com.belvara.bijou.utils.Logger;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import com.stripe.exception.APIConnectionException;
import com.stripe.exception.APIException;
import com.stripe.exception.AuthenticationException;
import com.stripe.exception.CardException;
import com.stripe.exception.InvalidRequestException;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Pays orders (saved card, new card through a Stripe token, or PayPal), keeps what a successful
 * order leaves behind (order history, purchased products, the new card and the user's details),
 * and manages the user's saved card and shipping addresses. Network work runs off the main
 * thread; every listener is called on the main thread.
 */
public class PaymentManager {

    private static final String TAG = "PaymentManager";

    private static final String STRIPE_PUBLISHABLE_KEY = "pk_test_6pRNASCoBOKtIshFeQd4XMUh";

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String stripeKey;

    public interface OnPaymentListener {
        void onSuccess(Invoice invoice);

        void onError(BijouError error, String message);

        void onCancel();
    }

    public interface OnAddressesLoadedListener {
        void onLoaded(ArrayList<Address> addresses);
    }

    public PaymentManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.stripeKey = STRIPE_PUBLISHABLE_KEY;
    }

    /**
     * With no card, pays with the card the server holds for this user; with a card, pays with a
     * Stripe token for it and keeps the card on success.
     */
    public void pay(final Card card, final Invoice invoice, final OnPaymentListener listener) {
        final String userId = User.getUserId(context);
        if (card == null) {
            runInBackground(new Runnable() {
                @Override
                public void run() {
                    SimpleHttpResponse response = PaymentApi.makeFollowOnPayment(userId, invoice);
                    handleOrderResponse(response, invoice, null, listener);
                }
            });
            return;
        }

        // stripe-android's task binds its result handler to the looper of the thread that first
        // loads it, so the token is requested from the main thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    new Stripe(stripeKey).createToken(card, new TokenCallback() {
                        @Override
                        public void onSuccess(final Token token) {
                            runInBackground(new Runnable() {
                                @Override
                                public void run() {
                                    SimpleHttpResponse response = PaymentApi.makeInitialPayment(userId, token, invoice);
                                    handleOrderResponse(response, invoice, card, listener);
                                }
                            });
                        }

                        @Override
                        public void onError(Exception error) {
                            Logger.w(TAG, "Stripe token failed: " + error);
                            postError(listener, getTokenError(error), error.getMessage());
                        }
                    });
                } catch (AuthenticationException e) {
                    Logger.e(TAG, "Stripe key refused: " + e.getMessage());
                    postError(listener, BijouError.NOT_AUTHENTICATED, e.getMessage());
                } catch (RuntimeException e) {
                    Logger.e(TAG, "Stripe token not requested: " + e);
                    postError(listener, BijouError.UNKNOWN_ERROR, e.toString());
                }
            }
        });
    }

    /**
     * Sends an order that PayPal has approved under paymentId.
     */
    public void payWithPayPal(final Invoice invoice, final String paymentId, final OnPaymentListener listener) {
        final String userId = User.getUserId(context);
        runInBackground(new Runnable() {
            @Override
            public void run() {
                SimpleHttpResponse response = PaymentApi.sendPaypalPaymentInfo(paymentId, userId, invoice);
                handleOrderResponse(response, invoice, null, listener);
            }
        });
    }

    /**
     * Reads the user's saved addresses from the DB and answers at once, on the caller's thread.
     */
    public void getUserShippingAddresses(OnAddressesLoadedListener listener) {
        ShippingAddressDataSource addressDataSource = new ShippingAddressDataSource(context);
        addressDataSource.open();
        ArrayList<Address> addresses = addressDataSource.getListOfAllShippingAddresses(User.getUserId(context));
        addressDataSource.close();
        listener.onLoaded(addresses);
    }

    /**
     * Deletes the user's card on the server, then the local copy.
     */
    public void deleteCard(final String userId, final String last4, final OnTaskCompleteListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final SimpleHttpResponse response = PaymentApi.deletePaymentCard(userId);
                if (response != null && response.isSuccess()) {
                    UserCardDataSource cardDataSource = new UserCardDataSource(context);
                    cardDataSource.open();
                    cardDataSource.deleteCard(last4, userId);
                    cardDataSource.close();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onComplete(null);
                        }
                    });
                } else {
                    final BijouError error = getResponseError(response);
                    final String message = getResponseMessage(response);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(error, message);
                        }
                    });
                }
            }
        }, TAG).start();
    }

    /**
     * Runs on a background thread. A 2xx answer with an "orderId" is a success.
     */
    private void handleOrderResponse(SimpleHttpResponse response, final Invoice invoice, Card newCard, final OnPaymentListener listener) {
        String orderId = null;
        if (response != null && response.isSuccess()) {
            JSONObject body = response.toJSONObject();
            if (body != null) {
                orderId = body.optString("orderId", null);
            }
        }
        if (orderId == null || orderId.isEmpty()) {
            BijouError error = response != null && response.isSuccess() ? BijouError.UNKNOWN_ERROR : getResponseError(response);
            Logger.w(TAG, "order failed: " + error + " " + getResponseMessage(response));
            postError(listener, error, getResponseMessage(response));
            return;
        }

        invoice.setOrderId(orderId);
        if (newCard != null) {
            keepNewCard(invoice, newCard);
        }
        keepOrder(invoice, orderId);

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(invoice);
            }
        });
    }

    /**
     * After a first payment: the card summary, the user's name and email, and that the server
     * now holds a card for this user.
     */
    private void keepNewCard(Invoice invoice, Card card) {
        String userId = User.getUserId(context);
        Address billingAddress = invoice.getBillingAddress();
        if (billingAddress != null) {
            // The server holds one card per user, the one just paid with, and the screens use the
            // first stored card: the new card replaces any older one.
            UserCardDataSource cardDataSource = new UserCardDataSource(context);
            cardDataSource.open();
            cardDataSource.beginTransaction();
            try {
                cardDataSource.deleteAllCards(userId);
                cardDataSource.insertCard(billingAddress, card, getNumberOfDigits(card), userId);
                cardDataSource.setTransactionSuccessful();
            } finally {
                cardDataSource.endTransaction();
                cardDataSource.close();
            }
        } else {
            Logger.w(TAG, "no billing address; card not kept");
        }
        User.setName(context, invoice.getName());
        User.setEmailAddress(context, invoice.getEmail());
        User.setHasRegisteredWithStripe(context, true);
        FacebookLogging.logPaymentValidated(context);
    }

    /**
     * The order into the history and its products marked purchased.
     */
    private void keepOrder(Invoice invoice, String orderId) {
        ArrayList<Product> products = invoice.getProducts() != null ? invoice.getProducts() : new ArrayList<Product>();

        OrderHistoryDataSource orderHistoryDataSource = new OrderHistoryDataSource(context);
        orderHistoryDataSource.open();
        orderHistoryDataSource.insertOrderHistory(new OrderHistory(0, orderId, products, System.currentTimeMillis()));
        orderHistoryDataSource.close();

        ProductDataSource productDataSource = new ProductDataSource(context);
        productDataSource.open();
        for (Product product : products) {
            product.setStatus(Product.STATUS_PURCHASED);
            productDataSource.updateStatus(product.getId(), Product.STATUS_PURCHASED);
        }
        productDataSource.close();

        double total = invoice.getTotal() != null ? invoice.getTotal().doubleValue() : 0;
        FacebookLogging.logPurchaseComplete(context, products.size(), total, orderId);
    }

    private static int getNumberOfDigits(Card card) {
        String number = card.getNumber();
        int digits = 0;
        if (number != null) {
            for (int i = 0; i < number.length(); i++) {
                if (Character.isDigit(number.charAt(i))) digits++;
            }
        }
        return digits > 0 ? digits : 16;
    }

    /**
     * Never null. No response means no connection; otherwise the server's "error" when it names
     * a BijouError.
     */
    private static BijouError getResponseError(SimpleHttpResponse response) {
        if (response == null) {
            return BijouError.NO_CONNECTION;
        }
        String error = response.getError();
        if (error != null && !error.isEmpty()) {
            try {
                return BijouError.valueOf(error);
            } catch (IllegalArgumentException e) {
                // not one of ours
            }
        }
        return response.getStatusCode() >= 500 ? BijouError.SERVER_ISSUE : BijouError.UNKNOWN_ERROR;
    }

    private static String getResponseMessage(SimpleHttpResponse response) {
        if (response == null) {
            return "No response from the server";
        }
        String error = response.getError();
        return error != null && !error.isEmpty() ? error : "HTTP " + response.getStatusCode();
    }

    private static BijouError getTokenError(Exception error) {
        if (error instanceof CardException) {
            return BijouError.CARD_DECLINED;
        } else if (error instanceof APIConnectionException) {
            return BijouError.NO_CONNECTION;
        } else if (error instanceof AuthenticationException) {
            return BijouError.NOT_AUTHENTICATED;
        } else if (error instanceof InvalidRequestException) {
            return BijouError.INVALID_REQUEST;
        } else if (error instanceof APIException) {
            return BijouError.SERVER_ISSUE;
        }
        return BijouError.UNKNOWN_ERROR;
    }

    private void postError(final OnPaymentListener listener, final BijouError error, final String message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onError(error, message);
            }
        });
    }

    /**
     * Runs an order off the main thread.
     */
    private void runInBackground(Runnable orderWork) {
        new Thread(orderWork, TAG).start();
    }
}
