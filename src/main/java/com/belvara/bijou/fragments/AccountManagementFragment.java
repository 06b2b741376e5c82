/*
 * Builds the account screen once its layout is inflated: onViewCreated finds each section, embeds
 * a DeliveryAddressSelectionFragment in the delivery section, fills the personal section from
 * stored user data and loads saved cards from the local database. The first stored card is shown
 * masked, with a delete button that calls PaymentManager and hides the payment section on success.
 * A hidden tap counter kept in preferences reveals the user id after enough taps, and onPause
 * resets it to zero.
 */
package com.belvara.bijou.fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.belvara.bijou.OnTaskCompleteListener;
import com.belvara.bijou.R;
import com.belvara.bijou.data.db.UserCardDataSource;
import com.belvara.bijou.data.model.BijouError;
import com.belvara.bijou.data.model.PaymentManager;
import com.belvara.bijou.data.model.User;
import com.belvara.bijou.data.model.UserCard;
import com.belvara.bijou.utils.Prefs;

import java.util.ArrayList;

public class AccountManagementFragment extends Fragment {

    View deliverySection;
    View cardSection;
    View personalSection;
    View notificationSection;

    /**
     * Loaded once in onViewCreated; only the entry at index 0 is ever displayed or deleted.
     */
    ArrayList<UserCard> cards;
    TextView cardText;
    View deleteCardButton;

    private DeliveryAddressSelectionFragment addressSelectionFragment;

    public AccountManagementFragment() {
        // Required empty public constructor
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_account, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Context context = view.getContext();

        cardSection = view.findViewById(R.id.payment_section);
        deliverySection = view.findViewById(R.id.delivery_section);
        personalSection = view.findViewById(R.id.personal_info_section);
        notificationSection = view.findViewById(R.id.notification_section);
        deleteCardButton = view.findViewById(R.id.button_delete_card);
        cardText = (TextView) view.findViewById(R.id.card_details_text);

        addressSelectionFragment = DeliveryAddressSelectionFragment.getInstance(true);
        // The child fragment goes into the container whose id is the delivery section's id, so
        // that view needs an id in the layout.
        getFragmentManager()
                .beginTransaction()
                .add(deliverySection.getId(), addressSelectionFragment)
                .commit();
        addressSelectionFragment
                .setOnShowNewAddressListener(new DeliveryAddressSelectionFragment.OnShowNewAddressListener() {
                    @Override
                    public void onChanged(boolean isShowing) {
                    }
                });

        new PaymentManager(context);

        TextView userName = (TextView) view.findViewById(R.id.user_name);
        TextView userEmail = (TextView) view.findViewById(R.id.user_email);
        String name = User.getName(context);
        // A missing or empty name hides the whole personal section; otherwise both the name and
        // the email are filled in.
        if (name == null || name.isEmpty()) {
            personalSection.setVisibility(View.GONE);
        } else {
            userEmail.setText(User.getEmailAddress(context));
            userName.setText(User.getName(context));
        }
        UserCardDataSource ds = new UserCardDataSource(context);
        // The data source is opened just for this one query and closed right after; the result
        // stays in cards.
        ds.open();
        cards = ds.getListOfAllCards(User.getUserId(context));
        ds.close();

        // Hidden: after repeated taps, shows the customer id
        view.findViewById(R.id.custid_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no stored value the count starts at 1: taps one to four save 2, 3, 4 and 5,
                // and the fifth tap is the first to show the id; the count stops rising once it
                // reaches 5.
                int count = Prefs.getIntFromPref(v.getContext(), "custidcount", 1);
                if (count >= 5) {
                    Toast.makeText(v.getContext(), User.getUserId(v.getContext()), Toast.LENGTH_LONG).show();
                } else {
                    Prefs.saveIntToPref(v.getContext(), "custidcount", ++count);
                }
            }
        });

        // With no cards the payment section is hidden and the delete button never gets a listener.
        if (cards.size() == 0) {
            cardSection.setVisibility(View.GONE);
        } else {
            UserCard uc = cards.get(0);
            // The name shown is the user's stored name, followed by the last four digits; a
            // single-digit expiry month is zero-padded, so month 3 shows as 03 while month 11
            // stays 11.
            cardText.setText(User.getName(context) + "\nXXXX-XXXX-XXXX-" + uc.getLast4() + " (" + (uc.getExpM() < 10 ? "0" + uc.getExpM() : uc.getExpM()) + "/" + uc.getExpY() + ")");
            deleteCardButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context context = v.getContext();
                    PaymentManager paymentManager = new PaymentManager(context);
                    // The card to delete is identified by the user id together with the first
                    // card's last four digits.
                    paymentManager.deleteCard(User.getUserId(context), cards.get(0).getLast4(), new OnTaskCompleteListener() {
                        @Override
                        public void onComplete(Bundle data) {
                            // Hiding the section also hides the delete button, so the same card
                            // cannot be deleted twice from this view.
                            cardSection.setVisibility(View.GONE);
                            Toast.makeText(cardText.getContext(), "Card Deleted", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onError(BijouError error, String message) {
                            Toast.makeText(cardText.getContext(), "Error: Card Not Deleted", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        // Resets the counter on every pause; after a reset it starts from 0, so the sixth tap is
        // the first to show the id.
        Prefs.saveIntToPref(getActivity(), "custidcount", 0);
        super.onPause();
    }
}
