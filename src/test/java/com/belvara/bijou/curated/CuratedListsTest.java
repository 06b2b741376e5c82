/*
 * Robolectric tests that drive Editors' Choice through real views: each test builds HomeActivity
 * or CuratedProductsActivity, sends it clicks or synthetic touch events, and polls with
 * TestUtil.waitFor until the screen or the database reaches the expected state. The helpers
 * openLists, swipe, drag and tap turn gestures into view calls, and storedLists reads the
 * curated-list table directly so assertions can compare screen and storage. The first test runs as
 * one ordered script in which later steps depend on the deletion, swipes and read state left by
 * earlier ones.
 */
package com.belvara.bijou.curated;

import android.app.Fragment;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.belvara.bijou.AppTestBase;
import com.belvara.bijou.R;
import com.belvara.bijou.TestUtil;
import com.belvara.bijou.activities.CuratedProductsActivity;
import com.belvara.bijou.activities.HomeActivity;
import com.belvara.bijou.activities.ProductInfoActivity;
import com.belvara.bijou.data.db.CuratedListDataSource;
import com.belvara.bijou.data.model.CuratedList;
import com.belvara.bijou.data.model.Notifier;
import com.belvara.bijou.fragments.CuratedListFragment;
import com.belvara.bijou.utils.Constants;
import com.lorentzos.flingswipe.SwipeFlingAdapterView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;

import de.timroes.android.listview.EnhancedListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Curated lists: Editors' Choice shows the server's lists and the notification prompt; pull to
 * refresh, swipe to delete; a list's products open details and are swiped with undo, kept progress
 * and the restart at the end; the button counts the unread lists.
 */
public class CuratedListsTest extends AppTestBase {

