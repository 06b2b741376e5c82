package com.belvara.bijou.curated;

import android.app.Fragment;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.TextView;

import com.belvara.bijou.AppTestBase;
import com.belvara.bijou.R;
import com.belvara.bijou.TestUtil;
import com.belvara.bijou.activities.CuratedProductsActivity;
import com.belvara.bijou.activities.HomeActivity;
import com.belvara.bijou.data.db.CuratedListDataSource;
import com.belvara.bijou.data.model.CuratedList;
import com.belvara.bijou.data.model.Notifier;
import com.belvara.bijou.fragments.CuratedListFragment;
import com.lorentzos.flingswipe.SwipeFlingAdapterView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;

import de.timroes.android.listview.EnhancedListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Curated lists: Editors' Choice opens the lists from the server, with the notification prompt;
 * pull to refresh, swipe to delete; a list's products are swiped with undo, the restart at the
 * end, and the progress kept; the button counts the unread lists.
 */
public class CuratedListsTest extends AppTestBase {

    @Test
    public void editorsChoiceListsAndTheirProducts() throws Exception {
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The user has turned curated-list notifications off, so the lists prompt for them.
        Notifier.deactivateNotification(home, Notifier.NotificationType.CURATED_LISTS);
        TestUtil.settle(500);
        TextView button = home.getFragmentManager().findFragmentById(R.id.tab_layout).getView().findViewById(R.id.curated_list_button);
        button.performClick();
        TestUtil.waitFor("the three lists from the server", () -> {
            Fragment overlay = home.getFragmentManager().findFragmentById(R.id.overlay_fragment_container);
            return overlay instanceof CuratedListFragment && overlay.getView() != null
                    && listIn(overlay).getAdapter() != null && listIn(overlay).getCount() == 3 && listIn(overlay).getChildCount() > 0;
        });
        final View lists = home.getFragmentManager().findFragmentById(R.id.overlay_fragment_container).getView();
        final EnhancedListView list = lists.findViewById(R.id.grid_view);

        View prompt = (View) lists.findViewById(R.id.button_positive).getParent();
        TestUtil.waitFor("the notification prompt", () -> prompt.isShown());
        lists.findViewById(R.id.button_positive).performClick();
        assertTrue(Notifier.isActive(home, Notifier.NotificationType.CURATED_LISTS));

        final SwipeRefreshLayout refresh = lists.findViewById(R.id.swipe_container);
        drag(refresh, list.getWidth() / 2f, 50, 0, list.getHeight() * 0.8f);
        assertTrue(refresh.isRefreshing());
        finishSpinnerAnimation(refresh);
        TestUtil.waitFor("the refreshed lists", () -> !refresh.isRefreshing() && list.getCount() == 3);

        View row = list.getChildAt(0);
        String deleted = ((CuratedList) list.getItemAtPosition(0)).getId();
        drag(list, row.getWidth() * 0.8f, row.getHeight() / 2f, -row.getWidth() * 0.6f, 0);
        TestUtil.waitFor("the list deleted", () -> list.getCount() == 2 && storedLists(home) == 2);
        assertFalse(deleted.equals(((CuratedList) list.getItemAtPosition(0)).getId()));

        CuratedList opened = (CuratedList) list.getItemAtPosition(0);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(CuratedProductsActivity.class.getName(), intent.getComponent().getClassName());
        final int size = opened.getProductIdsList().size();
        ActivityController<CuratedProductsActivity> products = Robolectric.buildActivity(CuratedProductsActivity.class, intent).setup();
        final SwipeFlingAdapterView deck = products.get().findViewById(R.id.fling_container);
        TestUtil.waitFor("the list's products", () -> deck.getAdapter() != null && deck.getAdapter().getCount() == size && deck.getSelectedView() != null);
        swipe(products.get(), R.id.like_button, deck, size - 1);
        Object second = deck.getAdapter().getItem(0);
        swipe(products.get(), R.id.dislike_button, deck, size - 2);
        products.get().findViewById(R.id.button_undo).performClick();
        TestUtil.waitFor("the undone card back on top", () -> deck.getAdapter().getCount() == size - 1);
        assertEquals(second, deck.getAdapter().getItem(0));
        TestUtil.settle(500);
        products.pause().stop().destroy();

        // Opened again, the list goes on after the one product swiped; at its end it restarts.
        products = Robolectric.buildActivity(CuratedProductsActivity.class, intent).setup();
        final SwipeFlingAdapterView again = products.get().findViewById(R.id.fling_container);
        TestUtil.waitFor("the rest of the list", () -> again.getAdapter() != null && again.getSelectedView() != null);
        assertEquals(size - 1, again.getAdapter().getCount());
        assertEquals(second, again.getAdapter().getItem(0));
        for (int left = size - 2; left >= 0; left--) {
            swipe(products.get(), R.id.like_button, again, left);
        }
        assertTrue(products.get().findViewById(R.id.layout_end_of_list).isShown());
        products.get().findViewById(R.id.button_restart_list).performClick();
        TestUtil.waitFor("the restarted list", () -> again.getAdapter().getCount() == size);
        products.pause().stop().destroy();

        // Closed, the button counts the unread lists: three fetched, one deleted, one read.
        lists.findViewById(R.id.curated_list_button).performClick();
        TestUtil.waitFor("the unread count", () -> button.getText().toString().equals("Editors' Choice (1)"));
    }

    private static EnhancedListView listIn(Fragment overlay) {
        return overlay.getView().findViewById(R.id.grid_view);
    }

    private static void swipe(CuratedProductsActivity activity, int buttonId, final SwipeFlingAdapterView deck, final int left) throws Exception {
        activity.findViewById(buttonId).performClick();
        TestUtil.waitFor("a card swiped", () -> deck.getAdapter().getCount() == left);
        TestUtil.settle(200);
    }

    /** SwipeRefreshLayout calls onRefresh when its spinner's view animation ends, which Robolectric's animation runner never reports. */
    private static void finishSpinnerAnimation(ViewGroup refresh) throws Exception {
        TestUtil.settle(500);
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        for (int i = 0; i < refresh.getChildCount(); i++) {
            if (refresh.getChildAt(i).getClass().getSimpleName().equals("CircleImageView")) {
                end.invoke(refresh.getChildAt(i));
            }
        }
    }

    private static int storedLists(HomeActivity home) {
        CuratedListDataSource lists = new CuratedListDataSource(home);
        lists.open();
        int count = lists.getListOfCuratedLists().size();
        lists.close();
        return count;
    }

    private static void drag(View view, float x, float y, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 30, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 330, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }
}
