/*
 * Hosts a CuratedProductFragment for the curated list passed in the intent, titles the action bar
 * with the list's title, and opens ProductInfoActivity when the fragment asks for a product's
 * details. The fragment reference comes either from creating it or, after a recreation, from
 * looking it up by its tag. This lets a RESULT_OK answer from the details screen that carries a
 * product trigger the fragment's right swipe.
 */
package com.belvara.bijou.activities;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.belvara.bijou.OnRequestProductInfoListener;
import com.belvara.bijou.R;
import com.belvara.bijou.data.model.CuratedList;
import com.belvara.bijou.data.model.Product;
import com.belvara.bijou.fragments.CuratedProductFragment;
import com.belvara.bijou.utils.Constants;

/**
 * Swipes through the products of one curated list (Constants.INTENT_CURATED_LIST).
 */
public class CuratedProductsActivity extends UpNavigationActivity implements OnRequestProductInfoListener {

    /**
     * The fragment is added under this tag and found again by it after a recreation, so both uses
     * must share this value.
     */
    private static final String FRAGMENT_TAG = "CuratedProductFragment";
    private static final int REQUEST_PROD_INFO = 1000;

    private CuratedProductFragment curatedProductFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_curated_products);

        // A missing list throws at once instead of showing an empty deck.
        CuratedList curatedList = getIntent().getParcelableExtra(Constants.INTENT_CURATED_LIST);
        if (curatedList == null) {
            throw new RuntimeException("Must provide a curated list");
        }

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
            actionBar.setTitle(curatedList.getTitle());
        }

        // On a recreation the fragment manager restores the fragment itself. Adding it again would
        // stack a second one, so only the field is reattached.
        if (savedInstanceState == null) {
            curatedProductFragment = CuratedProductFragment.newInstance(curatedList);
            getFragmentManager().beginTransaction()
                    .add(R.id.curated_products_container, curatedProductFragment, FRAGMENT_TAG)
                    .commit();
        } else {
            curatedProductFragment = (CuratedProductFragment) getFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        }
    }

    @Override
    public void onRequestProductInfo(Product product, View v) {
        Intent intent = new Intent(this, ProductInfoActivity.class);
        intent.putExtra(Constants.INTENT_PRODUCT, product);
        startActivityForResult(intent, REQUEST_PROD_INFO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The check on curatedProductFragment covers the case where the tag lookup found nothing.
        if (requestCode == REQUEST_PROD_INFO) {
            // The product was wishlisted, put in the bag or bought: its card leaves the deck.
            if (resultCode == RESULT_OK && data != null && data.hasExtra(Constants.INTENT_PRODUCT)
                    && curatedProductFragment != null) {
                curatedProductFragment.performRightSwipe(false);
            }
        } else {
            // Any other request code goes to the superclass unchanged.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
