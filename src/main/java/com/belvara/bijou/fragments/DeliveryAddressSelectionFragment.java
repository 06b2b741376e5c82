package com.belvara.bijou.fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.belvara.bijou.R;
import com.belvara.bijou.data.db.ShippingAddressDataSource;
import com.belvara.bijou.data.model.Address;
import com.belvara.bijou.data.model.PaymentManager;
import com.belvara.bijou.data.model.User;
import com.belvara.bijou.utils.Logger;

import java.util.ArrayList;

/**
 * Class for fragment which handles selection of existing delivery address or creation of new one.
 * The user can only either select an existing one or create a new one which then becomes
 * the selected address. 
 * 
 */

public class DeliveryAddressSelectionFragment extends Fragment {

    /**
     * Bundle key for the settings-mode flag; getInstance and onViewCreated must use the same key.
     */
    private static String IS_SETTINGS_MODE = "IS_SETTINGS_MODE";
    private boolean isSettingsMode = false;

    private Address selectedShippingAddress;         //address object selected by spinner
    private ArrayAdapter<Address> addressArrayAdapter;
    private OnShowNewAddressListener onShowNewAddressListener;

    //UI
    private View fragmentView;
    private View addressSelectSection;
    private CheckBox diffAddressCheckbox;
    private View selectedAddressLayout;
    private Spinner addressSelectSpinner;
    private View addAddressButton;      //switch to input new delivery address

    //user input address layout
    private LinearLayout inputAddressLayout;
    private EditText addressStreet;
    private EditText addressCity;
    private EditText addressCounty;
    private EditText addressPostcode;
    private View saveAddressButton;     //create an Address object from the input
    private View cancelAddressButton;   //cancel and go back to choosing pre existing address
    private View deleteAddressButton;   //remove address

    /**
     * The flag goes into the arguments rather than a field, so onViewCreated reads it back every
     * time the view is built.
     */
    public static DeliveryAddressSelectionFragment getInstance(boolean isSettingsMode) {
        Bundle args = new Bundle();
        args.putBoolean(IS_SETTINGS_MODE, isSettingsMode);
        DeliveryAddressSelectionFragment deliveryAddressSelectionFragment = new DeliveryAddressSelectionFragment();
        deliveryAddressSelectionFragment.setArguments(args);
        return deliveryAddressSelectionFragment;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_delivery_address_selection, container, false);
        return fragmentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Arguments are null when the fragment is constructed directly instead of through
        // getInstance; settings mode then stays false.
        if (getArguments() != null) {
            isSettingsMode = getArguments().getBoolean(IS_SETTINGS_MODE);
        }

        addressSelectSection = view.findViewById(R.id.address_select_wrapper);
        diffAddressCheckbox = (CheckBox) view.findViewById(R.id.devlivery_checkbox);

        //layout with dropdown menu to select existing address
        selectedAddressLayout = view.findViewById(R.id.layout_address_selection);
        addressSelectSpinner = (Spinner) view.findViewById(R.id.spinner_shipping_selection);
        addAddressButton = view.findViewById(R.id.button_add_address);

        //views for user input of new delivery address
        inputAddressLayout = (LinearLayout) view.findViewById(R.id.delivery_address_layout);
        addressStreet = (EditText) view.findViewById(R.id.del_street);
        addressCity = (EditText) view.findViewById(R.id.del_city);
        addressCounty = (EditText) view.findViewById(R.id.del_county);
        addressPostcode = (EditText) view.findViewById(R.id.del_postcode);
        saveAddressButton = view.findViewById(R.id.button_save_address);
        cancelAddressButton = view.findViewById(R.id.button_cancel_address);
        deleteAddressButton = view.findViewById(R.id.button_delete_address);

        //set listeners
        diffAddressCheckbox.setOnCheckedChangeListener(onCheckedChangeListener);
        addAddressButton.setOnClickListener(onButtonClicked);
        saveAddressButton.setOnClickListener(onButtonClicked);
        cancelAddressButton.setOnClickListener(onButtonClicked);
        deleteAddressButton.setOnClickListener(onButtonClicked);
        addressSelectSpinner.setOnItemSelectedListener(onAddressSelected);

        //load the existing addresses saved by the user
        loadShippingAddresses(view.getContext());

