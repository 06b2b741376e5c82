/*
 * Takes the products, total, shipping and the PayPal and buy-now flags from the intent, then picks
 * one of three payment paths: PayPal approval, the embedded BuyNowDialogFragment when a saved card
 * exists, or a new-card form with its own DeliveryAddressSelectionFragment. PayPal and new-card
 * payments go through PaymentManager and report back to onPaymentListener, while the embedded
 * fragment reports through the BuyNowDialogListener callbacks. Each finished attempt goes to
 * showOrderResult, which stores the outcome in a field kept across recreation and opens
 * OrderResultActivity for a result. When that screen returns, onActivityResult turns the stored
 * outcome into RESULT_OK, RESULT_CANCELED or, for a declined PayPal payment, a new approval
 * request.
 */
package com.belvara.bijou.activities;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.belvara.bijou.BijouApp;
import com.belvara.bijou.R;
import com.belvara.bijou.data.db.UserCardDataSource;
import com.belvara.bijou.data.model.Address;
import com.belvara.bijou.data.model.BijouError;
import com.belvara.bijou.data.model.Invoice;
import com.belvara.bijou.data.model.PaymentManager;
import com.belvara.bijou.data.model.Price;
import com.belvara.bijou.data.model.Product;
import com.belvara.bijou.data.model.User;
import com.belvara.bijou.data.model.UserCard;
import com.belvara.bijou.fragments.BuyNowDialogFragment;
import com.belvara.bijou.fragments.DeliveryAddressSelectionFragment;
import com.belvara.bijou.network.NetworkClient;
import com.belvara.bijou.utils.Constants;
import com.belvara.bijou.utils.Utils;
import com.paypal.android.sdk.payments.PayPalApproval;
import com.stripe.android.model.Card;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * Pays for the products it is given (Constants.PRODUCT_LIST, IS_PAYPAL, TOTAL_AMT, SHIPPING_AMT and
 * INTENT_IS_BUY_NOW): through PayPal, with the saved card (BuyNowDialogFragment embedded), or with
 * a new card entered here. The outcome is shown by OrderResultActivity. This activity answers
 * RESULT_OK only when an order was made.
 */
public class PaymentActivity extends UpNavigationActivity implements BuyNowDialogFragment.BuyNowDialogListener {

    private static final String BUY_NOW_TAG = "BuyNowDialogFragment";
    private static final String DELIVERY_TAG = "DeliveryAddressSelectionFragment";
    /**
     * Keys for the two values that onSaveInstanceState keeps across recreation.
     */
    private static final String STATE_NEW_CARD = "isNewCardShown";
    private static final String STATE_OUTCOME = "outcome";
    /**
     * Request code for OrderResultActivity; onActivityResult handles no other code itself.
     */
    private static final int REQUEST_ORDER_RESULT = 1;

    /**
     * Outcome codes stored in outcome. Only OUTCOME_SUCCESS leads to RESULT_OK; OUTCOME_NONE means
     * no result screen is pending.
     */
    private static final int OUTCOME_NONE = 0;
    private static final int OUTCOME_SUCCESS = 1;
    private static final int OUTCOME_DECLINED = 2;
    private static final int OUTCOME_ERROR = 3;

    private ArrayList<Product> products;
    private boolean isPaypal;
    private boolean isBuyNow;
    private BigDecimal totalAmount;
    private BigDecimal shipping;

    private PaymentManager paymentManager;
    private ProgressDialog progressDialog;
    /**
     * Set once the card form has been shown and saved across recreation, so a rotation returns to
     * the form and not to the saved-card screen.
     */
    private boolean isNewCardShown = false;
    /**
     * What the order result screen was opened with, read when it returns.
     */
    private int outcome = OUTCOME_NONE;