    @Test
    public void editorsChoiceListsAndTheirProducts() throws Exception {
        // setup() runs the activity through create, start and resume, so its fragments and views
        // exist before they are looked up.
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Turned off in the settings, so the lists prompt for them.
        Notifier.deactivateNotification(home, Notifier.NotificationType.CURATED_LISTS);
        final SwipeFlingAdapterView cards = home.findViewById(R.id.frame);
        // Right after setup the adapter may still be null, so both the null check and a non-empty
        // count are polled.
        TestUtil.waitFor("the deck's cards", () -> cards.getAdapter() != null && cards.getAdapter().getCount() > 0);
        // The Editors' Choice button sits in the fragment held by tab_layout, not in the
        // activity's own layout; the same TextView is read again at the end for its unread count.
        TextView button = home.getFragmentManager().findFragmentById(R.id.tab_layout).getView().findViewById(R.id.curated_list_button);
        final EnhancedListView list = openLists(home, button);
        // openLists has already waited for a CuratedListFragment with a view in the overlay
        // container, so getView() is not null here.
        final View lists = home.getFragmentManager().findFragmentById(R.id.overlay_fragment_container).getView();

        // The prompt shows because curated-list notifications were deactivated above; its positive
        // button turns them on, as the assertion checks.
        TestUtil.waitFor("the notification prompt", () -> lists.findViewById(R.id.button_positive).isShown());
        lists.findViewById(R.id.button_positive).performClick();
        assertTrue(Notifier.isActive(home, Notifier.NotificationType.CURATED_LISTS));

        // The spinner stops when the lists fetched again are announced.
        final SwipeRefreshLayout refresh = lists.findViewById(R.id.swipe_container);
        // The drag starts 50 px from the top and moves down by 80% of the list height in ten
        // steps; the assertion below confirms it started a refresh.
        drag(refresh, list.getWidth() / 2f, 50, 0, list.getHeight() * 0.8f);
        assertTrue(refresh.isRefreshing());
        // Without this call isRefreshing stays true and the wait below would time out.
        finishSpinnerAnimation(refresh);
        // A count of three again means the refresh brought back the same three lists as at
        // opening.
        TestUtil.waitFor("the refreshed lists", () -> !refresh.isRefreshing() && list.getCount() == 3);
        // The announcement queued a reload of the lists (an AsyncTask); it ends before a task queued after it.
        CountDownLatch reloaded = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs one task at a time in order, so the latch reaching zero proves
        // every AsyncTask queued before it, the reload included, has run.
        AsyncTask.SERIAL_EXECUTOR.execute(reloaded::countDown);
        TestUtil.waitFor("the lists reloaded", () -> reloaded.getCount() == 0);
        // Gives the adapter's view update time to land before rows are read by position.
        TestUtil.settle(200);

        // The list has not been scrolled, so the first child view is the row at position 0.
        View row = list.getChildAt(0);
        String deleted = ((CuratedList) list.getItemAtPosition(0)).getId();
        // Dragging left from 80% of the row's width by 60% of it, at the row's vertical middle, is
        // EnhancedListView's swipe-to-dismiss; the wait checks that both the list and the database
        // lost the row.
        drag(list, row.getWidth() * 0.8f, row.getHeight() / 2f, -row.getWidth() * 0.6f, 0);
        TestUtil.waitFor("the list deleted", () -> list.getCount() == 2 && storedLists(home) == 2);
        // A different id at position 0 shows the swiped row, not another one, was removed.
        assertNotEquals(deleted, ((CuratedList) list.getItemAtPosition(0)).getId());

        // size is the product count of the list about to be opened; every later deck count is
        // measured against it.
        final int size = ((CuratedList) list.getItemAtPosition(0)).getProductIdsList().size();
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Robolectric records the started activity instead of launching it, so
        // CuratedProductsActivity is built by hand from that same intent.
        Intent intent = shadowOf(home).getNextStartedActivity();
        ActivityController<CuratedProductsActivity> products = Robolectric.buildActivity(CuratedProductsActivity.class, intent).setup();
        final SwipeFlingAdapterView deck = products.get().findViewById(R.id.fling_container);
        TestUtil.waitFor("the list's products", () -> deck.getAdapter() != null && deck.getAdapter().getCount() == size && deck.getSelectedView() != null);
        // The selected view is the top card; tapping it opens the product's details.
        tap(deck.getSelectedView());
        TestUtil.settle(500);
        Intent details = shadowOf(products.get()).getNextStartedActivity();
        assertEquals(ProductInfoActivity.class.getName(), details.getComponent().getClassName());
        // The details intent carries the tapped product, which is the adapter's first item.
        assertEquals(deck.getAdapter().getItem(0), details.getParcelableExtra(Constants.INTENT_PRODUCT));
        // Each swipe removes the top card, so counts step from size to size - 1 and then size - 2;
        // second is the card that lay under the first.
        swipe(products.get(), R.id.like_button, deck, size - 1);
        Object second = deck.getAdapter().getItem(0);
        swipe(products.get(), R.id.dislike_button, deck, size - 2);
        // Undo brings back the disliked card, so the count returns to size - 1 with second on top
        // again.
        products.get().findViewById(R.id.button_undo).performClick();
        TestUtil.waitFor("the undone card back", () -> deck.getAdapter().getCount() == size - 1);
        assertEquals(second, deck.getAdapter().getItem(0));
        TestUtil.settle(500);
        // Destroying the activity ends this visit; the next build reads whatever progress was kept
        // for the list.
        products.pause().stop().destroy();

        // Opened again, the list goes on after the product swiped; at its end it restarts.
        products = Robolectric.buildActivity(CuratedProductsActivity.class, intent).setup();
        final SwipeFlingAdapterView again = products.get().findViewById(R.id.fling_container);
        TestUtil.waitFor("the rest of the list", () -> again.getAdapter() != null && again.getSelectedView() != null);
        // Only the liked first product is skipped; the undone dislike is not counted as swiped.
        assertEquals(size - 1, again.getAdapter().getCount());
        assertEquals(second, again.getAdapter().getItem(0));
        // Liking the remaining cards steps the count down to zero, for example with size 4 the
        // counts go 2, 1, 0.
        for (int left = size - 2; left >= 0; left--) {
            swipe(products.get(), R.id.like_button, again, left);
        }
        final View end = products.get().findViewById(R.id.layout_end_of_list);
        TestUtil.waitFor("the end of the list", end::isShown);
        products.get().findViewById(R.id.button_restart_list).performClick();
        // Restart puts all size products back in the deck.
        TestUtil.waitFor("the restarted list", () -> again.getAdapter().getCount() == size);
        products.pause().stop().destroy();

        // Three lists fetched, one deleted, one read.
        lists.findViewById(R.id.curated_list_button).performClick();
        // The label is matched as exact text, so both the wording and the count inside the
        // brackets must agree.
        TestUtil.waitFor("the unread count", () -> button.getText().toString().equals("Editors' Choice (1)"));
    }

    @Test
    public void aListPastItsExpiryIsNeitherListedNorCounted() throws Exception {
        // The list is written straight to the database before HomeActivity starts, so it is
        // already stored when home first reads the lists.
        CuratedListDataSource stored = new CuratedListDataSource(RuntimeEnvironment.getApplication());
        stored.open();
        // Both timestamps given to the list lie in the past, one an hour and the other a day
        // before now.
        long hour = 60 * 60 * 1000L, now = System.currentTimeMillis();
        stored.insertCuratedList(new CuratedList("expired-1", "Last Season", "Editor", "Gone", "https://api.shop.example/images/expired-1.png",
                new ArrayList<>(Collections.singletonList("expired-product")), false, now - hour, now - 24 * hour));
        stored.close();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TextView button = home.getFragmentManager().findFragmentById(R.id.tab_layout).getView().findViewById(R.id.curated_list_button);
        EnhancedListView list = openLists(home, button);
        // Every row is checked, so the list must be absent at any position.
        for (int i = 0; i < list.getCount(); i++) {
            assertNotEquals("expired-1", ((CuratedList) list.getItemAtPosition(i)).getId());
        }
        home.getFragmentManager().findFragmentById(R.id.overlay_fragment_container).getView().findViewById(R.id.curated_list_button).performClick();
        // Three means the stored list was not counted on top of the server's three.
        TestUtil.waitFor("the server's three lists counted", () -> button.getText().toString().equals("Editors' Choice (3)"));
    }

