package com.belvara.bijou.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;

import com.belvara.bijou.BijouApp;
import com.belvara.bijou.R;
import com.belvara.bijou.data.model.FacebookLogging;
import com.belvara.bijou.fragments.FaqFragment;
import com.belvara.bijou.utils.Constants;

/**
 * Help: the FAQs fetched at start-up (FaqFragment).
 */
public class FaqActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);

        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.faq_container, new FaqFragment())
                    .commit();
        }

        ((BijouApp) getApplication()).recordScreen(Constants.Analytics.Screens.FAQ);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue;

        // The action-bar up button behaves exactly like Back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            returnValue = true;
        } else {
            returnValue = super.onOptionsItemSelected(item);
        }

        return returnValue;
    }

    @Override
    protected void onResume() {
        FacebookLogging.logAppActivation(this, true);
        super.onResume();
    }

    @Override
    protected void onPause() {
        FacebookLogging.logAppActivation(this, false);
        super.onPause();
    }
}
