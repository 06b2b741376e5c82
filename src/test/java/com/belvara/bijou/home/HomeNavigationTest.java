/*
 * Robolectric test of home navigation between settings, products, wish list and bag, built on
 * HomeTestBase's home, controller and gesture helpers. press and flingFromEdge each act and then
 * settle 800 ms so the screen change finishes, and assertScreen compares the class of the fragment
 * in the tab_layout container. The first test walks left and right past both ends and checks the
 * bag count badge. The second checks that side buttons and edge flings leave the screen alone
 * while the curated lists are open, and work again after the centre button is pressed.
 */
package com.belvara.bijou.home;

import android.app.Fragment;
import android.widget.ImageButton;

import com.belvara.bijou.R;
import com.belvara.bijou.TestUtil;
import com.belvara.bijou.data.model.Product;
import com.belvara.bijou.data.model.ProductManager;
import com.belvara.bijou.fragments.ProductFragment;
import com.belvara.bijou.fragments.SettingsFragment;
import com.belvara.bijou.fragments.ShoppingBagFragment;
import com.belvara.bijou.fragments.WishListFragment;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home: the action-bar buttons, edge flings and the settings logo step between the four screens. */
public class HomeNavigationTest extends HomeTestBase {

    private void press(int buttonId) throws Exception {
        actionBarButton(buttonId).performClick();
        TestUtil.settle(800);
    }

    private void flingFromEdge(boolean rightEdge) throws Exception {
        int width = home.getWindow().getDecorView().getWidth();
        // The swipe starts 2 px from an edge and moves half the window width toward the centre
        // with a 60 px downward drift, so from the right edge it moves left.
        swipe(home, rightEdge ? width - 2 : 2, 300, rightEdge ? -width / 2f : width / 2f, 60);
        TestUtil.settle(800);
    }

    private void assertScreen(Class<? extends Fragment> screen) {
        // Compares exact classes, so a subclass of the expected fragment would fail.
        assertEquals(screen, home.getFragmentManager().findFragmentById(R.id.tab_layout).getClass());
    }

    @Test
    public void buttonsFlingsAndLogoStepOneScreenAtATimeAndTheBagButtonShowsTheCount() throws Exception {
        startHomeWithCards();
        // One product in the bag; home counts it when it comes back to the front.
        ProductManager.getInstance(home).setProductStatus(top(), Product.STATUS_IN_BAG);
        controller.pause().resume();

        press(R.id.home_right_button);
        assertScreen(WishListFragment.class);
        // The count is polled because the badge on the wish list screen may update after the
        // screen change.
        TestUtil.waitFor("the bag count", () -> showsBagCount(R.id.home_right_button, 1, R.drawable.btn_bag));
        press(R.id.home_right_button);
        assertScreen(ShoppingBagFragment.class);
        // On the bag screen the centre button carries the count with the selected bag drawable.
        assertTrue(showsBagCount(R.id.home_centre_button, 1, R.drawable.btn_bag_selected));
        // Pressing right on the bag, the last screen, leaves it in place.
        press(R.id.home_right_button);
        assertScreen(ShoppingBagFragment.class);
        flingFromEdge(false);
        assertScreen(WishListFragment.class);
        press(R.id.home_left_button);
        assertScreen(ProductFragment.class);
        press(R.id.home_left_button);
        assertScreen(SettingsFragment.class);
        // On settings the centre button shows the selected settings drawable, checked by its
        // resource id.
        assertEquals(R.drawable.btn_settings_selected, shadowOf(((ImageButton) actionBarButton(R.id.home_centre_button))
                .getDrawable()).getCreatedFromResId());
        // A fling from the left edge on settings, the first screen, leaves it in place.
        flingFromEdge(false);
        assertScreen(SettingsFragment.class);
        flingFromEdge(true);
        assertScreen(ProductFragment.class);
        flingFromEdge(true);
        assertScreen(WishListFragment.class);
        flingFromEdge(true);
        assertScreen(ShoppingBagFragment.class);
        // Two left presses from the bag reach products, and the fling from the left edge then
        // reaches settings.
        press(R.id.home_left_button);
        press(R.id.home_left_button);
        flingFromEdge(false);
        assertScreen(SettingsFragment.class);
        // The logo goes from settings straight to products, skipping no check on the screens
        // between.
        home.findViewById(R.id.logo).performClick();
        TestUtil.settle(800);
        assertScreen(ProductFragment.class);
        // A fling that starts away from the edges is left to the cards.
        swipe(home, home.getWindow().getDecorView().getWidth() / 2f, 300, 150, 60);
        TestUtil.settle(800);
        assertScreen(ProductFragment.class);
    }

    @Test
    public void theSideButtonsAndFlingsWaitWhileTheEditorsPicksAreOpen() throws Exception {
        startHomeWithCards();
        home.findViewById(R.id.curated_list_button).performClick();
        TestUtil.settle(1000);
        // The right button is pressed through a touch drag rather than performClick; with the
        // lists open, neither it nor the edge fling changes the screen.
        drag(home, actionBarButton(R.id.home_right_button), 0);
        TestUtil.settle(800);
        flingFromEdge(true);
        assertScreen(ProductFragment.class);

        press(R.id.home_centre_button);
        // After the centre button press, the same touch on the right button now moves to the wish
        // list.
        drag(home, actionBarButton(R.id.home_right_button), 0);
        TestUtil.settle(800);
        assertScreen(WishListFragment.class);
        flingFromEdge(false);
        assertScreen(ProductFragment.class);
    }
}
