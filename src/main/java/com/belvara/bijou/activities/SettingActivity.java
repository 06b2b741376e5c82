package com.belvara.bijou.activities;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.View;

import com.belvara.bijou.BijouApp;
import com.belvara.bijou.OnSettingsChangedListener;
import com.belvara.bijou.R;
import com.belvara.bijou.data.model.Filter;
import com.belvara.bijou.data.model.ProductManager;
import com.belvara.bijou.fragments.SettingsBrandsFragment;
import com.belvara.bijou.fragments.SettingsMaxPriceFragment;
import com.belvara.bijou.utils.Constants;

/**
 * Preferences: the maximum price and the brands. Both are saved into the filter whenever the user
 * leaves; the product deck is reloaded when the filter changed.
 */
public class SettingActivity extends UpNavigationActivity implements SettingsBrandsFragment.OnSearchPressed, OnSettingsChangedListener {

    private static final String MAX_PRICE_TAG = "SettingsMaxPriceFragment";
    private static final String BRANDS_TAG = "SettingsBrandsFragment";

    private SettingsMaxPriceFragment maxPriceFragment;
    private SettingsBrandsFragment brandsFragment;
    private View maxPriceSection;
    private boolean hasChanged = false;
    /**
     * Set when Back has already saved, so the pause that follows does not save again.
     */
    private boolean isSaved = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);

        maxPriceSection = findViewById(R.id.settings_max_price_container);

        if (savedInstanceState == null) {
            maxPriceFragment = new SettingsMaxPriceFragment();
            brandsFragment = new SettingsBrandsFragment();
            getFragmentManager().beginTransaction()
                    .add(R.id.settings_max_price_container, maxPriceFragment, MAX_PRICE_TAG)
                    .add(R.id.settings_brands_container, brandsFragment, BRANDS_TAG)
                    .commit();
        } else {
            maxPriceFragment = (SettingsMaxPriceFragment) getFragmentManager().findFragmentByTag(MAX_PRICE_TAG);
            brandsFragment = (SettingsBrandsFragment) getFragmentManager().findFragmentByTag(BRANDS_TAG);
        }

        ((BijouApp) getApplication()).recordScreen(Constants.Analytics.Screens.PREFERENCES);
    }

    /**
     * Called when the brand search opens and again when it closes: the max price section makes
     * room for the search while it is open.
     */
    @Override
    public void onSearchPressed() {
        maxPriceSection.setVisibility(maxPriceSection.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onItemSelected() {
        hasChanged = true;
    }

    /**
     * Writes both panels into the stored filter. The deck is emptied when the filter changed, so
     * the products screen loads cards that match it.
     */
    private void saveSettings() {
        ProductManager productManager = ProductManager.getInstance(this);
        Filter filter = productManager.getFilter();
        String before = filterToString(filter);

        maxPriceFragment.save(filter);
        brandsFragment.save(filter);
        productManager.setFilter(filter);

        String after = filterToString(filter);
        if (hasChanged || before == null || !before.equals(after)) {
            productManager.refreshAdapter();
            hasChanged = false;
        }
    }

    private static String filterToString(Filter filter) {
        try {
            return filter.toJSON().toString();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void onBackPressed() {
        // Saved before finishing, while both fragments are still attached.
        saveSettings();
        isSaved = true;
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        isSaved = false;
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Leaving another way (home key, another app) saves too.
        if (!isSaved) {
            saveSettings();
        }
        super.onPause();
    }
}
