/*
 * Shows the order history layout with up navigation, records the order history analytics screen
 * and reports app activation on resume and pause.
 */
package com.belvara.bijou.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;

import com.belvara.bijou.BijouApp;
import com.belvara.bijou.R;
import com.belvara.bijou.data.model.FacebookLogging;
import com.belvara.bijou.utils.Constants;

public class OrderHistoryActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_history);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        // setDisplayOptions replaces the display flags, so only the up arrow and the title are
        // shown.
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);

        ((BijouApp)getApplicationContext()).recordScreen(Constants.Analytics.Screens.ORDER_HISTORY);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue;

        // The up arrow acts like Back and counts as handled; other items go to the default
        // handling.
        if(item.getItemId() == android.R.id.home){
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