    private View paymentContainer, paypalLayout, newCardLayout;
    private EditText cardName, cardEmail, cardNumber, cardExpMonth, cardExpYear, cardCvc;
    private EditText billingStreet, billingCity, billingCounty, billingPostcode;
    private TextView newCardTotal, newCardError, payButton;
    private DeliveryAddressSelectionFragment deliveryAddressSelectionFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
        }

        Intent intent = getIntent();
        products = intent.getParcelableArrayListExtra(Constants.PRODUCT_LIST);
        isPaypal = intent.getBooleanExtra(Constants.IS_PAYPAL, false);
        isBuyNow = intent.getBooleanExtra(Constants.INTENT_IS_BUY_NOW, false);
        totalAmount = (BigDecimal) intent.getSerializableExtra(Constants.TOTAL_AMT);
        shipping = (BigDecimal) intent.getSerializableExtra(Constants.SHIPPING_AMT);
        // Products and total are required, but shipping may be absent and then counts as zero, so
        // the invoices never get a null shipping amount.
        if (products == null || products.isEmpty() || totalAmount == null) {
            throw new RuntimeException("Must provide correct params");
        }
        if (shipping == null) {
            shipping = BigDecimal.ZERO;
        }

        paymentManager = new PaymentManager(this);

        paymentContainer = findViewById(R.id.payment_container);
        paypalLayout = findViewById(R.id.paypal_layout);
        newCardLayout = findViewById(R.id.new_card_layout);
        cardName = (EditText) findViewById(R.id.card_name);
        cardEmail = (EditText) findViewById(R.id.card_email);
        cardNumber = (EditText) findViewById(R.id.card_number);
        cardExpMonth = (EditText) findViewById(R.id.card_exp_month);
        cardExpYear = (EditText) findViewById(R.id.card_exp_year);
        cardCvc = (EditText) findViewById(R.id.card_cvc);
        billingStreet = (EditText) findViewById(R.id.billing_street);
        billingCity = (EditText) findViewById(R.id.billing_city);
        billingCounty = (EditText) findViewById(R.id.billing_county);
        billingPostcode = (EditText) findViewById(R.id.billing_postcode);
        newCardTotal = (TextView) findViewById(R.id.new_card_total);
        newCardError = (TextView) findViewById(R.id.new_card_error);
        payButton = (TextView) findViewById(R.id.new_card_pay);

        // The form's pay button is wired once here, even when the form stays hidden, because
        // showNewCardForm can reveal it later.
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickPayWithNewCard();
            }
        });
        // Cancelling the form answers RESULT_CANCELED, so the caller knows no order was made.
        findViewById(R.id.new_card_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        // Restored before the payment path is chosen below, so the saved flag decides whether the
        // card form comes back.
        if (savedInstanceState != null) {
            isNewCardShown = savedInstanceState.getBoolean(STATE_NEW_CARD);
            outcome = savedInstanceState.getInt(STATE_OUTCOME);
        }

        // PayPal wins over both card paths. Approval is requested only on first creation, so a
        // rotation does not start a second approval.
        if (isPaypal) {
            paypalLayout.setVisibility(View.VISIBLE);
            if (savedInstanceState == null) {
                requestPayPalApproval();
            }
        } else if (isNewCardShown || !hasSavedCard()) {
            // Reached when the form was showing before a recreation or when the user has no saved
            // card.
            showNewCardForm(null);
        } else {
            // After a recreation the fragment manager brings back the embedded fragment, so it is
            // added only once.
            if (savedInstanceState == null) {
                // Added into a container, the fragment runs embedded (not as a dialog) and adds its
                // own delivery address selector.
                BuyNowDialogFragment buyNowDialogFragment = BuyNowDialogFragment.newInstance(totalAmount, shipping, products);
                getFragmentManager().beginTransaction()
                        .add(R.id.payment_container, buyNowDialogFragment, BUY_NOW_TAG)
                        .commit();
            }
            ((BijouApp) getApplication()).recordScreen(Constants.Analytics.Screens.SUBSEQUENT_PAYMENT);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Without these two values a recreated activity would lose track of the form and of a
        // pending result screen.
        outState.putBoolean(STATE_NEW_CARD, isNewCardShown);
        outState.putInt(STATE_OUTCOME, outcome);
    }

    @Override
    protected void onDestroy() {
        // A progress dialog left open by a payment in flight is dismissed before the activity goes
        // away.
        dismissProgress();
        super.onDestroy();
    }

    /**
     * Opens the card table, reads every card stored for the current user id, closes it and answers
     * true if at least one card exists. Called from onCreate, so the read runs on the main thread.
     */
    private boolean hasSavedCard() {
        UserCardDataSource db = new UserCardDataSource(this);
        db.open();
        ArrayList<UserCard> cards = db.getListOfAllCards(User.getUserId(this));
        db.close();
        return !cards.isEmpty();
    }

    /*-----New card-----*/

    /**
     * Shows the card form, with the delivery address chosen so far selected in its address
     * selector.
     */
    private void showNewCardForm(Address deliveryAddress) {
        // The flag is set first so that a later onSaveInstanceState keeps the form as the screen
        // to restore.
        isNewCardShown = true;
        paymentContainer.setVisibility(View.GONE);
        newCardLayout.setVisibility(View.VISIBLE);
        ((BijouApp) getApplication()).recordScreen(Constants.Analytics.Screens.INITIAL_PAYMENT);

        // Name and email are prefilled from the stored user only when the field is empty, so text
        // already typed or restored is kept.
        if (cardName.getText().length() == 0 && User.getName(this) != null) {
            cardName.setText(User.getName(this));
        }
        if (cardEmail.getText().length() == 0 && User.getEmailAddress(this) != null) {
            cardEmail.setText(User.getEmailAddress(this));
        }
        newCardTotal.setText(Price.getPriceString(totalAmount));

        // An already added selector, for example one restored after recreation, is reused before a
        // new one is created, so the wrapper never holds two.
        deliveryAddressSelectionFragment = (DeliveryAddressSelectionFragment) getFragmentManager().findFragmentByTag(DELIVERY_TAG);
        if (deliveryAddressSelectionFragment == null) {
            deliveryAddressSelectionFragment = DeliveryAddressSelectionFragment.getInstance(false);
            getFragmentManager().beginTransaction()
                    .add(R.id.new_card_delivery_wrapper, deliveryAddressSelectionFragment, DELIVERY_TAG)
                    .commit();
        }
        // Set on every call, whether the selector is new or found, so the pay button follows the
        // new-address form.
        deliveryAddressSelectionFragment.setOnShowNewAddressListener(new DeliveryAddressSelectionFragment.OnShowNewAddressListener() {
            @Override
            public void onChanged(boolean isShowing) {
                // No paying while a new delivery address is half entered.
                payButton.setEnabled(!isShowing);
            }
        });
        // The address is null when the form is shown from onCreate; from the saved-card path it
        // carries the delivery address chosen there.
        deliveryAddressSelectionFragment.setAddress(deliveryAddress);
    }

    /**
     * Trimmed, so input made only of spaces counts as blank.
     */
    private static String getText(EditText editText) {
        return editText.getText().toString().trim();
    }

    /**
     * Answers null for blank or non-numeric text such as "ab" instead of throwing, so Card
     * receives null for that part of the expiry.
     */
    private static Integer parseNumber(String text) {
        try {
            return Integer.valueOf(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Marks a blank field; returns whether it has text.
     */
    private boolean checkNotBlank(EditText editText) {
        if (getText(editText).length() == 0) {
            editText.setError(getString(R.string.payment_error_blank));
            return false;
        }
        // Clears an error left from an earlier attempt once the field is filled.
        editText.setError(null);
        return true;
    }

    /**
     * Checks every field, marking each one that is wrong; the card itself is checked by Stripe's
     * Card.
     */
    private boolean validateNewCard(Card card) {
        // Every check runs instead of stopping at the first failure, so all wrong fields are
        // marked in one pass.
        boolean isValid = checkNotBlank(cardName);

        if (!Utils.checkEmail(getText(cardEmail))) {
            cardEmail.setError(getString(R.string.payment_error_email));
            isValid = false;
        } else {
            cardEmail.setError(null);
        }

        if (!card.validateNumber()) {
            cardNumber.setError(getString(R.string.payment_error_card_number));
            isValid = false;
        } else {
            cardNumber.setError(null);
        }

        // Both expiry errors are cleared first. The year is marked only when the month passes but
        // the whole date fails, so at most one of the two shows an error.
        cardExpMonth.setError(null);
        cardExpYear.setError(null);
        if (!card.validateExpMonth()) {
            cardExpMonth.setError(getString(R.string.payment_error_expiry));
            isValid = false;
        } else if (!card.validateExpiryDate()) {
            cardExpYear.setError(getString(R.string.payment_error_expiry));
            isValid = false;
        }

        if (!card.validateCVC()) {
            cardCvc.setError(getString(R.string.payment_error_cvc));
            isValid = false;
        } else {
            cardCvc.setError(null);
        }

        // Every billing field is checked, so each blank one is marked.
        isValid &= checkNotBlank(billingStreet);
        isValid &= checkNotBlank(billingCity);
        isValid &= checkNotBlank(billingCounty);
        isValid &= checkNotBlank(billingPostcode);
        return isValid;
    }

    private void onClickPayWithNewCard() {
        // Refuses to pay while the button is disabled, that is while a new delivery address is
        // half entered in the selector.
        if (!payButton.isEnabled()) {
            return;
        }
        String name = getText(cardName);
        String street = getText(billingStreet);
        String city = getText(billingCity);
        String county = getText(billingCounty);
        String postcode = getText(billingPostcode);
        String cvc = getText(cardCvc);

        // The expiry month and year may be null here when their text is not a number.
        Card card = new Card(getText(cardNumber), parseNumber(getText(cardExpMonth)), parseNumber(getText(cardExpYear)), cvc,
                name, street, null, city, county, postcode, null, null);

        if (!validateNewCard(card)) {
            return;
        }
        // Connectivity is checked only after the fields pass, so field errors are shown first and
        // an earlier connection error is hidden again on success.
        if (!NetworkClient.isConnected(this)) {
            newCardError.setText(R.string.error_no_connection);
            newCardError.setVisibility(View.VISIBLE);
            return;
        }
        newCardError.setVisibility(View.GONE);
        hideKeyboard();

        Address billingAddress = new Address(0, street, city, county, postcode);
        Address deliveryAddress = null;
        // The selector is asked only once it is added. With no selector, or nothing selected, the
        // billing address below doubles as the delivery address.
        if (deliveryAddressSelectionFragment != null && deliveryAddressSelectionFragment.isAdded()) {
            deliveryAddress = deliveryAddressSelectionFragment.getSelectedShippingAddress();
        }
        if (deliveryAddress == null) {
            deliveryAddress = billingAddress;
        }

        // Carries the form's name, email, both addresses, shipping, total, CVC and products to
        // PaymentManager together with the card.
        Invoice invoice = new Invoice();
        invoice.setStoreShippingAddress(false);
        invoice.setName(name);
        invoice.setEmail(getText(cardEmail));
        invoice.setBillingAddress(billingAddress);
        invoice.setShippingAddress(deliveryAddress);
        invoice.setShippingAmount(shipping);
        invoice.setTotal(totalAmount);
        invoice.setCVC(cvc);
        invoice.setProducts(products);

        ((BijouApp) getApplication()).recordEvent(Constants.Analytics.Events.BUY_NOW);

        // The progress dialog stays up until onPaymentListener hears back, which dismisses it on
        // every branch.
        showProgress();
        paymentManager.pay(card, invoice, onPaymentListener);
    }

    /*-----PayPal-----*/

    private void requestPayPalApproval() {
        // One product is described by its title; several use a formatted string filled with the
        // count, for example 3 for three products.
        String description = products.size() == 1 ? products.get(0).getTitle()
                : getString(R.string.payment_paypal_description, products.size());
        // Approval hands its payment id on to be charged. Cancelling leaves with RESULT_CANCELED
        // and makes no order.
        PayPalApproval.requestApproval(this, totalAmount, "GBP", description, new PayPalApproval.Listener() {
            @Override
            public void onApproved(String paymentId) {
                payWithPayPal(paymentId);
            }

            @Override
            public void onCancelled() {
                // Not paid: no order is made.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    private void payWithPayPal(String paymentId) {
        // PayPal holds the buyer's email and address, so the confirmation's contact section stays
        // hidden (it is hidden when both are empty).
        Invoice invoice = new Invoice();
        invoice.setStoreShippingAddress(false);
        invoice.setName(User.getName(this));
        invoice.setEmail("");
        invoice.setShippingAddress(new Address(0, "", "", "", ""));
        invoice.setShippingAmount(shipping);
        invoice.setTotal(totalAmount);
        invoice.setProducts(products);

        // Shares onPaymentListener with the card path, so both paths end in the same result
        // handling.
        showProgress();
        paymentManager.payWithPayPal(invoice, paymentId, onPaymentListener);
    }

    /**
     * Used by the new-card and PayPal paths; the saved-card fragment reports through the
     * BuyNowDialogListener methods below.
     */
    private PaymentManager.OnPaymentListener onPaymentListener = new PaymentManager.OnPaymentListener() {
        @Override
        public void onSuccess(Invoice invoice) {
            dismissProgress();
            showOrderResult(OUTCOME_SUCCESS, invoice, null);
        }

        @Override
        public void onError(BijouError error, String message) {
            dismissProgress();
            // Both kinds of decline become OUTCOME_DECLINED, which sends no error so the result
            // screen offers a retry. Any other error, null included, becomes OUTCOME_ERROR.
            if (BijouError.CARD_DECLINED.equals(error) || BijouError.PAYMENT_DECLINED.equals(error)) {
                showOrderResult(OUTCOME_DECLINED, null, null);
            } else {
                showOrderResult(OUTCOME_ERROR, null, error);
            }
        }

        // Only the PayPal path leaves on cancel. A card payment stays on its form with the
        // progress dialog gone, so it can be edited and tried again.
        @Override
        public void onCancel() {
            dismissProgress();
            if (isPaypal) {
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    };

    /*-----Saved card (BuyNowDialogFragment)-----*/

    @Override
    public void onCancelDialog(boolean isPaymentError) {
        // Closing the fragment counts as no order, whether or not a payment error caused it.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onEditPaymentInfo(Address deliveryAddress) {
        // The fragment has dismissed itself; a new card is entered instead.
        showNewCardForm(deliveryAddress);
    }

    @Override
    public void onPurchaseComplete(boolean isSuccessful, Invoice invoice) {
        if (isSuccessful) {
            if (invoice != null) {
                showOrderResult(OUTCOME_SUCCESS, invoice, null);
            } else {
                // Only the dialog mode reports success without the invoice, after showing it.
                setResult(RESULT_OK);
                finish();
            }
        } else {
            // A failed purchase that reports no error is treated as a decline, which offers a
            // retry.
            showOrderResult(OUTCOME_DECLINED, null, null);
        }
    }

    @Override
    public void onPaymentError(BijouError error) {
        // showOrderResult puts UNKNOWN_ERROR in place of a null error, so the result screen always
        // gets one.
        showOrderResult(OUTCOME_ERROR, null, error);
    }

    /*-----Result-----*/

    /**
     * A decline is sent as a failure without an error (OrderResultActivity shows the retry screen
     * for that); other errors carry theirs.
     */
    private void showOrderResult(int outcome, Invoice invoice, BijouError error) {
        Intent intent = new Intent(this, OrderResultActivity.class);
        // The success flag is sent for every outcome. A decline sends neither invoice nor error,
        // so only OUTCOME_ERROR carries INTENT_PAYMENT_ERROR.
        intent.putExtra(Constants.INTENT_PAYMENT_SUCCESS, outcome == OUTCOME_SUCCESS);
        intent.putExtra(Constants.INTENT_IS_BUY_NOW, isBuyNow);
        if (outcome == OUTCOME_SUCCESS) {
            intent.putExtra(Constants.INTENT_INVOICE, invoice);
        } else if (outcome == OUTCOME_ERROR) {
            intent.putExtra(Constants.INTENT_PAYMENT_ERROR, error != null ? error : BijouError.UNKNOWN_ERROR);
        }
        // Stored before the launch and saved in onSaveInstanceState, so onActivityResult can act
        // on it even if this activity was recreated in between.
        this.outcome = outcome;
        startActivityForResult(intent, REQUEST_ORDER_RESULT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_ORDER_RESULT) {
            // The outcome is read and reset at once, so one result screen is acted on only once.
            int lastOutcome = outcome;
            outcome = OUTCOME_NONE;
            // Success is the only path that answers RESULT_OK, and the result screen's own result
            // code is ignored here.
            if (lastOutcome == OUTCOME_SUCCESS) {
                setResult(RESULT_OK);
                finish();
            } else if (lastOutcome == OUTCOME_ERROR) {
                // The error screen answers OK on exit, but no order was made.
                setResult(RESULT_CANCELED);
                finish();
            } else if (lastOutcome == OUTCOME_DECLINED && isPaypal) {
                // Try again: ask PayPal once more. A card form or the saved card stays as it was.
                requestPayPalApproval();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Any dialog already open is dismissed first, so at most one is tracked and a later
     * dismissProgress closes the visible one.
     */
    private void showProgress() {
        dismissProgress();
        progressDialog = ProgressDialog.show(this, null, getString(R.string.dialog_processing_payment), true);
    }

    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Hides the soft keyboard of whichever view has focus and does nothing when no view has it.
     */
    private void hideKeyboard() {
        View focus = getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }
}
