/*
 * Checks two app behaviours under Robolectric. The first is that the app's install-referrer
 * receiver passes one referrer broadcast on to both tracking receivers, whose static lastReferrer
 * fields record what arrived. The second is that LoginTrigger's swipe counter shows a registration
 * prompt from the tenth swipe onward but not before.
 */
package com.belvara.bijou.system;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.belvara.bijou.AppTestBase;
import com.belvara.bijou.receiver.InstallReferrerReceiver;
import com.belvara.bijou.utils.LoginTrigger;
import com.google.ads.conversiontracking.InstallReceiver;
import com.google.android.gms.analytics.CampaignTrackingReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ReceiversAndPromptTest extends AppTestBase {

    /** Install referrer: a referrer broadcast reaches both receivers. */
    @Test
    public void installReferrerReachesBothReceivers() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Both fields are static and outlive a test, so they are cleared first; otherwise a
        // referrer left from an earlier run could satisfy the asserts.
        InstallReceiver.lastReferrer = null;
        CampaignTrackingReceiver.lastReferrer = null;
        Intent install = new Intent("com.android.vending.INSTALL_REFERRER");
        new InstallReferrerReceiver().onReceive(activity, install.putExtra("referrer", "utm_source=test&utm_campaign=spring"));
        assertEquals("utm_source=test&utm_campaign=spring", InstallReceiver.lastReferrer);
        assertEquals("utm_source=test&utm_campaign=spring", CampaignTrackingReceiver.lastReferrer);
    }

    /** From the tenth swipe on, the user is asked to register. */
    @Test
    public void tenthSwipeOnAsksToRegister() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Swipes 1 to 9, nine calls in all, must leave no dialog behind.
        for (int swipe = 1; swipe < 10; swipe++) {
            LoginTrigger.incrementSwipeCount(activity);
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Swipes 10 and 11 must each show a prompt. Because the prompt is dismissed at the end of
        // each pass, the eleventh pass only finds a showing dialog if that call raised a new one.
        for (int swipe = 10; swipe <= 11; swipe++) {
            LoginTrigger.incrementSwipeCount(activity);
            AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(prompt.isShowing() && shadowOf(prompt).getMessage().toString().startsWith("Would you like to register"));
            prompt.dismiss();
        }
    }
}
