/*
 * Tests the wishlist page of home after several cards are liked. The first test checks the
 * category tabs led by ALL and the action buttons that appear while an item is ticked. It also
 * checks adding to the bag with the bag icon redrawn, and removal that waits for a confirming
 * dialog and queues a REMOVED action. It ends by opening a product's details. The second test
 * tears home down while the wishlist is still loading, and passes if nothing throws.
 */
package com.belvara.bijou.checkout;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;

import com.belvara.bijou.AppTestBase;
import com.belvara.bijou.R;
import com.belvara.bijou.TestUtil;
import com.belvara.bijou.activities.HomeActivity;
import com.belvara.bijou.activities.ProductInfoActivity;
import com.belvara.bijou.data.model.Product;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The wishlist: tabs per category; select, add to bag (the count follows), remove after confirming; open details. */
public class WishlistTest extends AppTestBase {

    @Test
    public void likedProductsShowInTabsAndGoToTheBagOrAwayOrToDetails() throws Exception {
        // home(4) likes four cards and opens the wishlist; wishlistGrid returns the page with the
        // most items, which should be ALL.
        HomeActivity home = Shop.home(4);
        GridView grid = Shop.wishlistGrid(home);
        ViewPager pager = home.findViewById(R.id.wishlist_pager);
        assertEquals("ALL", pager.getAdapter().getPageTitle(0));
        assertTrue(pager.getAdapter().getCount() > 1);
        assertEquals(4, grid.getAdapter().getCount());
        View buttons = home.findViewById(R.id.button_layout);

        // The icon reference is kept because the bag count is drawn by replacing the drawable, so
        // a different object signals the redraw.
        Drawable bagIcon = ((ImageButton) home.findViewById(R.id.home_right_button)).getDrawable();
        Product first = (Product) grid.getAdapter().getItem(0);
        grid.getChildAt(0).findViewById(R.id.wishlist_item_radio).performClick();
        assertEquals(View.VISIBLE, buttons.getVisibility());
        home.findViewById(R.id.wishlist_add).performClick();
        assertEquals(View.GONE, buttons.getVisibility());
        TestUtil.waitFor("the bag", () -> Shop.bag(home).contains(first) && Shop.bag(home).size() == 1);
        TestUtil.waitFor("the bag count redrawn", () -> ((ImageButton) home.findViewById(R.id.home_right_button)).getDrawable() != bagIcon);

        // Selecting and unselecting another leaves no buttons.
        View check = grid.getChildAt(1).findViewById(R.id.wishlist_item_radio);
        check.performClick();
        check.performClick();
        // Unticking the only ticked item hides the action buttons again.
        assertEquals(View.GONE, buttons.getVisibility());

        // Removing waits for the confirmation, then takes the product out with its action.
        Product removed = (Product) grid.getAdapter().getItem(1);
        check.performClick();
        home.findViewById(R.id.wishlist_remove).performClick();
        // Until the dialog's positive button is pressed, all four items stay.
        assertEquals(4, grid.getAdapter().getCount());
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Settling lets the list update after the dialog closes.
        TestUtil.settle(200);
        assertEquals(3, grid.getAdapter().getCount());
        for (int i = 0; i < 3; i++) {
            assertTrue(!removed.equals(grid.getAdapter().getItem(i)));
        }
        // The REMOVED action reaches the database asynchronously, so it is polled for.
        TestUtil.waitFor("the remove action", () -> Shop.queued(home, removed, "REMOVED"));

        Product tapped = (Product) grid.getAdapter().getItem(0);
        grid.getChildAt(0).findViewById(R.id.wishlist_wrapper).performClick();
        assertEquals(tapped.getTitle(), Shop.text(Shop.next(home, ProductInfoActivity.class).findViewById(R.id.product_name)));
    }

    @Test
    public void leavingTheAppWhileTheWishlistLoadsDoesNotCrash() throws Exception {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        TestUtil.waitFor("cards", () -> Shop.deck(home) != null && Shop.deck(home).getCount() > 0);
        home.findViewById(R.id.like_button).performClick();
        TestUtil.settle(400);
        home.findViewById(R.id.home_right_button).performClick();
        // Running pending transactions attaches the wishlist fragment before teardown, so its load
        // is still running when the activity goes.
        home.getFragmentManager().executePendingTransactions();
        controller.pause().stop().destroy();
        // Settling lets the pending load and messages run against the destroyed activity; the test
        // passes if none of them throws.
        TestUtil.settle(1000);
    }
}
