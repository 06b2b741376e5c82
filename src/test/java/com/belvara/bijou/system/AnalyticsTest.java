/*
 * Checks the order of the analytics records the app writes to the log under the BijouApp tag. The
 * expected order is the home screen view, a left swipe made with the dislike button, the settings
 * screen, then its preferences event. Entries are read back from Robolectric's log capture and
 * compared by their positions.
 */
package com.belvara.bijou.system;

import com.belvara.bijou.AppTestBase;
import com.belvara.bijou.R;
import com.belvara.bijou.TestUtil;
import com.belvara.bijou.activities.HomeActivity;
import com.belvara.bijou.data.model.Product;
import com.lorentzos.flingswipe.SwipeFlingAdapterView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;

/** Analytics: the app records the screens shown, the events and the swipes the screens pass it. */
public class AnalyticsTest extends AppTestBase {

    @Test
    public void screensEventsAndSwipesAreRecorded() throws Exception {
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        final SwipeFlingAdapterView deck = home.findViewById(R.id.frame);
        // The dislike button acts on the selected card, so the test waits until a card is
        // selected.
        TestUtil.waitFor("cards", () -> deck.getAdapter() != null && deck.getAdapter().getCount() > 0 && deck.getSelectedView() != null);
        final Product disliked = (Product) deck.getAdapter().getItem(0);
        home.findViewById(R.id.dislike_button).performClick();
        // The expected record names the first adapter item, the card the button swipes, and the
        // screen it was swiped on.
        final String swipe = "swipe: leftSwipe product=" + disliked.getId() + " screen=Home Screen";
        TestUtil.waitFor("the swipe recorded", () -> entries().contains(swipe));

        home.findViewById(R.id.home_left_button).performClick();
        TestUtil.settle(800);
        home.findViewById(R.id.settings_preferences).performClick();

        List<String> entries = entries();
        // Each comparison checks the order of two records; the wait above has already proved the
        // swipe record is present.
        assertTrue(entries.toString(), entries.indexOf("screen: Home Screen") < entries.indexOf(swipe));
        assertTrue(entries.toString(), entries.indexOf(swipe) < entries.indexOf("screen: Settings"));
        assertTrue(entries.toString(), entries.indexOf("screen: Settings") < entries.indexOf("event: Preferences"));
    }

    /** What BijouApp has logged as analytics, oldest first. */
    private static List<String> entries() {
        List<String> entries = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BijouApp")) {
            // Only messages with the "analytics " prefix count, and the prefix is cut off so
            // entries compare against plain "screen: ", "event: " and "swipe: " strings.
            if (item.msg.startsWith("analytics ")) {
                entries.add(item.msg.substring("analytics ".length()));
            }
        }
        return entries;
    }
}
