/*
 * Runs the "buy now" checkout. It shows the order total and a billing summary built from the
 * user's first saved card, takes a CVC, and sends an Invoice through PaymentManager. It works
 * either as a dialog or embedded in an activity layout, and isDialogMode selects the path. In
 * dialog mode, results replace the payment form inside resultWrapper, and the confirm button's
 * action depends on the isPaymentComplete, isPaymentSuccessful and isPaymentError flags. In
 * embedded mode, outcomes go straight to the host activity through BuyNowDialogListener. A
 * connection-change receiver is registered in onResume and removed in onPause.
 */
package com.belvara.bijou.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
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
import com.belvara.bijou.data.model.ProductManager;
import com.belvara.bijou.data.model.User;
import com.belvara.bijou.data.model.UserCard;
import com.belvara.bijou.network.NetworkClient;
import com.belvara.bijou.receiver.NetworkStateReceiver;
import com.belvara.bijou.utils.Constants;
import com.stripe.android.model.Card;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * The host activity must implement BuyNowDialogListener, which onAttach enforces. In dialog mode,
 * a DeliveryAddressSelectionFragment tagged "DeliveryAddressSelectionFragment" must already be in
 * the fragment manager.
 */
public class BuyNowDialogFragment extends DialogFragment {
    /**
     * These three keys are written by newInstance and read back in onViewCreated, so the arguments
     * bundle is the only source of the amounts and products.
     */
    private static final String TOTAL_AMOUNT = "TOTAL_AMOUNT";
    private static final String SHIPPING_AMOUNT = "SHIPPING_AMOUNT";
    private static final String PRODUCTS = "PRODUCTS";

    private UserCard selectedCard;
    private TextView billingInfoText;
    private TextView grandTotalText;
    private EditText cvcText;
    private TextView errorTextView;

    private LinearLayout paymentWrapper, resultWrapper;
    private View cancelButton;
    private View buyNowLayout;
    private TextView purchaseButton;

    private BigDecimal totalAmount;
    private BigDecimal shipping;
    private ArrayList<Product> products;

    private PaymentManager paymentManager;
    private BuyNowDialogListener buyNowDialogListener;

    ProgressDialog progressDialog;
    private DeliveryAddressSelectionFragment deliveryAddressSelectionFragment;
    private LocalBroadcastManager localConnBroadcastManager;
    /**
     * isDialogMode is set to true in onCreateDialog and recomputed in onResume from getDialog().
     * It decides whether results are drawn in this fragment or passed to the listener.
     */
    private boolean isDialogMode = false;
    private boolean isPaymentComplete = false;
    private boolean isPaymentSuccessful = false;
    private boolean isPaymentError = false;
    private boolean isNewAddressShowing = false;


