/*
 * Launch screen that checks for Google Play services, starts background work, and then routes to
 * onboarding or home. With services available, startApp starts RegisterForGcmService. When online,
 * it also runs GetFAQsTask on the thread pool and, on online starts after the first, fetches the
 * curated list. continueLoading then starts the next activity and finishes this one. Without
 * services, only an error dialog is shown and the activity stays open.
 */
package com.belvara.bijou.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.belvara.bijou.asynctasks.GetFAQsTask;
import com.belvara.bijou.data.model.ProductManager;
import com.belvara.bijou.network.NetworkClient;
import com.belvara.bijou.service.RegisterForGcmService;
import com.belvara.bijou.utils.Constants;
import com.belvara.bijou.utils.Prefs;

public class InitActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// An empty view is the content, so nothing is visible while the checks run.
		setContentView(new View(this));
		
		/** Check Google Play services availability */
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);
		switch (resultCode) {
		case ConnectionResult.SUCCESS:
			startApp();
			break;

		default:
			try {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this, 0)
						.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}

	}
	
	private void startApp() {
		Intent intent = new Intent(this, RegisterForGcmService.class);
		startService(intent);
		
		if(NetworkClient.isConnected(InitActivity.this)) {
			/* Get FAQs */
			GetFAQsTask task = new GetFAQsTask(InitActivity.this);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			
			/* Fetch curated list */
			if (!Prefs.getBooleanFromPref(this,
					"isFirstStart", true)) {
				ProductManager.getInstance(InitActivity.this).fetchCuratedList(true);
			}
			
			// The flag is cleared only when online, so an offline first launch keeps it true.
			Prefs.saveBooleanToPref(this, "isFirstStart", false);
		}
		
		continueLoading();
	}
	
	private void continueLoading() {
		// A missing preference counts as not onboarded, so fresh installs go to onboarding.
		boolean hasOnboarded = Prefs.getBooleanFromPref(this, Constants.PREF_HAS_ONBOARDED, false);
		if(!hasOnboarded) {
			startActivity(new Intent(this, OnBoardingActivity.class));
			finish();
		}
		else {
			launchHome();
		}
	}

	private void launchHome() {
		startActivity(new Intent(this, HomeActivity.class));
		finish();
	}
}
