/*
 * Shows a FaqFragment under an up-navigable action bar and records the FAQ screen each time the
 * activity is created.
 */
package com.belvara.bijou.activities;

import android.app.ActionBar;
import android.os.Bundle;

import com.belvara.bijou.BijouApp;
import com.belvara.bijou.R;
import com.belvara.bijou.fragments.FaqFragment;
import com.belvara.bijou.utils.Constants;

/**
 * Help: the FAQs fetched at start-up (FaqFragment).
 */
public class FaqActivity extends UpNavigationActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);

        // Only on first creation: after a recreation the fragment manager restores the fragment
        // already in faq_container, and adding it again would duplicate it.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.faq_container, new FaqFragment())
                    .commit();
        }

        ((BijouApp) getApplication()).recordScreen(Constants.Analytics.Screens.FAQ);
    }
}