    /**
     * One listener serves the cancel, confirm and edit-payment buttons, and each button is routed
     * by its view id.
     */
    private View.OnClickListener onButtonClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.pay_cancel:
                    // Dismissing happens only in dialog mode. In both modes the listener is told
                    // about the cancel, and it is passed whether an error layout was being shown.
                    if (isDialogMode) dismiss();
                    buyNowDialogListener.onCancelDialog(isPaymentError);
                    break;
                case R.id.pay_confirm:
                    // The confirm button is a small state machine. After a non-decline error it
                    // closes like cancel. After a success it reports and dismisses. After a
                    // decline it resets the form for a retry. Otherwise it starts a purchase.
                    if (isPaymentError) {
                        if (isDialogMode) dismiss();
                        buyNowDialogListener.onCancelDialog(isPaymentError);
                    } else if (isPaymentComplete && isPaymentSuccessful) {
                        buyNowDialogListener.onPurchaseComplete(isPaymentSuccessful, null);
                        dismiss();
                    } else if (isPaymentComplete && !isPaymentSuccessful) {
                        resetDialogLayout();
                    } else {
                        onClickPurchase();
                    }
                    break;
                case R.id.button_edit_payment:
                    // The dialog is dismissed before the listener gets the currently selected
                    // shipping address, so the host can open its own payment editor.
                    dismiss();
                    buyNowDialogListener.onEditPaymentInfo(deliveryAddressSelectionFragment.getSelectedShippingAddress());
                    break;
            }
        }
    };

    private TextWatcher textWatcher = new TextWatcher() {
        // Every edit re-checks the CVC, so the button is only enabled while the length matches the
        // card type and no new-address form is showing.
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            togglePurchaseButton(!isNewAddressShowing);
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * On any connection-change broadcast before a payment finishes, this receiver undoes the
     * no-connection state set by onClickPurchase. It hides the error text and re-enables the
     * button.
     */
    private BroadcastReceiver mConnMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isPaymentComplete) {
                errorTextView.setVisibility(View.GONE);
                purchaseButton.setEnabled(true);
            }
        }
    };

    public interface BuyNowDialogListener {
        void onCancelDialog(boolean isPaymentError);

        void onEditPaymentInfo(Address deliveryAddress);

        void onPurchaseComplete(boolean isSuccessful, Invoice invoice);

        void onPaymentError(BijouError error);
    }

    /**
     * The products are stored as a Parcelable list and the BigDecimal amounts as Serializable
     * values, so they survive fragment re-creation.
     */
    public static BuyNowDialogFragment newInstance(BigDecimal totalAmount, BigDecimal shipping, ArrayList<Product> products) {
        BuyNowDialogFragment f = new BuyNowDialogFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(PRODUCTS, products);
        args.putSerializable(TOTAL_AMOUNT, totalAmount);
        args.putSerializable(SHIPPING_AMOUNT, shipping);
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // This is called only when the fragment is shown as a dialog. It sets isDialogMode before
        // onViewCreated runs, so the view setup takes the dialog branch. With cancel and
        // outside-touch both disabled, only the buttons can close it.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        isDialogMode = true;
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_fragment_buy_now, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle bundle = getArguments();
        totalAmount = (BigDecimal) bundle.getSerializable(TOTAL_AMOUNT);
        shipping = (BigDecimal) bundle.getSerializable(SHIPPING_AMOUNT);
        products = bundle.getParcelableArrayList(PRODUCTS);

        // The PaymentManager is created per view and used later by sendInvoiceToServer.
        paymentManager = new PaymentManager(view.getContext());

        paymentWrapper = (LinearLayout) view.findViewById(R.id.payment_layout_wrapper);
        resultWrapper = (LinearLayout) view.findViewById(R.id.payment_result_wrapper);
        errorTextView = (TextView) view.findViewById(R.id.error_text);
        View addBillingInfoButton = view.findViewById(R.id.button_edit_payment);
        billingInfoText = (TextView) view.findViewById(R.id.saved_details_text);
        cvcText = (EditText) view.findViewById(R.id.cvc);
        cvcText.addTextChangedListener(textWatcher);
        grandTotalText = (TextView) view.findViewById(R.id.bag_grand_total);
        purchaseButton = (TextView) view.findViewById(R.id.pay_confirm);
        cancelButton = view.findViewById(R.id.pay_cancel);
        buyNowLayout = view.findViewById(R.id.buy_now_layout);

        addBillingInfoButton.setOnClickListener(onButtonClicked);
        purchaseButton.setOnClickListener(onButtonClicked);
        cancelButton.setOnClickListener(onButtonClicked);

        // loadData must run before togglePurchaseButton, because isCvcValid reads selectedCard,
        // and loadBillingInfo is what sets it. The button then starts disabled because the CVC
        // field is empty.
        loadData(view.getContext());
        togglePurchaseButton(false);

        if (isDialogMode) {
            view.findViewById(R.id.delivery_fragment_wrapper_hidden).setVisibility(View.VISIBLE);
            // In dialog mode, the existing delivery fragment is found by its tag. If it is not
            // there, the result is null and the listener registration below throws.
            deliveryAddressSelectionFragment = (DeliveryAddressSelectionFragment) getFragmentManager().findFragmentByTag("DeliveryAddressSelectionFragment");
        } else {
            // In embedded mode, a new delivery fragment is created and added into this layout's
            // wrapper, and onDetach removes it again.
            deliveryAddressSelectionFragment = DeliveryAddressSelectionFragment.getInstance(false);
            getActivity().getFragmentManager().beginTransaction().add(R.id.delivery_fragment_wrapper, deliveryAddressSelectionFragment).commit();
        }
        deliveryAddressSelectionFragment.setOnShowNewAddressListener(new DeliveryAddressSelectionFragment.OnShowNewAddressListener() {
            @Override
            public void onChanged(boolean isShowing) {
                isNewAddressShowing = isShowing;
                togglePurchaseButton(!isShowing);
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host activity that does not implement the interface produces a ClassCastException
            // here. That exception is rethrown as a RuntimeException, so the failure shows at
            // attach time.
            buyNowDialogListener = (BuyNowDialogListener) activity;
        } catch (Exception ex) {
            throw new RuntimeException("Activity must implement OnBuyNowComplete");
        }
    }

    @Override
    public void onDetach() {
        try {
            // Any exception from removing the delivery fragment, such as when it was never added,
            // is ignored so that detaching still completes.
            getFragmentManager().beginTransaction().remove(deliveryAddressSelectionFragment).commit();
        } catch (Exception ex) {
            // do nothing
        }
        buyNowDialogListener = null;
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each onResume registers the receiver once, and onPause unregisters it once, so
        // registrations do not pile up.
        listenForConnectionChanges();
        Dialog dialog = getDialog();
        if (dialog != null) {
            isDialogMode = true;
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                    // In dialog mode the back key is always consumed, on both key down and key up,
                    // so back never closes the dialog. On key down it only hides the keyboard.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(cvcText.getWindowToken(), 0);
                        }
                        return true;
                    }
                    return false;
                }
            });
        } else {
            isDialogMode = false;
        }
        // In embedded mode, the button's parent row is stretched to fill its container and
        // buyNowLayout is hidden.
        if (!isDialogMode) {
            LinearLayout wrapper = (LinearLayout) purchaseButton.getParent();
            wrapper.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            buyNowLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        stopListeningForConnectionChanges();
    }

    private void loadData(Context context) {
        grandTotalText.setText(Price.getPriceString(totalAmount));
        // The user id selects which saved cards are loaded for the billing summary.
        final String usercode = User.getUserId(context);

        loadBillingInfo(usercode, context);
    }

    private void listenForConnectionChanges() {
        if (localConnBroadcastManager == null) {
            localConnBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(NetworkStateReceiver.ACTION_CONNECTION_CHANGE);
        localConnBroadcastManager.registerReceiver(mConnMessageReceiver, filter);
    }

    private void stopListeningForConnectionChanges() {
        if (localConnBroadcastManager != null) {
            localConnBroadcastManager.unregisterReceiver(mConnMessageReceiver);
            // The manager is set to null so the next listenForConnectionChanges fetches it again,
            // and a second unregister is skipped.
            localConnBroadcastManager = null;
        }
    }

    private void loadBillingInfo(String usercode, Context context) {
        UserCardDataSource db = new UserCardDataSource(context);
        db.open();
        ArrayList<UserCard> cardsList = db.getListOfAllCards(usercode);
        db.close();

        // At least one saved card must exist for this user, or get(0) throws. The first card in
        // the list is the one used for both the summary and the payment.
        selectedCard = cardsList.get(0);
        Address billingAddress = selectedCard.getBillingAddress();
        int expM = selectedCard.getExpM();
        int expY = selectedCard.getExpY();

        StringBuffer sb = new StringBuffer();
        sb.append(User.getName(getActivity()));
        sb.append("\n");
        sb.append(billingAddress.toStringFull());
        sb.append("\n");
        sb.append("XXXX-XXXX-XXXX-");
        sb.append(selectedCard.getLast4());
        sb.append(" (");
        // Single-digit months get a leading zero, so month 3 is shown as "03" and month 11 as
        // "11". The year is appended as it is stored.
        sb.append(expM < 10 ? "0" + expM : expM);
        sb.append("/");
        sb.append(expY);
        sb.append(")");
        billingInfoText.setText(sb.toString());
    }

    private boolean isCvcValid() {
        String cvcStr = cvcText.getText().toString().trim();
        int cvcLength;
        // A card with 15 digits needs a 4-digit CVC, and every other card needs 3. For example,
        // "123" is valid on a 16-digit card but not on a 15-digit one. The text is trimmed before
        // its length is counted.
        if (selectedCard.getNumberOfCardDigits() == 15) {
            cvcLength = 4;
        } else {
            cvcLength = 3;
        }
        return cvcStr.length() != 0 && cvcStr.length() == cvcLength;
    }

    private void onClickPurchase() {
        if (!isCvcValid()) {
            cvcText.setError("Please enter the valid CVC for your card");
        } else {
            cvcText.setError(null);

            // Without a connection, the error is shown and the button disabled until
            // mConnMessageReceiver sees a connection-change broadcast.
            if (!NetworkClient.isConnected(cvcText.getContext())) {
                errorTextView.setText(R.string.error_no_connection);
                errorTextView.setVisibility(View.VISIBLE);
                purchaseButton.setEnabled(false);
            } else {
                // hide keyboard
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(cvcText.getWindowToken(), 0);

                ((BijouApp) getActivity().getApplicationContext()).recordEvent(Constants.Analytics.Events.BUY_NOW);

                saveCreditCard();
            }
        }
    }

    /**
     * The progress dialog is shown before the payment request, and finishProgress dismisses it in
     * both onSuccess and onError.
     */
    public void saveCreditCard() {
        Card stripeCard = null;
        startProgress();
        sendInvoiceToServer(stripeCard);
    }

    private void startProgress() {
        progressDialog = ProgressDialog.show(getActivity(), null, getResources().getString(R.string.dialog_processing_payment), true);
    }

    private void finishProgress() {
        progressDialog.dismiss();
    }

    protected void sendInvoiceToServer(Card stripeCard) {
        Address deliveryAddress = deliveryAddressSelectionFragment.getSelectedShippingAddress();
        // When no shipping address is selected, the card's billing address is used as the delivery
        // address.
        if (deliveryAddress == null) {
            deliveryAddress = selectedCard.getBillingAddress();
        }

        Invoice invoice = new Invoice();
        invoice.setStoreShippingAddress(false);
        invoice.setName(User.getName(getActivity()));
        invoice.setEmail(User.getEmailAddress(getActivity()));
        invoice.setBillingAddress(selectedCard.getBillingAddress());
        invoice.setShippingAddress(deliveryAddress);
        invoice.setShippingAmount(shipping);
        invoice.setTotal(totalAmount);
        // The CVC is sent untrimmed, exactly as typed, even though isCvcValid checks the trimmed
        // text.
        invoice.setCVC(cvcText.getText().toString());

        invoice.setProducts(products);

        paymentManager.pay(stripeCard, invoice, new PaymentManager.OnPaymentListener() {
            @Override
            public void onSuccess(Invoice invoice) {
                finishProgress();
                // In dialog mode, success is drawn into this fragment's result area. In embedded
                // mode, the invoice goes straight to the host.
                if (isDialogMode) {
                    showResultOfPayment(true, invoice);
                } else {
                    buyNowDialogListener.onPurchaseComplete(true, invoice);
                }
            }

            @Override
            public void onError(BijouError errorType, String errorMessage) {
                finishProgress();
                if (isDialogMode) {
                    // A card or payment decline is reported as a retryable failure. Any other
                    // error moves every product in this order to wishlist status and leads to the
                    // error layout or onPaymentError.
                    if (errorType.equals(BijouError.CARD_DECLINED) || errorType.equals(BijouError.PAYMENT_DECLINED)) {
                        showResultOfPayment(false, null);
                    } else {
                        ProductManager productManager = ProductManager.getInstance(getActivity());
                        for (Product product : products) {
                            productManager.setProductStatus(product, Product.STATUS_WISHLIST);
                        }
                        setDialogLayoutError();
                    }
                } else {
                    if (errorType.equals(BijouError.CARD_DECLINED) || errorType.equals(BijouError.PAYMENT_DECLINED)) {
                        buyNowDialogListener.onPurchaseComplete(false, null);
                    } else {
                        ProductManager productManager = ProductManager.getInstance(getActivity());
                        for (Product product : products) {
                            productManager.setProductStatus(product, Product.STATUS_WISHLIST);
                        }
                        buyNowDialogListener.onPaymentError(errorType);
                    }
                }
            }

            @Override
            public void onCancel() {// do nothing
            }
        });
    }

    private void showResultOfPayment(boolean isSuccessful, Invoice invoice) {
        // The flags are set right after the result layout is drawn, so the next confirm click
        // becomes close after a success or try again after a decline.
        setDialogLayoutBuyNowComplete(isSuccessful, invoice);
        isPaymentComplete = true;
        isPaymentSuccessful = isSuccessful;
    }

    private void resetDialogLayout() {
        // Clearing the CVC makes the text watcher run, which disables the purchase button until a
        // valid CVC is typed again.
        cvcText.setText("");
        isPaymentComplete = false;
        isPaymentSuccessful = false;
        resultWrapper.setVisibility(View.GONE);
        paymentWrapper.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.VISIBLE);
        purchaseButton.setText(R.string.button_purchase);
        // The inflated result views are removed so that the next result is not added on top of the
        // old one.
        if (resultWrapper.getChildCount() > 0) {
            resultWrapper.removeAllViews();
        }
    }

    private void setDialogLayoutError() {
        // The error layout is attached into resultWrapper, and the confirm button becomes a close
        // button.
        getActivity().getLayoutInflater().inflate(R.layout.layout_order_error, resultWrapper, true);
        purchaseButton.setText(R.string.button_close);
        resultWrapper.setVisibility(View.VISIBLE);
        paymentWrapper.setVisibility(View.GONE);
        cancelButton.setVisibility(View.INVISIBLE);
        // After this is set, confirm acts like cancel and passes true to onCancelDialog. Nothing
        // in this class clears the flag again.
        isPaymentError = true;
    }

    private void setDialogLayoutBuyNowComplete(boolean isSuccessful, Invoice invoice) {
        if (isSuccessful) {
            // Because attachToRoot is true, inflate returns resultWrapper itself, so findViewById
            // searches the newly added views.
            View successLayout = getActivity().getLayoutInflater().inflate(R.layout.layout_order_success_dialog, resultWrapper, true);
            TextView emailAddress = (TextView) successLayout.findViewById(R.id.text_user_email);
            emailAddress.setText(invoice.getEmail());

            TextView userDeliveryDetails = (TextView) successLayout.findViewById(R.id.text_user_delivery_address);
            // The text shows the shipping address from the invoice returned by the payment, not
            // the one selected locally.
            String deliveryAddress = invoice.getShippingAddress().toStringFull();
            userDeliveryDetails.setText(deliveryAddress);
            purchaseButton.setText(R.string.button_close);
        } else {
            getActivity().getLayoutInflater().inflate(R.layout.layout_order_failed, resultWrapper, true);
            purchaseButton.setText(R.string.button_try_again);
        }
        resultWrapper.setVisibility(View.VISIBLE);
        paymentWrapper.setVisibility(View.GONE);
        // The cancel button is made invisible rather than gone, so it keeps its space in the
        // button row.
        cancelButton.setVisibility(View.INVISIBLE);
    }

    private void togglePurchaseButton(boolean isEnabled) {
        // Both conditions must hold. For example, a valid CVC while the new-address form is open
        // still leaves the button disabled.
        if (isCvcValid() && isEnabled) {
            purchaseButton.setEnabled(true);
        } else {
            purchaseButton.setEnabled(false);
        }
    }
}
