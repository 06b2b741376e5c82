package com.belvara.bijou.settings;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.TextView;

import com.belvara.bijou.R;
import com.belvara.bijou.TestUtil;
import com.belvara.bijou.activities.HomeActivity;
import com.belvara.bijou.data.model.Product;
import com.lorentzos.flingswipe.SwipeFlingAdapterView;

import java.util.Set;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Steps the settings-area tests share: reading the deck, finding a view by its text, opening a settings entry. */
final class Screens {

    private Screens() {
    }

    /** The deck's cards as "gender category price", e.g. "unisex bags.backpacks 80". */
    static Set<String> deck(HomeActivity home) {
        Set<String> cards = new TreeSet<>();
        SwipeFlingAdapterView frame = home.findViewById(R.id.frame);
        Adapter adapter = frame == null ? null : frame.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Product p = (Product) adapter.getItem(i);
            cards.add(p.getGender() + " " + p.getCategoryId() + " " + p.getPrice().getValue().intValue());
        }
        return cards;
    }

    static View withText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = withText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** From the products screen, the left button to the settings screen, then a tap on one of its entries. */
    static Intent openFromSettings(HomeActivity home, int buttonId, Class<?> expected) throws Exception {
        home.findViewById(R.id.home_left_button).performClick();
        TestUtil.settle(800);
        home.findViewById(buttonId).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }
}
