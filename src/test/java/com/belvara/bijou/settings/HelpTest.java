/*
 * Drives the help entries of the settings screen under Robolectric. Each test starts HomeActivity
 * and taps an entry through Screens.openFromSettings, which checks which activity the tap asked
 * for. The test then builds that activity from the recorded intent and inspects its views. The FAQ
 * test first runs InitActivity so the FAQ set is in preferences before FaqActivity reads it.
 */
package com.belvara.bijou.settings;

import android.content.Intent;

import com.belvara.bijou.AppTestBase;
import com.belvara.bijou.R;
import com.belvara.bijou.TestUtil;
import com.belvara.bijou.activities.FaqActivity;
import com.belvara.bijou.activities.HomeActivity;
import com.belvara.bijou.activities.InitActivity;
import com.belvara.bijou.activities.TermsActivity;
import com.belvara.bijou.utils.Constants;
import com.belvara.bijou.utils.Prefs;
import com.belvara.bijou.views.AnimatedExpandableListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** FAQ and terms, from the settings screen. */
public class HelpTest extends AppTestBase {

    @Test
    public void faqsFetchedAtStartExpandAndCollapse() throws Exception {
        // Starting InitActivity is what fills the FAQ set in preferences; waiting until the set is
        // non-empty means FaqActivity below reads a loaded list, not an empty one.
        Robolectric.buildActivity(InitActivity.class).setup();
        TestUtil.waitFor("the FAQs", () -> !Prefs.getStringSetFromPref(RuntimeEnvironment.getApplication(),
                Constants.PREF_FAQS_SET).isEmpty());

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Intent intent = Screens.openFromSettings(home, R.id.settings_help_btn, FaqActivity.class);
        // openFromSettings only records the started intent, so the activity is built here by hand
        // from that intent to receive its extras.
        FaqActivity faq = Robolectric.buildActivity(FaqActivity.class, intent).setup().get();
        TestUtil.settle(300);
        final AnimatedExpandableListView list = faq.findViewById(R.id.faqListView);
        // Five groups is the full FAQ set, so this count fails on an empty or partial load.
        assertEquals(5, list.getExpandableListAdapter().getGroupCount());
        assertNotNull(Screens.withText(list, "Can I return an item?"));

        // Clicking the first row at position 0 toggles group 0; the settle lets the expand
        // animation finish before the state is read.
        list.performItemClick(list.getChildAt(0), 0, 0);
        TestUtil.settle(500);
        assertTrue(list.isGroupExpanded(0));
        // The first child of group 0 is its answer text: it must be on screen while the group is
        // expanded and gone once it collapses.
        String body = (String) list.getExpandableListAdapter().getChild(0, 0);
        assertNotNull(Screens.withText(list, body));
        list.performItemClick(list.getChildAt(0), 0, 0);
        TestUtil.settle(500);
        assertFalse(list.isGroupExpanded(0));
        assertNull(Screens.withText(list, body));
    }

    @Test
    public void termsShowTheirText() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Intent intent = Screens.openFromSettings(home, R.id.settings_terms_btn, TermsActivity.class);
        TermsActivity terms = Robolectric.buildActivity(TermsActivity.class, intent).setup().get();
        // Searches the whole decor view, since the terms text may sit in any child of the window.
        assertNotNull(Screens.withText(terms.getWindow().getDecorView(), terms.getString(R.string.terms_text)));
    }
}
