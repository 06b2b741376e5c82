/*
 * Shows the outcome of a payment by choosing one of three fragments from the intent extras, then
 * reacts to their button callbacks. The payment-success extra is required, otherwise onCreate
 * throws. On success an invoice is required and the purchase is recorded for its products; on
 * failure a card decline or a missing error extra gives the decline screen, and any other error
 * gives the generic error screen. isBuyNowFlow decides whether Done and Exit return a result to
 * the calling activity or restart HomeActivity in a new task.
 */
package com.belvara.bijou.activities;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.view.View;

import com.belvara.bijou.BijouApp;
import com.belvara.bijou.R;
import com.belvara.bijou.data.model.ActionType;
import com.belvara.bijou.data.model.BijouError;
import com.belvara.bijou.data.model.FacebookLogging;
import com.belvara.bijou.data.model.Invoice;
import com.belvara.bijou.fragments.OrderConfirmationFragment;
import com.belvara.bijou.fragments.OrderDeclineFragment;
import com.belvara.bijou.fragments.OrderErrorFragment;
import com.belvara.bijou.utils.Constants;

public class OrderResultActivity extends Activity implements OrderConfirmationFragment.OnButtonClick, OrderDeclineFragment.OnButtonClick, OrderErrorFragment.OnButtonClick {

    /**
     * The fragment chosen in onCreate, kept so onBackPressed can act like that screen's main
     * button.
     */
    private Fragment fragment;
    /**
     * Read from the intent only in the success branch and the error-extra branch, so it stays
     * false when there is no error extra.
     */
    private boolean isBuyNowFlow;
    private boolean isPaymentSuccess;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_result);
        if(getActionBar() != null){
            getActionBar().hide();
        }

        // parse intent, put fragment into container
        Intent intent = getIntent();
        if(intent != null && intent.hasExtra(Constants.INTENT_PAYMENT_SUCCESS)){
            isPaymentSuccess = intent.getBooleanExtra(Constants.INTENT_PAYMENT_SUCCESS, false);

            if(isPaymentSuccess){
                    Invoice orderResult = intent.getParcelableExtra(Constants.INTENT_INVOICE);
                    // The confirmation screen cannot be built without an invoice, so its absence
                    // is treated as a caller error.
                    if(orderResult == null){
                        throw new RuntimeException("Must provide invoice");
                    }
                    ((BijouApp) getApplicationContext()).recordScreen(Constants.Analytics.Screens.PAYMENT_ACCEPTED);
                    // A single metadata entry, the order id, is sent with the purchase event for
                    // each product on the invoice.
                    ArrayMap<String,String> parms = new ArrayMap<>(1);
                    parms.put(Constants.Analytics.MetaData.ORDER_ID, orderResult.getOrderId());
                    ((BijouApp)getApplicationContext()).recordSwipeMetricsForProducts(orderResult.getProducts(), ActionType.PURCHASED, Constants.Analytics.Screens.PAYMENT_ACCEPTED, parms);
                    isBuyNowFlow = intent.getBooleanExtra(Constants.INTENT_IS_BUY_NOW, false);
                    fragment = new OrderConfirmationFragment();
                    Bundle bundle = new Bundle();
                    bundle.putParcelable(Constants.INTENT_INVOICE, orderResult);
                    fragment.setArguments(bundle);
            } else if(intent.hasExtra(Constants.INTENT_PAYMENT_ERROR)){
                ((BijouApp)getApplicationContext()).recordScreen(Constants.Analytics.Screens.PAYMENT_DECLINED);
                isBuyNowFlow = intent.getBooleanExtra(Constants.INTENT_IS_BUY_NOW, false);
                BijouError error = (BijouError) intent.getSerializableExtra(Constants.INTENT_PAYMENT_ERROR);
                // Only a card decline gets the decline screen, which offers Try Again; every other
                // error gets the generic error screen.
                if(error.equals(BijouError.CARD_DECLINED)){
                    fragment = new OrderDeclineFragment();
                } else {
                    //TODO show error
                    fragment = new OrderErrorFragment();

                }
            } else {
                ((BijouApp)getApplicationContext()).recordScreen(Constants.Analytics.Screens.PAYMENT_CONN_ERROR);
                fragment = new OrderDeclineFragment();
            }

            getFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, fragment)
                    .commit();

        } else {
            // The payment-success extra is the only required extra, and without it the activity
            // cannot choose a screen.
            throw new RuntimeException("Must provide correct params");
        }
    }

    @Override
    public void onTryAgainClick(View view) {
        // Finishing returns to the previous screen, here with slide animations, so the user can
        // retry the payment there.
        finish();
        overridePendingTransition(R.anim.left_side_in, R.anim.left_side_out);
    }

    @Override
    public void onDoneClick(View view) {
        // In the buy-now flow the caller gets RESULT_OK only after a successful payment and
        // RESULT_CANCELED otherwise; outside it, the task is cleared and HomeActivity becomes its
        // only screen.
        if(isBuyNowFlow){
            Intent data = new Intent();
            if(isPaymentSuccess){
                setResult(RESULT_OK, data);
            } else {
                setResult(RESULT_CANCELED, data);
            }

            finish();
        } else {
            Intent intent = new Intent(this, HomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    @Override
    public void onExitClick(View view) {
        // Unlike Done, Exit reports RESULT_OK to a buy-now caller whatever the payment outcome.
        if(isBuyNowFlow){
            Intent data = new Intent();
            setResult(RESULT_OK, data);
            finish();
        } else {
            Intent intent = new Intent(this, HomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    @Override
    public void onFAQClick(View view) {
        startActivity(new Intent(this, FaqActivity.class));
    }

    @Override
    public void onBackPressed() {
        // Back mirrors Done on the confirmation screen and Try Again on the decline screen; on the
        // error screen it does nothing, because the default handling is never called.
        if(fragment != null){
            if(fragment instanceof OrderConfirmationFragment){
                onDoneClick(null);
            } else if (fragment instanceof OrderDeclineFragment){
                onTryAgainClick(null);
            }
        }
    }

    @Override
    protected void onResume() {
        // Activation is reported before the default resume handling, and deactivation before the
        // default pause handling.
        FacebookLogging.logAppActivation(this, true);
        super.onResume();
    }

    @Override
    protected void onPause() {
        FacebookLogging.logAppActivation(this, false);
        super.onPause();
    }
}
