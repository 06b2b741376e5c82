package com.belvara.bijou.settings;

import android.content.Intent;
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
        TestUtil.waitFor("the brands", () -> brands.getCount() == 6);

        ((SeekBar) settings.findViewById(R.id.onb_max_price)).setProgress(5);
        assertEquals("£150", ((TextView) settings.findViewById(R.id.onb_max_price_text)).getText().toString());

        TextView selectAll = settings.findViewById(R.id.selct_deselet_button);
        assertEquals(settings.getString(R.string.button_select_none), selectAll.getText().toString());
        selectAll.performClick();
        assertEquals(settings.getString(R.string.button_select_all), selectAll.getText().toString());

        // Search for one brand and tick it; the other five stay off.
        settings.findViewById(R.id.open_search).performClick();
        assertEquals(View.GONE, settings.findViewById(R.id.settings_max_price_container).getVisibility());
        TestUtil.settle(600);
        ((EditText) settings.findViewById(R.id.search_bar)).setText("oak");
        TestUtil.waitFor("the search result", () -> brands.getCount() == 1 && Screens.withText(brands, "Oakhurst") != null);
        ((View) Screens.withText(brands, "Oakhurst").getParent()).performClick();
        settings.findViewById(R.id.close_search).performClick();
        TestUtil.waitFor("the whole list and the max price again", () -> brands.getCount() == 6
                && settings.findViewById(R.id.settings_max_price_container).getVisibility() == View.VISIBLE);

        settings.onBackPressed();
        controller.pause().stop().destroy();

        home.findViewById(R.id.home_right_button).performClick();
        // Women's or unisex, by Oakhurst, up to £150.
        final Set<String> expected = new TreeSet<>(Arrays.asList("unisex bags.totes 30", "unisex clothes.jackets 140",
                "unisex clothes.tops 95"));
        TestUtil.waitFor("the deck by the preferences", () -> Screens.deck(home).equals(expected));
        TestUtil.settle(1500);
        assertEquals(expected, Screens.deck(home));
    }
}
