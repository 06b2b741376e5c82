package com.belvara.bijou.activities;

import android.content.Intent;
import android.os.Bundle;

import com.belvara.bijou.R;
import com.belvara.bijou.data.model.FacebookLogging;
import com.belvara.bijou.data.model.Product;
import com.belvara.bijou.data.model.User;
import com.belvara.bijou.fragments.ProductInfoFragment;
import com.belvara.bijou.utils.Constants;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * Hosts the product details. The result tells the caller what happened: RESULT_OK with the product
 * when it went to the wishlist or the bag (INTENT_IS_BUY_NOW false) or was bought (true); RESULT_OK
 * without a product when only the chosen size changed; RESULT_CANCELED otherwise.
 */
public class ProductInfoActivity extends UpNavigationActivity implements ProductInfoFragment.OnActionTakenListener {

    private static final String FRAGMENT_TAG = "ProductInfoFragment";
    private static final String STATE_BUY_NOW_PRODUCT = "buyNowProduct";
    private static final int REQUEST_PAYMENT = 1;

    private ProductInfoFragment productInfoFragment;
    /**
     * The product handed to the payment screen, returned to the caller once it is bought.
     */
    private Product buyNowProduct;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_info);
        // The fragment has its own close button.
        if (getActionBar() != null) {
            getActionBar().hide();
        }

        if (savedInstanceState == null) {
            // The fragment reads the product from its arguments, so it is built here rather than
            // from a layout tag.
            productInfoFragment = new ProductInfoFragment();
            productInfoFragment.setArguments(getIntent().getExtras());
            getFragmentManager().beginTransaction()
                    .add(R.id.product_info_container, productInfoFragment, FRAGMENT_TAG)
                    .commit();
        } else {
            productInfoFragment = (ProductInfoFragment) getFragmentManager().findFragmentByTag(FRAGMENT_TAG);
            buyNowProduct = savedInstanceState.getParcelable(STATE_BUY_NOW_PRODUCT);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(STATE_BUY_NOW_PRODUCT, buyNowProduct);
    }

    @Override
    public void onBackPressed() {
        // Back closes like the close button, so a changed size is reported.
        if (productInfoFragment != null && productInfoFragment.isResumed()) {
            productInfoFragment.onClose();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClose(boolean changesNeedToBeSaved) {
        if (changesNeedToBeSaved) {
            // No product: the caller only refreshes, it must not move the product anywhere.
            setResult(RESULT_OK, new Intent());
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    @Override
    public void onAddToWishlist(Product p) {
        finishWithProduct(p, false);
    }

    @Override
    public void onAddToBag(Product p) {
        finishWithProduct(p, false);
    }

    @Override
    public void onBuyNow(Product p) {
        startPayment(p, false);
    }

    @Override
    public void onBuyFromPayPal(Product p) {
        startPayment(p, true);
    }

    private void finishWithProduct(Product product, boolean isBuyNow) {
        Intent data = new Intent();
        data.putExtra(Constants.INTENT_PRODUCT, product);
        data.putExtra(Constants.INTENT_IS_BUY_NOW, isBuyNow);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Buys this one product: no shipping charge, the total is its price.
     */
    private void startPayment(Product product, boolean isPaypal) {
        buyNowProduct = product;
        ArrayList<Product> products = new ArrayList<>();
        products.add(product);
        BigDecimal total = product.getPrice().getValue();

        FacebookLogging.logPurchaseStarted(this, 1, total.doubleValue(), User.hasRegisteredWithStripe(this));

        Intent intent = new Intent(this, PaymentActivity.class);
        intent.putParcelableArrayListExtra(Constants.PRODUCT_LIST, products);
        intent.putExtra(Constants.IS_PAYPAL, isPaypal);
        intent.putExtra(Constants.TOTAL_AMT, total);
        intent.putExtra(Constants.SHIPPING_AMT, BigDecimal.ZERO);
        intent.putExtra(Constants.INTENT_IS_BUY_NOW, true);
        startActivityForResult(intent, REQUEST_PAYMENT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_PAYMENT) {
            // The payment screen answers OK only when the order was made. Otherwise the details
            // stay open.
            if (resultCode == RESULT_OK && buyNowProduct != null) {
                finishWithProduct(buyNowProduct, true);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
