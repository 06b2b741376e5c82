package com.belvara.bijou.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.belvara.bijou.R;

/**
 * Presents the options for user to choose different payment methods
 */
public class PaymentOptionDialogFragment extends DialogFragment {

    View paypalButton;
    View creditCardButton;
    private OnButtonClicked onButtonClicked;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Removes the dialog title. A window feature must be requested before content is added, so
        // this happens here and not in onCreateView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // An outside touch does not close the dialog. Back still does, going back to the bag: the
        // fragment applies its own cancelable flag to the dialog after this returns.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_dialog_payment_choice, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View paypalButton = view.findViewById(R.id.button_buy_paypal);
        View creditCardButton = view.findViewById(R.id.button_buy_cc);

        paypalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the listener runs.
                dismiss();
                onButtonClicked.onPaypalClicked();
            }
        });

        creditCardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                onButtonClicked.onCreditCardClicked();
            }
        });
    }

    /**
     * Must be set before either button is clicked, because the click handlers call the listener
     * without a null check.
     */
    public void setOnButtonClickedListener(OnButtonClicked listener) {
        onButtonClicked = listener;
    }

    /**
     * Interface used to pass the chosen payment method to the listener
     */
    public interface OnButtonClicked {

        /**
         * Callback when user selects Pay with Paypal
         */
        void onPaypalClicked();

        /**
         * Callback when user selects Pay with Credit Card
         */
        void onCreditCardClicked();
    }
}
