/*
 * Checks the app's use of the Facebook SDK. Setting up HomeActivity counts one activation on
 * AppEventsLogger and pausing it counts one deactivation. Liking the top card logs an
 * add-to-wishlist event with the product's price and id. A LoginButton built through
 * FacebookAuth.LoginBuilder is clicked three times, each result code is passed back through
 * FacebookAuth.onActivityResult, and the listener must see success, cancel and error in that
 * order.
 */
package com.belvara.bijou.system;

import android.app.Activity;

import com.belvara.bijou.AppTestBase;
import com.belvara.bijou.R;
import com.belvara.bijou.TestUtil;
import com.belvara.bijou.activities.HomeActivity;
import com.belvara.bijou.data.model.Product;
import com.belvara.bijou.facebook.FacebookAuth;
import com.belvara.bijou.facebook.OnLoginCompleteListener;
import com.belvara.bijou.facebook.ReadPermission;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.widget.LoginButton;
import com.lorentzos.flingswipe.SwipeFlingAdapterView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Facebook: the screens' app events reach the logger; a login's answer reaches the login listener. */
public class FacebookTest extends AppTestBase {

    @Test
    public void screensLogActivationAndWishlistEvents() throws Exception {
        // The counters are static and shared across tests, so the checks compare against these
        // starting values, not zero.
        int activations = AppEventsLogger.activations;
        int deactivations = AppEventsLogger.deactivations;
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        assertEquals(activations + 1, AppEventsLogger.activations);

        final SwipeFlingAdapterView deck = home.get().findViewById(R.id.frame);
        TestUtil.waitFor("cards", () -> deck.getAdapter() != null && deck.getAdapter().getCount() > 0 && deck.getSelectedView() != null);
        final Product liked = (Product) deck.getAdapter().getItem(0);
        // Events logged before the like are skipped by reading from this index.
        final int before = AppEventsLogger.loggedEvents.size();
        home.get().findViewById(R.id.like_button).performClick();
        TestUtil.waitFor("the wishlist event", () -> AppEventsLogger.loggedEvents.size() > before);
        String event = AppEventsLogger.loggedEvents.get(before);
        // The event string begins with the event name and the price as a double, and carries the
        // product id as a content-id parameter.
        assertTrue(event, event.startsWith("fb_mobile_add_to_wishlist " + liked.getPrice().getValue().doubleValue()));
        assertTrue(event, event.contains("fb_content_id=" + liked.getId()));

        // Pausing the activity must add exactly one deactivation.
        home.pause();
        assertEquals(deactivations + 1, AppEventsLogger.deactivations);
    }

    @Test
    public void loginReportsSuccessCancelAndError() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The auth's callbackManager is given to the builder so that results passed to
        // auth.onActivityResult reach the listener below.
        FacebookAuth auth = new FacebookAuth(activity);
        final List<String> outcomes = new ArrayList<>();
        ReadPermission permissions = new ReadPermission();
        permissions.add(ReadPermission.EMAIL);
        LoginButton button = new FacebookAuth.LoginBuilder(new LoginButton(activity))
                .withReadPermissions(permissions)
                .withCallback(auth.callbackManager, new OnLoginCompleteListener() {
                    @Override
                    public void onSuccess() {
                        outcomes.add("success");
                    }

                    @Override
                    public void onCancel() {
                        outcomes.add("cancel");
                    }

                    @Override
                    public void onError() {
                        outcomes.add("error");
                    }
                }).build();

        // RESULT_OK, RESULT_CANCELED and 7, a code that is neither, must give success, cancel and
        // error, one per click.
        for (int resultCode : new int[]{Activity.RESULT_OK, Activity.RESULT_CANCELED, 7}) {
            button.performClick();
            // Each click must start the login activity for a result with the SDK's login action;
            // its request code routes the reply back to the callback.
            ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(LoginButton.ACTION_LOGIN, login.intent.getAction());
            auth.onActivityResult(login.requestCode, resultCode, null);
        }
        assertEquals("[success, cancel, error]", outcomes.toString());
    }
}
