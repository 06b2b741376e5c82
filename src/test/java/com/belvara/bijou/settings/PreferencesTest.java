/*
 * Exercises the preferences screen, SettingActivity, opened from the settings entry. A seek bar
 * sets the maximum price, and six brands can be ticked, searched, and selected or cleared as a
 * group; leaving the screen stores these into the filter that drives the home deck. Every test
 * waits for all six brand rows first, because they load in the background. The last test blocks
 * the app's serial background executor so that screens are left and rebuilt while their stores are
 * still pending.
 */
package com.belvara.bijou.settings;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belvara.bijou.AppTestBase;
import com.belvara.bijou.R;
import com.belvara.bijou.TestUtil;
import com.belvara.bijou.activities.HomeActivity;
import com.belvara.bijou.activities.SettingActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static org.junit.Assert.assertEquals;

/** Preferences: the maximum price and the brands, saved into the filter on leaving; the deck follows. */
public class PreferencesTest extends AppTestBase {

    @Test
    public void leavingPreferencesFiltersTheDeckByMaxPriceAndBrands() throws Exception {
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TestUtil.waitFor("the first cards", () -> Screens.deck(home).size() > 0);
        Intent intent = Screens.openFromSettings(home, R.id.settings_preferences, SettingActivity.class);

        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class, intent).setup();
        final SettingActivity settings = controller.get();
        final StickyListHeadersListView brands = settings.findViewById(R.id.brands_list);
        // Every later step assumes all six brands are listed, so nothing is touched until the
        // count reaches six.
        TestUtil.waitFor("the brands", () -> brands.getCount() == 6);

        ((SeekBar) settings.findViewById(R.id.onb_max_price)).setProgress(5);
        // Progress 5 shows a £150 label; that cap bounds the prices in the expected deck further
        // down.
        assertEquals("£150", ((TextView) settings.findViewById(R.id.onb_max_price_text)).getText().toString());

        TextView selectAll = settings.findViewById(R.id.selct_deselet_button);
        // The button first offers select-none because every brand starts ticked; one tap clears
        // them all and the label flips to select-all.
        assertEquals(settings.getString(R.string.button_select_none), selectAll.getText().toString());
        selectAll.performClick();
        assertEquals(settings.getString(R.string.button_select_all), selectAll.getText().toString());

        // Search for one brand and tick it; the other five stay off.
        settings.findViewById(R.id.open_search).performClick();
        // Opening the search hides the max-price container; the wait after closing the search
        // requires it to be visible again.
        assertEquals(View.GONE, settings.findViewById(R.id.settings_max_price_container).getVisibility());
        TestUtil.settle(600);
        ((EditText) settings.findViewById(R.id.search_bar)).setText("oak");
        // "oak" narrows the six rows to one; the tap goes to the text view's parent, the row,
        // which is the view that toggles the tick.
        TestUtil.waitFor("the search result", () -> brands.getCount() == 1 && Screens.withText(brands, "Oakhurst") != null);
        ((View) Screens.withText(brands, "Oakhurst").getParent()).performClick();
        settings.findViewById(R.id.close_search).performClick();
        TestUtil.waitFor("the whole list and the max price again", () -> brands.getCount() == 6
                && settings.findViewById(R.id.settings_max_price_container).getVisibility() == View.VISIBLE);

        // Going back saves the choices into the filter; the lifecycle is then run to the end so
        // the screen is gone before the deck reloads.
        settings.onBackPressed();
        controller.pause().stop().destroy();

