/*
 * Shows the shopping bag, loaded through ProductManager into a ShoppingBagAdapter, with a running
 * total and an empty view when it has no rows. Removing a row takes effect at once: the product
 * goes back to the wishlist and an action is queued. Until the popup goes away, the removed
 * product, its position and that action are kept in three fields, and an undo puts them back.
 * Checkout first checks the rows and the connection, then runs a stock task. If a size has run
 * out, the bag reloads with messages; otherwise a payment choice dialog starts PaymentActivity,
 * and its result reloads the bag. The adapter stays null until the first successful load, and each
 * method that uses it checks for that.
 */
package com.belvara.bijou.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belvara.bijou.BijouApp;
import com.belvara.bijou.OnBagItemClickedListener;
import com.belvara.bijou.OnLoadBagListener;
import com.belvara.bijou.OnRequestProductInfoListener;
import com.belvara.bijou.OnShoppingBagUpdatedListener;
import com.belvara.bijou.OnTaskCompleteListener;
import com.belvara.bijou.R;
import com.belvara.bijou.activities.PaymentActivity;
import com.belvara.bijou.adapters.ShoppingBagAdapter;
import com.belvara.bijou.asynctasks.GetShoppingBagStockLevelsTask;
import com.belvara.bijou.data.model.Action;
import com.belvara.bijou.data.model.ActionType;
import com.belvara.bijou.data.model.BijouError;
import com.belvara.bijou.data.model.FacebookLogging;
import com.belvara.bijou.data.model.Price;
import com.belvara.bijou.data.model.Product;
import com.belvara.bijou.data.model.ProductManager;
import com.belvara.bijou.data.model.User;
import com.belvara.bijou.network.NetworkClient;
import com.belvara.bijou.utils.Constants;
import com.belvara.bijou.views.ToasterPopup;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The bag: the products with status 3, their stock banners, removal with undo, and checkout. The
 * host activity must implement OnShoppingBagUpdatedListener and OnRequestProductInfoListener.
 */
public class ShoppingBagFragment extends HomeFragment implements OnBagItemClickedListener {

    /**
     * The same tag is used to show the dialog and to find it again in onActivityCreated.
     */
    private static final String PAYMENT_OPTION_TAG = "PaymentOptionDialogFragment";
    /**
     * Matched in onActivityResult, so only the payment screen's result triggers a reload.
     */
    private static final int REQUEST_PAYMENT = 2000;
    /**
     * How long the undo popup stays up after a removal.
     */
    private static final int UNDO_TIMEOUT = 4000;

    private ListView listView;
    private View emptyView;
    private View progress;
    private View footer;
    private TextView totalText;
    private ToasterPopup undoPopup;

    /**
     * Null until refreshBag first succeeds for the current view.
     */
    private ShoppingBagAdapter adapter;
    /**
     * Shown only while the stock task runs, and dismissed by dismissProgress or onDestroyView.
     */
    private ProgressDialog progressDialog;
    /**
     * Carries only the undo timeout, because every use cancels all of its callbacks with
     * removeCallbacksAndMessages(null).
     */
    private Handler handler = new Handler();

    /**
     * The last removal, kept until the undo popup goes away.
     */
    private Product removedProduct;
    /**
     * The row index at removal time; undoRemove caps it at the current count.
     */
    private int removedPosition;
    /**
     * The exact Action instance that was queued, handed back to removeActionOnProduct to take it
     * back.
     */
    private Action removedAction;

