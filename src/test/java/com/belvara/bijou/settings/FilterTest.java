package com.belvara.bijou.settings;

import android.view.View;
import android.widget.TextView;

import com.belvara.bijou.AppTestBase;
import com.belvara.bijou.R;
import com.belvara.bijou.TestUtil;
import com.belvara.bijou.activities.HomeActivity;
import com.belvara.bijou.data.model.Filter;
import com.belvara.bijou.data.model.SizeGroup;
import com.belvara.bijou.fragments.FilterFragment;
import com.edmodo.rangebar.RangeBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Filters: the panels of FilterFragment decide the deck, from the DB and from the server. */
public class FilterTest extends AppTestBase {

    @Test
    public void closingTheFilterLeavesOnlyMatchingCards() throws Exception {
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TestUtil.waitFor("the first cards", () -> Screens.deck(home).size() > 0);

        View filter = openFilter(home);
        filter.findViewById(R.id.onb_men_btn).performClick();
        filter.findViewById(R.id.button_size_filter_small).performClick();
        for (int colour : new int[]{R.id.color_1, R.id.color_2, R.id.color_11}) {
            filter.findViewById(colour).performClick();
        }
        ((RangeBar) filter.findViewById(R.id.price_range_bar)).setThumbIndices(2, 4);
        int[] categories = {R.id.filter_dress_btn, R.id.filter_shoe_btn, R.id.filter_bag_btn};
        String[] names = {"Tops & Knitwear", "Trainers", "Backpacks"};
        for (int i = 0; i < names.length; i++) {
            filter.findViewById(categories[i]).performClick();
            TestUtil.settle(500);
            Screens.withText(filter, names[i]).performClick();
        }
        filter.findViewById(R.id.filter_button).performClick();

        // Men's or unisex, tops, trainers or backpacks, black, white or blue, size S or none, £50 to £125:
        // two unisex cards already in the DB (one at £50, one without sizes), a men's backpack from the server.
        final Set<String> expected = new TreeSet<>(Arrays.asList("men bags.backpacks 120", "unisex bags.backpacks 80",
                "unisex shoes.trainers 50"));
        TestUtil.waitFor("the filtered deck", () -> Screens.deck(home).equals(expected));
        TestUtil.settle(1500);
        assertEquals(expected, Screens.deck(home));
    }

    /**
     * The deck drops the cards that no longer match the filter (ProductManager.doesMatchFilter) when it hands its
     * adapter over; it must keep what the DB query chose: unisex cards, cards without sizes, prices on the bounds.
     */
    @Test
    public void theDeckKeepsUnisexUnsizedAndBoundaryPricedCards() throws Exception {
        Filter stored = Filter.retrieve(RuntimeEnvironment.getApplication());
        stored.setSizeGrouping(Collections.singleton(SizeGroup.S));
        stored.setPriceRange(new int[]{25, 500});
        stored.store(RuntimeEnvironment.getApplication());

        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TestUtil.waitFor("the first cards", () -> Screens.deck(home).size() > 0);
        TestUtil.settle(500);
        Set<String> deck = Screens.deck(home);
        assertTrue(deck.toString(), deck.containsAll(Arrays.asList("unisex shoes.trainers 50", "women bags.handbags 260",
                "women clothes.tops 25", "women clothes.jackets 500")));
    }

    /** A maximum price from the preferences below the filter's minimum: the filter still opens, from £0. */
    @Test
    public void filterOpensWhenTheMaxPriceFellBelowItsMinimum() throws Exception {
        Filter stored = Filter.retrieve(RuntimeEnvironment.getApplication());
        stored.setPriceRange(new int[]{300, Filter.NO_MAX_PRICE});
        stored.setGlobalMaxPrice(100);
        stored.store(RuntimeEnvironment.getApplication());

        View filter = openFilter(Robolectric.buildActivity(HomeActivity.class).setup().get());
        assertEquals("£0", ((TextView) filter.findViewById(R.id.filter_min_price)).getText().toString());
        assertEquals("£100", ((TextView) filter.findViewById(R.id.filter_max_price)).getText().toString());
    }

    /**
     * A stored maximum under the preferences' maximum keeps its tick, a category opened while another closes keeps
     * its panel, and closing the filter leaves none of its panels behind.
     */
    @Test
    public void filterKeepsItsMaximumAndNewPanelAndLeavesNoPanelsBehind() throws Exception {
        Filter stored = Filter.retrieve(RuntimeEnvironment.getApplication());
        stored.setPriceRange(new int[]{0, 200});
        stored.setGlobalMaxPrice(300);
        stored.store(RuntimeEnvironment.getApplication());
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TestUtil.waitFor("the first cards", () -> Screens.deck(home).size() > 0);
        int fragments = home.getFragmentManager().getFragments().size();

        View filter = openFilter(home);
        RangeBar bar = filter.findViewById(R.id.price_range_bar);
        bar.setThumbIndices(1, bar.getRightIndex());
        assertEquals("£200", ((TextView) filter.findViewById(R.id.filter_max_price)).getText().toString());

        filter.findViewById(R.id.filter_dress_btn).performClick();
        TestUtil.settle(500);
        filter.findViewById(R.id.filter_dress_btn).performClick();
        filter.findViewById(R.id.filter_shoe_btn).performClick();
        TestUtil.settle(500);
        assertTrue(Screens.withText(filter, "Trainers") != null
                && filter.findViewById(R.id.sub_catagories_wrapper).getLayoutParams().height > 0);

        filter.findViewById(R.id.filter_button).performClick();
        TestUtil.settle(700);
        assertEquals(fragments, home.getFragmentManager().getFragments().size());
    }

    private static View openFilter(HomeActivity home) throws Exception {
        home.getFragmentManager().findFragmentById(R.id.tab_layout).getView().findViewById(R.id.filter_button).performClick();
        TestUtil.settle(700);
        return ((FilterFragment) home.getFragmentManager().findFragmentById(R.id.overlay_fragment_container)).getView();
    }
}
