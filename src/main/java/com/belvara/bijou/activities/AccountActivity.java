package com.belvara.bijou.activities;

import android.app.ActionBar;
import android.os.Bundle;

import com.belvara.bijou.BijouApp;
import com.belvara.bijou.R;
import com.belvara.bijou.fragments.AccountManagementFragment;
import com.belvara.bijou.fragments.NotificationSettingsFragment;
import com.belvara.bijou.utils.Constants;

/**
 * The account: personal details, delivery addresses and the saved card
 * (AccountManagementFragment), with the notification setting shown in its notification section.
 */
public class AccountActivity extends UpNavigationActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);

        if (savedInstanceState == null) {
            // The account fragment goes first: its layout holds notification_section, which must
            // exist when the notification fragment's view is placed.
            getFragmentManager().beginTransaction()
                    .add(R.id.account_container, new AccountManagementFragment())
                    .add(R.id.notification_section, new NotificationSettingsFragment())
                    .commit();
        }

        ((BijouApp) getApplication()).recordScreen(Constants.Analytics.Screens.PROFILE);
    }
}