    public ShoppingBagFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_shopping_bag, container, false);
        listView = (ListView) view.findViewById(R.id.bag_list);
        emptyView = view.findViewById(R.id.bag_empty_view);
        progress = view.findViewById(R.id.bag_progress);
        footer = view.findViewById(R.id.bag_footer);
        totalText = (TextView) view.findViewById(R.id.bag_total);
        undoPopup = (ToasterPopup) view.findViewById(R.id.bag_undo_popup);

        // The instance is kept by HomeActivity and its view rebuilt on every attach, so the adapter
        // is always made again for the new list.
        adapter = null;
        // A pending undo from the old view is dropped, and the removal it covered stays in effect.
        removedProduct = null;

        undoPopup.setMessage(getString(R.string.bag_item_removed));
        undoPopup.setPositiveButton(getString(R.string.bag_undo), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                undoRemove();
            }
        });
        undoPopup.setNegativeButton(getString(R.string.bag_undo_dismiss), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearUndo();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows exist only once the adapter has been set, so the adapter is non-null here.
                Product product = adapter.getItem(position);
                ((OnRequestProductInfoListener) getActivity()).onRequestProductInfo(product, view);
            }
        });

        view.findViewById(R.id.bag_checkout_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkout();
            }
        });

        ((BijouApp) view.getContext().getApplicationContext()).recordScreen(Constants.Analytics.Screens.SHOPPING_BAG);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A payment choice dialog re-created by the system has lost its listener.
        PaymentOptionDialogFragment optionDialog = (PaymentOptionDialogFragment) getFragmentManager().findFragmentByTag(PAYMENT_OPTION_TAG);
        // Only a dialog that was shown under PAYMENT_OPTION_TAG is re-wired here.
        if (optionDialog != null) {
            optionDialog.setOnButtonClickedListener(onPaymentOptionClicked);
        }

        // The progress view stays visible until this load answers.
        refreshBag(null);
    }

    @Override
    public void onDestroyView() {
        // Cancels any pending undo timeout so it can't fire once the view is gone; the progress
        // dialog is dismissed along with the view.
        handler.removeCallbacksAndMessages(null);
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onDestroyView();
    }

    /**
     * Reloads the bag from the DB. The messages (product id to text) are shown on the rows in
     * place of the size line; pass null to show the sizes.
     */
    public void refreshBag(final HashMap<String, String> outOfStockMessages) {
        // A ProductManager needs a context, and there is none while detached.
        if (getActivity() == null) {
            return;
        }
        ProductManager.getInstance(getActivity()).getShoppingBag(new OnLoadBagListener() {
            @Override
            public void onComplete(ArrayList<Product> products) {
                // The load may answer after the view was destroyed or the fragment detached.
                if (!isAdded() || listView == null) {
                    return;
                }
                progress.setVisibility(View.GONE);
                // On the first load the adapter is built from the products alone, so any messages
                // passed in are not shown then.
                if (adapter == null) {
                    adapter = new ShoppingBagAdapter(getActivity(), getActivity().getLayoutInflater(), products, ShoppingBagFragment.this);
                    listView.setAdapter(adapter);
                } else {
                    adapter.setUpdateProducts(products, outOfStockMessages);
                }
                // A reload takes back any removal that could still be undone.
                clearUndo();
                updateViews();
                notifyBagUpdated();
            }

            @Override
            public void onError(BijouError error) {
                if (!isAdded() || listView == null) {
                    return;
                }
                // On error the adapter keeps whatever it showed before.
                progress.setVisibility(View.GONE);
                updateViews();
                Toast.makeText(getActivity(), R.string.bag_load_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The bin of a row: the product goes back to the wishlist and a REMOVED_FROM_BAG action is
     * queued, both of which the undo popup takes back.
     */
    @Override
    public void onItemRemoved(int position) {
        // Rejects positions that no longer match the adapter's rows.
        if (adapter == null || position < 0 || position >= adapter.getCount()) {
            return;
        }
        Activity activity = getActivity();
        ProductManager productManager = ProductManager.getInstance(activity);

        Product product = adapter.getItem(position);
        // The row leaves the list before the status change, so the list updates at once.
        adapter.remove(product);

        productManager.updateProductStatus(product, Product.STATUS_WISHLIST);
        Action action = new Action(product.getId(), ActionType.REMOVED_FROM_BAG);
        productManager.performActionOnProduct(action);
        ((BijouApp) activity.getApplication()).recordSwipeMetricsForProduct(product, ActionType.REMOVED_FROM_BAG, Constants.Analytics.Screens.SHOPPING_BAG, null);

        // Only one removal is held: a second removal replaces the first, which then can no longer
        // be undone.
        removedProduct = product;
        removedPosition = position;
        removedAction = action;

        undoPopup.show();
        // Cancels the previous removal's timeout, so the 4000 ms window counts from the latest
        // removal.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                clearUndo();
            }
        }, UNDO_TIMEOUT);

        updateViews();
        notifyBagUpdated();
    }

    private void undoRemove() {
        if (removedProduct == null || adapter == null) {
            return;
        }
        // Stops the timeout so it can't dismiss the popup after the undo.
        handler.removeCallbacksAndMessages(null);
        ProductManager productManager = ProductManager.getInstance(getActivity());
        // The queued action is withdrawn and the status set back to in-bag, the reverse of what
        // onItemRemoved did.
        productManager.removeActionOnProduct(removedAction);
        productManager.updateProductStatus(removedProduct, Product.STATUS_IN_BAG);
        // For example, removing the last of three rows leaves a count of 2, and min(2, 2) puts the
        // product back at the end.
        adapter.insert(Math.min(removedPosition, adapter.getCount()), removedProduct);
        removedProduct = null;
        removedAction = null;

        updateViews();
        notifyBagUpdated();
    }

    /**
     * Makes the last removal final and hides the popup.
     */
    private void clearUndo() {
        // Nothing is reverted here; dropping the fields only makes the removal impossible to undo.
        handler.removeCallbacksAndMessages(null);
        removedProduct = null;
        removedAction = null;
        // undoPopup is set only once onCreateView has run.
        if (undoPopup != null) {
            undoPopup.dismiss();
        }
    }

    private void updateViews() {
        // Before the first load the adapter is null, which counts as an empty bag.
        boolean isEmpty = adapter == null || adapter.getCount() == 0;
        emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        listView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        footer.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        if (!isEmpty) {
            // For example, prices 45.00 and 12.50 give "£57.50", placed into the bag_total string.
            totalText.setText(getString(R.string.bag_total, Price.getPriceString(getTotal(adapter.getProducts()))));
        }
    }

    private void notifyBagUpdated() {
        Activity activity = getActivity();
        if (activity instanceof OnShoppingBagUpdatedListener) {
            ((OnShoppingBagUpdatedListener) activity).onBagUpdated();
        }
    }

    /**
     * Adds each price's BigDecimal value; the currency units are not compared, so every amount is
     * summed as is.
     */
    private static BigDecimal getTotal(ArrayList<Product> products) {
        BigDecimal total = BigDecimal.ZERO;
        for (Product product : products) {
            total = total.add(product.getPrice().getValue());
        }
        return total;
    }

    /**
     * Out-of-stock items and items without a chosen size stop the checkout. Otherwise the stock
     * levels are refreshed first: if a chosen size ran out the bag shows why, else the payment
     * choice is offered.
     */
    private void checkout() {
        // With no rows there is nothing to check out.
        if (adapter == null || adapter.getCount() == 0) {
            return;
        }
        final Activity activity = getActivity();
        // Makes any pending removal final, so the bag that is checked and paid for is the one on
        // screen.
        clearUndo();

        for (Product product : adapter.getProducts()) {
            if (product.getOverallStockStatus() == Product.STOCK_OUT) {
                Toast.makeText(activity, R.string.bag_error_out_of_stock, Toast.LENGTH_LONG).show();
                return;
            }
            // Only products with more than one size need a choice; a product with a single size
            // passes without one.
            if (product.getProductSizeStocks().size() > 1 && product.getUserSelectedSize() == null) {
                Toast.makeText(activity, R.string.bag_error_select_size, Toast.LENGTH_LONG).show();
                return;
            }
        }

        if (!NetworkClient.isConnected(activity)) {
            Toast.makeText(activity, R.string.error_no_connection, Toast.LENGTH_LONG).show();
            return;
        }

        // An indeterminate dialog that stays up until the task calls back.
        progressDialog = ProgressDialog.show(activity, null, getString(R.string.bag_checking_stock), true);

        new GetShoppingBagStockLevelsTask(activity, new OnTaskCompleteListener() {
            @Override
            public void onComplete(Bundle b) {
                // Dismissed before the isAdded check, so the dialog is closed even if the fragment
                // has gone.
                dismissProgress();
                if (!isAdded()) {
                    return;
                }
                // The task reports its result through the "isItemOutOfStock" flag and a "messages"
                // map in the bundle.
                if (b.getBoolean("isItemOutOfStock")) {
                    // The messages are passed only now: the task lists every product, mostly with
                    // null, and any entry hides the size lines.
                    HashMap<String, String> messages = (HashMap<String, String>) b.getSerializable("messages");
                    refreshBag(messages);
                    Toast.makeText(getActivity(), R.string.bag_error_stock_changed, Toast.LENGTH_LONG).show();
                } else {
                    // The stock levels shown may have changed (low stock banners).
                    refreshBag(null);
                    // refreshBag answers through a callback, so the dialog may appear before the
                    // reload has finished.
                    showPaymentOptions();
                }
            }

            @Override
            public void onError(BijouError error, String message) {
                dismissProgress();
                if (!isAdded()) {
                    return;
                }
                Toast.makeText(getActivity(), R.string.bag_error_stock_check, Toast.LENGTH_LONG).show();
            }
        }).execute();
    }

    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void showPaymentOptions() {
        PaymentOptionDialogFragment optionDialog = new PaymentOptionDialogFragment();
        optionDialog.setOnButtonClickedListener(onPaymentOptionClicked);
        // Shown under the tag that onActivityCreated uses to re-attach the listener.
        optionDialog.show(getFragmentManager(), PAYMENT_OPTION_TAG);
    }

    /**
     * Kept in a field so the same listener can be given to a dialog re-created by the system.
     */
    private PaymentOptionDialogFragment.OnButtonClicked onPaymentOptionClicked = new PaymentOptionDialogFragment.OnButtonClicked() {
        @Override
        public void onPaypalClicked() {
            startPayment(true);
        }

        @Override
        public void onCreditCardClicked() {
            startPayment(false);
        }
    };

    /**
     * Opens the payment screen with the bag's products. The total is the sum of the prices; there
     * is no shipping charge.
     */
    private void startPayment(boolean isPaypal) {
        // The callback can come after the fragment detached or after the bag emptied.
        if (!isAdded() || adapter == null || adapter.getCount() == 0) {
            return;
        }
        Activity activity = getActivity();
        // A new list, so changes to the adapter's list after this point don't change the list put
        // into the intent.
        ArrayList<Product> products = new ArrayList<>(adapter.getProducts());
        BigDecimal total = getTotal(products);
        // Sent as its own extra, even though it is always zero here.
        BigDecimal shipping = BigDecimal.ZERO;

        FacebookLogging.logPurchaseStarted(activity, products.size(), total.doubleValue(), User.hasRegisteredWithStripe(activity));
        ((BijouApp) activity.getApplication()).recordEvent(Constants.Analytics.Events.PAY_NOW);

        Intent intent = new Intent(activity, PaymentActivity.class);
        intent.putParcelableArrayListExtra(Constants.PRODUCT_LIST, products);
        intent.putExtra(Constants.IS_PAYPAL, isPaypal);
        // The BigDecimal amounts travel as Serializable extras.
        intent.putExtra(Constants.TOTAL_AMT, total);
        intent.putExtra(Constants.SHIPPING_AMT, shipping);
        startActivityForResult(intent, REQUEST_PAYMENT);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code goes to the superclass unchanged.
        if (requestCode == REQUEST_PAYMENT) {
            // Whatever happened, the bag and its count are read again.
            refreshBag(null);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
