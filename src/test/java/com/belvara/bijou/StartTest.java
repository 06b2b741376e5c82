/*
 * Drives a first launch through the screens under Robolectric and then launches again. The init
 * screen starts the GCM registration service and onboarding, the onboarding footer button opens
 * home, and home must fill its swipe deck with cards from the server. A second init launch then
 * goes straight to home. Each screen is built from the intent its predecessor recorded, so the
 * second launch sees whatever the first run stored.
 */
package com.belvara.bijou;

import android.content.Intent;
import android.widget.Adapter;

import com.belvara.bijou.activities.HomeActivity;
import com.belvara.bijou.activities.InitActivity;
import com.belvara.bijou.activities.OnBoardingActivity;
import com.belvara.bijou.service.RegisterForGcmService;
import com.lorentzos.flingswipe.SwipeFlingAdapterView;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The start: a fresh install onboards, then home shows cards; a second start goes home. */
public class StartTest extends AppTestBase {

    @Test
    public void firstStartOnboardsToHomeWithCardsAndSecondStartGoesHome() throws Exception {
        InitActivity init = Robolectric.buildActivity(InitActivity.class).setup().get();
        // The shadow only records the service intent and does not run the service, so the test
        // checks its class name alone.
        Intent gcm = shadowOf(init).getNextStartedService();
        assertEquals(RegisterForGcmService.class.getName(), gcm.getComponent().getClassName());
        Intent next = shadowOf(init).getNextStartedActivity();
        assertEquals(OnBoardingActivity.class.getName(), next.getComponent().getClassName());

        // Building onboarding from the recorded intent hands it the extras a real start would
        // carry.
        OnBoardingActivity onboarding = Robolectric.buildActivity(OnBoardingActivity.class, next).setup().get();
        onboarding.findViewById(R.id.footer_button).performClick();
        Intent home = shadowOf(onboarding).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());

        final HomeActivity homeActivity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        // Cards arrive from a background load, so waitFor idles the main looper for up to 20
        // seconds; the deck can still be null before layout, hence the null checks.
        TestUtil.waitFor("cards from the server", () -> {
            SwipeFlingAdapterView deck = homeActivity.findViewById(R.id.frame);
            Adapter adapter = deck == null ? null : deck.getAdapter();
            return adapter != null && adapter.getCount() > 0;
        });

        InitActivity again = Robolectric.buildActivity(InitActivity.class).setup().get();
        Intent second = shadowOf(again).getNextStartedActivity();
        // Checking for null first makes a missing start fail as an assertion rather than as a
        // NullPointerException on the next line.
        assertNotNull(second);
        assertEquals(HomeActivity.class.getName(), second.getComponent().getClassName());
    }
}