        // The right button returns to the deck, which reloads under the stored filter.
        home.findViewById(R.id.home_right_button).performClick();
        // Women's or unisex, by Oakhurst, up to £150.
        final Set<String> expected = new TreeSet<>(Arrays.asList("unisex bags.totes 30", "unisex clothes.jackets 140",
                "unisex clothes.tops 95"));
        // The deck fills asynchronously, so the test waits for the match, then settles and checks
        // again so a late reload that changes the cards still fails.
        TestUtil.waitFor("the deck by the preferences", () -> Screens.deck(home).equals(expected));
        TestUtil.settle(1500);
        assertEquals(expected, Screens.deck(home));
    }

    /** A changed query finds every match, and select-all follows the matches shown. */
    @Test
    public void searchFindsEveryMatchAndSelectAllFollowsIt() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Intent intent = Screens.openFromSettings(home, R.id.settings_preferences, SettingActivity.class);
        final SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        final StickyListHeadersListView brands = settings.findViewById(R.id.brands_list);
        TestUtil.waitFor("the brands", () -> brands.getCount() == 6);

        settings.findViewById(R.id.open_search).performClick();
        TestUtil.settle(600);
        EditText search = settings.findViewById(R.id.search_bar);
        search.setText("oak");
        TestUtil.waitFor("Oakhurst", () -> brands.getCount() == 1 && Screens.withText(brands, "Oakhurst") != null);
        View oakhurst = (View) Screens.withText(brands, "Oakhurst").getParent();
        // Two taps turn Oakhurst off and on again; the button must read select-none once more,
        // since every match shown is ticked.
        oakhurst.performClick();
        oakhurst.performClick();
        TextView selectAll = settings.findViewById(R.id.selct_deselet_button);
        assertEquals(settings.getString(R.string.button_select_none), selectAll.getText().toString());

        // Changing the query must search the full list, not the last result: "nor" finds
        // Northline, which the "oak" search had hidden.
        search.setText("nor");
        TestUtil.waitFor("Northline", () -> brands.getCount() == 1 && Screens.withText(brands, "Northline") != null);
    }

    /**
     * The screen left with its brands' flags still to store, and a screen left before its brands load, after
     * select-all and the search are tapped: the unticked brands stay unticked.
     */
    @Test
    public void leavingBeforeTheBrandsLoadOrTheirFlagsAreStored() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Intent intent = Screens.openFromSettings(home, R.id.settings_preferences, SettingActivity.class);
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class, intent).setup();
        final StickyListHeadersListView brands = controller.get().findViewById(R.id.brands_list);
        TestUtil.waitFor("the brands", () -> brands.getCount() == 6);
        // Clears every brand, so all the flags waiting to be stored are unticked.
        controller.get().findViewById(R.id.selct_deselet_button).performClick();

        // While the executor is held, anything the screens queue on it stays pending, so the
        // screens below are left before their work runs.
        CountDownLatch hold = holdBackgroundTasks();
        try {
            controller.get().onBackPressed();
            controller.pause().stop().destroy();
            // A second screen is built while the first one's store is still pending; its brands
            // cannot load yet, so select-all and the search are tapped on an empty list.
            controller = Robolectric.buildActivity(SettingActivity.class, intent).setup();
            controller.get().findViewById(R.id.selct_deselet_button).performClick();
            controller.get().findViewById(R.id.open_search).performClick();
            controller.get().onBackPressed();
            controller.pause().stop().destroy();
        } finally {
            // Counting down in finally frees the shared executor even if a step throws, so later
            // background tasks do not wait forever.
            hold.countDown();
        }
        // Gives the released tasks time to run before a fresh screen reads what they stored.
        TestUtil.settle(800);

        // A third screen reads the stored flags: all six brands must load unticked, which the
        // button shows by offering select-all.
        final SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        final TextView selectAll = settings.findViewById(R.id.selct_deselet_button);
        TestUtil.waitFor("the brands, all unticked", () -> ((StickyListHeadersListView) settings.findViewById(R.id.brands_list))
                .getCount() == 6 && settings.getString(R.string.button_select_all).equals(selectAll.getText().toString()));
    }

    /** Keeps the app's background tasks (run one after another) waiting until the latch is counted down. */
    private static CountDownLatch holdBackgroundTasks() {
        final CountDownLatch hold = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs one task at a time, so this task, blocked on the latch, holds back
        // every task queued after it.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the interruption is not lost when the wait ends
                // early.
                Thread.currentThread().interrupt();
            }
        });
        return hold;
    }
}
