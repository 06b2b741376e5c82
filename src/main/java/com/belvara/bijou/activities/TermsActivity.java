/*
 * Shows the terms layout under an action-bar title with an up button, then records a terms screen
 * view for analytics.
 */
package com.belvara.bijou.activities;

import android.app.ActionBar;
import android.os.Bundle;

import com.belvara.bijou.BijouApp;
import com.belvara.bijou.R;
import com.belvara.bijou.utils.Constants;

/**
 * The terms and conditions, from the terms_text string, in a scrolling text view.
 */
public class TermsActivity extends UpNavigationActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        // setDisplayOptions replaces every display flag, so HOME_AS_UP is repeated here or the up
        // button would vanish.
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);

        ((BijouApp) getApplication()).recordScreen(Constants.Analytics.Screens.TERMS);
    }
}
