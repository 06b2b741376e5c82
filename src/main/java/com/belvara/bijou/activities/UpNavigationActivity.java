package com.belvara.bijou.activities;

import android.app.Activity;
import android.view.MenuItem;

import com.belvara.bijou.data.model.FacebookLogging;

/**
 * A screen reached from another one: the action-bar up button behaves exactly like Back, and the
 * Facebook app activation is logged as the screen comes and goes.
 */
public abstract class UpNavigationActivity extends Activity {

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