        if (isSettingsMode) {
            showSettingsView();
        }
    }

    /**
     * Fetches the existing shipping addresses related to the user, if any.
     * 
     * @param context   Activity context
     */
    private void loadShippingAddresses(Context context) {
        PaymentManager paymentManager = new PaymentManager(context);
        paymentManager.getUserShippingAddresses(new PaymentManager.OnAddressesLoadedListener() {
            @Override
            public void onLoaded(ArrayList<Address> addresses) {
                addressArrayAdapter = new ArrayAdapter<Address>(context, R.layout.layout_address_spinner_item, addresses);
                addressArrayAdapter.setDropDownViewResource(R.layout.layout_address_spinner_dropdown_item);
                addressSelectSpinner.setAdapter(addressArrayAdapter);
                // Only an empty result hides the section; the save path at the end of
                // onClickSaveNewAddress shows it again.
                if (addresses.size() == 0) {
                    //no existing user addresses so hide spinner
                    addressSelectSection.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Removes a selected delivery address from the DB
     */
    private void deleteAddress() {
        // With nothing selected, delete does nothing.
        if (selectedShippingAddress != null) {
            Logger.i("Address", "Deleting address - " + selectedShippingAddress.toString() + " with Id = " + selectedShippingAddress.getId());
            ShippingAddressDataSource addressDataSource = new ShippingAddressDataSource(getActivity());
            addressDataSource.open();
            boolean isDelete = addressDataSource.deleteShippingAddress(selectedShippingAddress.getId());
            addressDataSource.close();
            // The adapter is changed only after the database reports a successful delete, so the
            // spinner never drops a row that still exists.
            if (isDelete) {
                Logger.i("Address", "Address Deleted");
                addressArrayAdapter.remove(selectedShippingAddress);
                addressArrayAdapter.notifyDataSetChanged();
                selectedShippingAddress = null;
                if (addressArrayAdapter.getCount() == 0) {
                    Logger.i("Address", "Adapter size = " + 0);
                    addressSelectSection.setVisibility(View.GONE);
                } else {
                    // setSelection on a position the spinner already holds does not fire
                    // onItemSelected, so the selected address is also assigned by hand here.
                    addressSelectSpinner.setSelection(0);
                    selectedShippingAddress = addressArrayAdapter.getItem(0);
                }
            }
        }
    }

    /**
     * Ensure there are no empty fields entered by the user when trying to enter a new address.
     * 
     * @return  true if all the fields pass validation
     */
    private boolean validateNewAddressFields() {
        // The && chain stops at the first blank field, so later fields are neither checked nor
        // have their error marker updated in that pass.
        return  validateText(addressStreet) &&
                validateText(addressCity) &&
                validateText(addressCounty) &&
                validateText(addressPostcode);
    }

    /**
     * Checks if text has been entered.
     * 
     * @param editText      The EditText to be validated
     * @return              A boolean indicating whether or not the text is valid
     */
    private boolean validateText(EditText editText) {
        // Whitespace-only input counts as blank, and the save path stores the trimmed text.
        String text = editText.getText().toString().trim();
        boolean validateResult = true;
        if (text.length() == 0) {
            editText.setError("Field cannot be blank");
            validateResult = false;
        } else {
            editText.setError(null);
        }
        return validateResult;
    }

    /**
     * Shows the dropdown menu for selecting an address if this is visible.
     * 
     * @param isVisible     if set to false then this dropdown menu is set to GONE.
     */
    private void toggleSelectAddressVisibility(boolean isVisible) {
        if (isVisible) {
            selectedAddressLayout.setVisibility(View.VISIBLE);
        } else {
            selectedAddressLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Toggles the visibility of the layout allowing the user to input their own
     * address set by changing visibility.
     * 
     * @param isVisible     if set to false then the new address layout is GONE.
     */
    private void toggleNewAddressLayout(boolean isVisible) {
        if (isVisible) {
            //while address view is added then it's selection should be disabled
            diffAddressCheckbox.setEnabled(false);
            inputAddressLayout.setVisibility(View.VISIBLE);
            // The listener is dereferenced without a null check, so setOnShowNewAddressListener
            // must be called before any toggle runs.
            onShowNewAddressListener.onChanged(true);
        } else {
            //while address view is not added then it's selection should be toggled
            //by the checkbox
            diffAddressCheckbox.setEnabled(true);
            inputAddressLayout.setVisibility(View.GONE);
            onShowNewAddressListener.onChanged(false);
        }
    }

    /**
     * Create and save the input delivery address by the user.
     * 
     * @param context   Activity Context
     */
    private void onClickSaveNewAddress(Context context) {

        if (validateNewAddressFields()) {
            String street = addressStreet.getText().toString().trim();
            String city = addressCity.getText().toString().trim();
            String county = addressCounty.getText().toString().trim();
            String postcode = addressPostcode.getText().toString().trim();
            // The id of 0 is replaced with the row id returned by the insert.
            Address address = new Address(0, street, city, county, postcode);

            //save current shipping address into database
            String userId = User.getUserId(context);
            ShippingAddressDataSource addressDataSource = new ShippingAddressDataSource(context);
            addressDataSource.open();
            long id = addressDataSource.insertShippingAddress(address, userId);
            addressDataSource.close();

            // A result of -1 leaves the form open with the user's input intact.
            if (id != -1) {
                address.setId(id);
                Logger.i("Address", "Adapter count before = " + addressArrayAdapter.getCount());
                addressArrayAdapter.add(address);
                addressArrayAdapter.notifyDataSetChanged();
                Logger.i("Address", "Adapter count after = " + addressArrayAdapter.getCount());
                // The new address was appended, so it sits at the last position. For example, with
                // 2 saved addresses it goes to index 2.
                addressSelectSpinner.setSelection(addressArrayAdapter.getCount() - 1);
                // Assigned directly, because the spinner callback may not run before the next
                // read.
                selectedShippingAddress = address;
                Logger.i("Address", "Address Added = " + address.toString() + " with Id = " + address.getId());

                clearTextFields();
                toggleNewAddressLayout(false);
                toggleSelectAddressVisibility(true);
                // Undoes the hiding done when the address list was empty.
                addressSelectSection.setVisibility(View.VISIBLE);

            }
        }
    }

    /**
     * Hides the new address form and shows the selection spinner for existing addresses
     * populated with the existing DB results.
     */
    private void onClickCancelNewAddress() {
        // With no saved addresses there is nothing to select. Outside settings mode the checkbox
        // is cleared. In settings mode, where the checkbox is hidden, the selection layout stays
        // visible.
        if (addressArrayAdapter.getCount() == 0) {
            if (!isSettingsMode) {
                // Unchecking fires onCheckedChangeListener, which opens the new-address form while
                // the list is empty. toggleNewAddressLayout(false) must therefore come after this
                // call.
                diffAddressCheckbox.setChecked(false);
            }
            toggleSelectAddressVisibility(isSettingsMode);
        } else {
            toggleSelectAddressVisibility(true);
        }
        toggleNewAddressLayout(false);
        clearTextFields();
    }

    /**
     * Resets all the EditText fields used for the input form.
     */
    private void clearTextFields() {
        addressStreet.setText("");
        addressCity.setText("");
        addressCounty.setText("");
        addressPostcode.setText("");
    }

    /**
     * @return a reference to the selected address or null if the user has not decided to fill
     * in a separate shipping address. In settings mode, where the checkbox is hidden, the spinner's
     * address is always the selection.
     */
    public Address getSelectedShippingAddress() {
        if (!isSettingsMode && !diffAddressCheckbox.isChecked()) {
            return null;
        } else {
            return selectedShippingAddress;
        }
    }

    /**
     * Checks the checkbox and selects the given address in the spinner after a short delay.
     * 
     * @param selectedDeliveryAddress       the address to be setAddress
     */
    public void setAddress(final Address selectedDeliveryAddress) {
        if (selectedDeliveryAddress != null) {
            // The Handler posts to the looper of the calling thread. The match runs 500 ms later
            // against whatever the adapter holds at that moment.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Checking first runs the checkbox listener, so the selection layout is shown
                    // before the spinner is moved.
                    diffAddressCheckbox.setChecked(true);
                    int totalAddresses = addressArrayAdapter.getCount();
                    for (int i = 0; i < totalAddresses; i++) {
                        Address address = addressArrayAdapter.getItem(i);
                        // Matching relies on Address.equals. If nothing matches, the checkbox
                        // stays checked and the spinner keeps its current item.
                        if (address.equals(selectedDeliveryAddress)) {
                            addressSelectSpinner.setSelection(i);
                            return;
                        }
                    }
                }
            }, 500);
        }
    }

    private View.OnClickListener onButtonClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch (id) {
                case R.id.button_add_address: {
                    toggleNewAddressLayout(true);
                    toggleSelectAddressVisibility(false);
                }
                break;

                case R.id.button_cancel_address: {
                    onClickCancelNewAddress();
                }
                break;

                case R.id.button_save_address: {
                    onClickSaveNewAddress(v.getContext());
                }
                break;

                case R.id.button_delete_address: {
                    deleteAddress();
                }
                break;
            }
        }
    };

    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Both checking and unchecking open the form when the list is empty.
            if (addressArrayAdapter.getCount() == 0) {
                //if there are no addresses saved, user should be given options
                //to add a new address when hitting the checkbox to change
                //their delivery address, even if these are toggled off
                toggleSelectAddressVisibility(false);
                toggleNewAddressLayout(true);
            } else {
                // With saved addresses, the checkbox only shows or hides the selection layout.
                toggleSelectAddressVisibility(isChecked);
            }
        }
    };

    private AdapterView.OnItemSelectedListener onAddressSelected = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            Logger.i("Address", "onItemSelected");
            // The cast holds because the adapter only ever contains Address items.
            selectedShippingAddress = (Address) parent.getItemAtPosition(position);
            Logger.i("Address", "Selected address  = " + selectedShippingAddress.toString() +
                    " with Id = " + selectedShippingAddress.getId());
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            Logger.i("Address", "onNothingSelected");
            // The previous selection is kept unless the spinner really has no items left.
            if (parent.getCount() == 0) {
                Logger.i("Address", "Selected address  = " + "none");
                selectedShippingAddress = null;
            }
        }
    };

    /**
     * In settings mode the checkbox is hidden and the address selection is shown.
     */
    private void showSettingsView() {
        // With the checkbox gone, the user cannot check it, so getSelectedShippingAddress ignores
        // its state in this mode.
        diffAddressCheckbox.setVisibility(View.GONE);
        toggleSelectAddressVisibility(true);
    }

    public void setOnShowNewAddressListener(OnShowNewAddressListener onShowNewAddressListener) {
        this.onShowNewAddressListener = onShowNewAddressListener;
    }

    /**
     * Used to inform when the new address layout is shown or hidden.
     *
     */
    public interface OnShowNewAddressListener {
        void onChanged(boolean isOpen);
    }
}
