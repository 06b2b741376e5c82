package com.belvara.bijou.activities;

import android.app.ActionBar;
import android.os.Bundle;

import com.belvara.bijou.BijouApp;
import com.belvara.bijou.R;

public class OrderHistoryActivity extends UpNavigationActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_history);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        // setDisplayOptions replaces every display flag, so only the up affordance and the title
        // remain shown.
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);

        ((BijouApp)getApplicationContext()).recordScreen("Order History");
    }
}
