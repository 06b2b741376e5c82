/*
 * Shared fixture for the home-screen tests. startHomeWithCards builds and starts HomeActivity
 * through Robolectric and stores both the controller and the activity in fields. Subclasses use
 * those fields for later lifecycle steps. The view helpers read the card deck, its top product and
 * the action-bar buttons from that stored activity, so home must be set before any of them is
 * called. swipe and drag send synthetic touch sequences through the activity's dispatchTouchEvent.
 * The static DB helpers open a data source, read from it and close it on each call, so a test can
 * check what the app has persisted at that moment.
 */
package com.belvara.bijou.home;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import com.belvara.bijou.AppTestBase;
import com.belvara.bijou.R;
import com.belvara.bijou.TestUtil;
import com.belvara.bijou.activities.HomeActivity;
import com.belvara.bijou.data.db.ActionDataSource;
import com.belvara.bijou.data.db.ProductDataSource;
import com.belvara.bijou.data.model.Action;
import com.belvara.bijou.data.model.Product;
import com.belvara.bijou.utils.Utils;
import com.lorentzos.flingswipe.SwipeFlingAdapterView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

/** Starts home as the launcher would and gives the tests a finger on the screen and a look at the DB. */
abstract class HomeTestBase extends AppTestBase {

    /**
     * Kept so that tests can later drive pause, stop, restart and resume on this same activity
     * instance.
     */
    ActivityController<HomeActivity> controller;
    HomeActivity home;

    void startHomeWithCards() throws Exception {
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
        // The wait ends only when the adapter exists, holds at least one product and a top card
        // view has been laid out. Before that, top() and deck().getSelectedView() are not usable.
        TestUtil.waitFor("cards from the server", () -> deck().getAdapter() != null
                && deck().getAdapter().getCount() > 0 && deck().getSelectedView() != null);
        // A further pause after the cards appear and before the tests start interacting with them.
        TestUtil.settle(300);
    }

    SwipeFlingAdapterView deck() {
        return home.findViewById(R.id.frame);
    }

    Product top() {
        // Index 0 of the adapter is treated as the card on top of the deck.
        return (Product) deck().getAdapter().getItem(0);
    }

    View actionBarButton(int id) {
        return home.getActionBar().getCustomView().findViewById(id);
    }

    /** Whether the action-bar button shows the bag icon with this count. */
    boolean showsBagCount(int buttonId, int count, int drawable) {
        ImageButton button = (ImageButton) actionBarButton(buttonId);
        // Compares pixels with the bitmap that Utils.getBagIcon renders for the same count and
        // drawable. A drawable that is not a BitmapDrawable gives false.
        return button.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) button.getDrawable())
                .getBitmap().sameAs(Utils.getBagIcon(home, count, drawable));
    }

    /** A finger put down at (x, y) of the window, moved by dx within the given time and lifted. */
    static void swipe(Activity activity, float x, float y, float dx, long millis) {
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Five MOVE events step through fifths of dx, timed at sixths of millis, so the UP at the
        // full millis comes after the last move. For example, dx -150 over 300 ms moves to -30,
        // -60, -90, -120 and -150 at 50, 100, 150, 200 and 250 ms.
        for (int i = 1; i <= 5; i++) {
            activity.dispatchTouchEvent(MotionEvent.obtain(t, t + millis * i / 6, MotionEvent.ACTION_MOVE,
                    x + dx * i / 5, y, 0));
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + millis, MotionEvent.ACTION_UP, x + dx, y, 0));
    }

    /** Drags a view from its centre by dx (0: a tap). */
    static void drag(Activity activity, View view, float dx) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Starts from the view's centre in window coordinates, which are the coordinates that
        // dispatchTouchEvent takes at activity level. Every drag lasts 300 ms.
        swipe(activity, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, dx, 300);
    }

    static Product stored(Context context, String productId) {
        ProductDataSource pds = new ProductDataSource(context);
        pds.open();
        Product product = pds.getProduct(productId);
        pds.close();
        return product;
    }

    static ArrayList<Action> unsentActions(Context context) {
        ActionDataSource ads = new ActionDataSource(context);
        ads.open();
        ArrayList<Action> actions = ads.getListOfActions();
        ads.close();
        return actions;
    }

    /**
     * Returns the queued action types for one product, separated by spaces, in the order
     * getListOfActions returns them, for example "SWIPE_LEFT UNDO_SWIPE". It returns an empty
     * string when there are none.
     */
    static String actionsOn(Context context, String productId) {
        StringBuilder types = new StringBuilder();
        for (Action action : unsentActions(context)) {
            if (action.getProductId().equals(productId)) {
                types.append(action.getType()).append(' ');
            }
        }
        return types.toString().trim();
    }
}
