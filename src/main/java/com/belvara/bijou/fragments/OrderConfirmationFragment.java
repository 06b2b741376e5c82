/*
 * Shows the receipt for a placed order. The invoice passed in the arguments fills one row per
 * product, the grand total, the recipient's name and address, and the email. The host activity
 * must implement OnButtonClick, which onAttach checks, and the FAQ and done buttons forward to it.
 * Views are looked up in onCreateView, listeners are wired in onViewCreated, and the invoice is
 * read and shown in onActivityCreated, which uses getActivity for ProductManager and the inflater.
 */
package com.belvara.bijou.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvara.bijou.R;
import com.belvara.bijou.data.model.Brand;
import com.belvara.bijou.data.model.Invoice;
import com.belvara.bijou.data.model.Price;
import com.belvara.bijou.data.model.Product;
import com.belvara.bijou.data.model.ProductManager;
import com.belvara.bijou.data.model.ProductSizeStock;
import com.belvara.bijou.data.model.User;
import com.belvara.bijou.utils.Constants;

import java.util.ArrayList;

public class OrderConfirmationFragment extends Fragment {

    private ProductManager manager;
    private Invoice invoice;

    private View faqButton;
    private View doneButton;
    private TextView grandTotalText;
    private TextView userEmail;
    private TextView userAddress;
    private LinearLayout itemLayout;
    private View userInfoSection;

    /**
     * Set from the host activity in onAttach and cleared in onDetach.
     */
    private OnButtonClick onButtonClick;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_order_confirmation, container, false);
        faqButton = view.findViewById(R.id.button_faq);
        doneButton = view.findViewById(R.id.button_done);
        grandTotalText = (TextView) view.findViewById(R.id.confirm_grand_total);
        userEmail = (TextView) view.findViewById(R.id.text_user_email);
        userAddress = (TextView) view.findViewById(R.id.text_user_delivery_address);
        itemLayout = (LinearLayout) view.findViewById(R.id.item_layout);
        userInfoSection = view.findViewById(R.id.user_info_section);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        faqButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OrderConfirmationFragment.this.onButtonClick.onFAQClick(v);
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OrderConfirmationFragment.this.onButtonClick.onDoneClick(v);
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        manager = ProductManager.getInstance(getActivity());

        Bundle bundle = getArguments();
        // A missing arguments bundle or invoice key is treated as a programming error and stops
        // with an exception instead of showing an empty receipt.
        if (bundle == null || !bundle.containsKey(Constants.INTENT_INVOICE)) {
            throw new RuntimeException("Must provide all parameters");
        }
        invoice = (Invoice) bundle.getParcelable(Constants.INTENT_INVOICE);

        // A key that is present but holds a null value passes the check above and leaves every
        // field at its layout default.
        if (invoice != null) {
            generateProductList(invoice.getProducts());
            grandTotalText.setText(Price.getPriceString(invoice.getTotal()));
            // The name comes from User for the current activity, not from the invoice, and the
            // full address follows on the next line.
            userAddress.setText(User.getName(getActivity()) + "\n" + invoice.getShippingAddress().toStringFull());
            userEmail.setText(invoice.getEmail());
            // The user info block is hidden only when both the email and the street are empty;
            // either one alone keeps it visible.
            if (invoice.getEmail().equals("") && invoice.getShippingAddress().getStreet().equals("")) {
                userInfoSection.setVisibility(View.GONE);
            }
        }
    }

    private void generateProductList(ArrayList<Product> products) {
        // Rows are only built into an empty layout, so calling this again on the same views does
        // not duplicate them.
        if (itemLayout.getChildCount() > 0) {
            return; // views were already added.
        }

        LayoutInflater inflater = getActivity().getLayoutInflater();
        int i = 0;
        for (Product product : products) {
            View view = inflater.inflate(R.layout.layout_order_confirm_item, itemLayout, false);
            TextView title = (TextView) view.findViewById(R.id.product_title);
            TextView brandName = (TextView) view.findViewById(R.id.product_brand);
            TextView price = (TextView) view.findViewById(R.id.product_price);
            TextView sizeColor = (TextView) view.findViewById(R.id.product_size_color);

            Brand brand = manager.getBrand(product.getBrandId());
            // With no matching brand, the brand text keeps its layout default.
            if (brand != null) {
                brandName.setText(brand.getName());
            }

            title.setText(product.getTitle());
            price.setText(product.getPrice().toString());

            ProductSizeStock size = product.getUserSelectedSize();
            // The size line is hidden when no size was chosen or when the size reads NA in any
            // case, for example na.
            if (size == null || size.getSize().toString().equalsIgnoreCase("NA")) {
                sizeColor.setVisibility(View.GONE);
            } else {
                sizeColor.setText(getResources().getString(R.string.text_size) + " " + size.getSize());
            }

            itemLayout.addView(view);

            // Dividers go only between rows: for three products they follow the first and second
            // rows, giving five children in all.
            if (i != products.size() - 1) {
                View lineView = inflater.inflate(R.layout.layout_divider, itemLayout, false);
                itemLayout.addView(lineView);
            }
            i++;
        }
    }

    /**
     * Fails with a clear message if the activity does not implement OnButtonClick, and the cast
     * happens before super.onAttach.
     */
    @Override
    public void onAttach(Activity activity) {
        try {
            onButtonClick = (OnButtonClick) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnButtonClick");
        }
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        onButtonClick = null;
    }

    public interface OnButtonClick {
        void onDoneClick(View v);

        void onFAQClick(View v);
    }

}