    @Test
    public void aListWithNeitherProductsNorCoverIsLeftWithoutACrashAndStopsWaitingForACard() throws Exception {
        long now = System.currentTimeMillis();
        // An empty cover URL and an empty id list give the activity nothing to show.
        CuratedList empty = new CuratedList("empty-1", "Coming Soon", "Editor", "Nothing yet", "", new ArrayList<String>(), false, now + 60 * 60 * 1000L, now);
        // setProductList also supplies an empty product list, so the list carries no products in
        // either form.
        empty.setProductList(new ArrayList<>());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CuratedProductsActivity.class).putExtra(Constants.INTENT_CURATED_LIST, empty);
        ActivityController<CuratedProductsActivity> products = Robolectric.buildActivity(CuratedProductsActivity.class, intent).setup();
        SwipeFlingAdapterView deck = products.get().findViewById(R.id.fling_container);
        // A non-null adapter shows the activity built its deck even with no cards.
        TestUtil.waitFor("the empty deck", () -> deck.getAdapter() != null);
        products.pause().stop().destroy();
        // Lets any main-looper work left after destroy run out before the check.
        TestUtil.settle(600);
        // Duration.ZERO means nothing is left scheduled on the main looper, so no delayed wait for
        // a card outlives the activity.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    /** Opens Editors' Choice from its button and waits for the server's three lists in it. */
    private static EnhancedListView openLists(HomeActivity home, TextView button) throws Exception {
        button.performClick();
        // The overlay is looked up again on each poll because it may not exist right after the
        // click; instanceof also rejects any other overlay fragment, and getChildCount above zero
        // means rows are laid out for later getChildAt calls.
        TestUtil.waitFor("the three lists from the server", () -> {
            Fragment overlay = home.getFragmentManager().findFragmentById(R.id.overlay_fragment_container);
            EnhancedListView list = overlay instanceof CuratedListFragment && overlay.getView() != null ? overlay.getView().findViewById(R.id.grid_view) : null;
            return list != null && list.getCount() == 3 && list.getChildCount() > 0;
        });
        // Looked up once more after the wait, because the lambda's local variable cannot be
        // returned.
        return home.getFragmentManager().findFragmentById(R.id.overlay_fragment_container).getView().findViewById(R.id.grid_view);
    }

    /**
     * Clicks a like or dislike button, waits until the deck holds exactly left cards, then settles
     * so the card's animation ends before the next click.
     */
    private static void swipe(CuratedProductsActivity activity, int buttonId, final SwipeFlingAdapterView deck, final int left) throws Exception {
        activity.findViewById(buttonId).performClick();
        TestUtil.waitFor("a card swiped", () -> deck.getAdapter().getCount() == left);
        TestUtil.settle(200);
    }

    /** SwipeRefreshLayout calls onRefresh when its spinner view's animation ends, which Robolectric does not report. */
    private static void finishSpinnerAnimation(SwipeRefreshLayout refresh) throws Exception {
        // Settling first lets the spinner's animation start before it is ended.
        TestUtil.settle(500);
        // View.onAnimationEnd is protected, so it is reached through reflection with
        // setAccessible.
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        for (int i = 0; i < refresh.getChildCount(); i++) {
            // The spinner child is matched by its simple class name because CircleImageView is not
            // a public type.
            if (refresh.getChildAt(i).getClass().getSimpleName().equals("CircleImageView")) {
                end.invoke(refresh.getChildAt(i));
            }
        }
    }

    /**
     * Opens its own data source, counts the rows getListOfCuratedLists returns and closes it, so
     * each poll reads the current database.
     */
    private static int storedLists(HomeActivity home) {
        CuratedListDataSource lists = new CuratedListDataSource(home);
        lists.open();
        int count = lists.getListOfCuratedLists().size();
        lists.close();
        return count;
    }

    /**
     * Sends DOWN and then UP 50 ms later at the same point (50, 50) in the view's coordinates,
     * with no movement between them.
     */
    private static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 50, 0));
    }

    /**
     * Sends DOWN at (x, y), then ten MOVE events 30 ms apart, each a tenth further along (dx, dy),
     * then UP at the end point 330 ms after the start; for example dx = -600 moves x by -60 per
     * step. Every event shares downTime t, so they form one gesture.
     */
    private static void drag(View view, float x, float y, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 30, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 330, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }
}
