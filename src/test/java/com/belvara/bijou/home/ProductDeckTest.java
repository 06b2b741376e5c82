/*
 * End-to-end tests of the home card deck through the app's network and database layers under
 * Robolectric. The first test records the ids of the initial batch of cards. It then swipes cards
 * by button and by drag, undoes one, and dislikes cards until the deck refills. Along the way it
 * checks the stored product statuses and the queued actions, and at the end it asks ProductApi
 * directly what the server still offers. The second test fakes a disconnected network through the
 * ConnectivityManager shadow and checks the empty view, then reconnects by handing a connectivity
 * broadcast to NetworkStateReceiver.
 */
package com.belvara.bijou.home;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ImageView;

import com.belvara.bijou.R;
import com.belvara.bijou.TestUtil;
import com.belvara.bijou.activities.HomeActivity;
import com.belvara.bijou.data.model.Filter;
import com.belvara.bijou.data.model.Product;
import com.belvara.bijou.data.model.User;
import com.belvara.bijou.network.ProductApi;
import com.belvara.bijou.receiver.NetworkStateReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The deck: cards from the server through the DB, swiped, undone, refilled, the actions reaching the server. */
public class ProductDeckTest extends HomeTestBase {

    /**
     * Reads the stored product from the DB each time, not the card object, so the check passes
     * once the status has been written there.
     */
    private void waitForStatus(final String productId, final int status) throws Exception {
        TestUtil.waitFor("status " + status, () -> stored(home, productId).getStatus() == status);
    }

    @Test
    public void cardsAreSwipedByButtonsAndDragUndoneAndRefilledAndTheServerHearsOfThem() throws Exception {
        startHomeWithCards();
        // These ids let the test recognise, later on, a card that arrived with a refill.
        ArrayList<String> firstBatch = new ArrayList<>();
        for (int i = 0; i < deck().getAdapter().getCount(); i++) {
            firstBatch.add(((Product) deck().getAdapter().getItem(i)).getId());
        }

        Product liked = top();
        home.findViewById(R.id.like_button).performClick();
        TestUtil.settle(600);
        // The top card changing shows that the like button removed the liked card from the deck.
        assertNotEquals(liked.getId(), top().getId());
        waitForStatus(liked.getId(), Product.STATUS_WISHLIST);

        Product dragged = top();
        // Drags the card 150 pixels left from its centre, a left swipe, which must store the
        // product as unwanted.
        drag(home, deck().getSelectedView(), -150);
        TestUtil.settle(600);
        assertNotEquals(dragged.getId(), top().getId());
        waitForStatus(dragged.getId(), Product.STATUS_UNWANTED);

        // Undo must put the last swiped card back on top and reset its status to none. The queue
        // keeps both the swipe and the undo.
        home.findViewById(R.id.button_undo).performClick();
        TestUtil.waitFor("the card back on top", () -> deck().getAdapter().getCount() > 0
                && top().getId().equals(dragged.getId()));
        waitForStatus(dragged.getId(), Product.STATUS_NONE);
        assertEquals("SWIPE_LEFT UNDO_SWIPE", actionsOn(home, dragged.getId()));
        TestUtil.settle(500);

        // The restored card, on top again, is now dragged right and must end up on the wishlist.
        drag(home, deck().getSelectedView(), 150);
        TestUtil.settle(600);
        waitForStatus(dragged.getId(), Product.STATUS_WISHLIST);

        // With six cards left the deck asks the server for more, sending the queued actions first.
        ArrayList<String> disliked = new ArrayList<>();
        // Dislikes cards one at a time until six remain, collecting their ids for the server check
        // below.
        while (deck().getAdapter().getCount() > 6) {
            disliked.add(top().getId());
            home.findViewById(R.id.dislike_button).performClick();
            TestUtil.settle(400);
        }
        // An empty action queue shows that the pending actions went out before the next batch
        // arrives.
        TestUtil.waitFor("the actions sent", () -> unsentActions(home).isEmpty());
        TestUtil.waitFor("a card of the next batch", () -> {
            for (int i = 0; i < deck().getAdapter().getCount(); i++) {
                if (!firstBatch.contains(((Product) deck().getAdapter().getItem(i)).getId())) {
                    return true;
                }
            }
            return false;
        });

        // The server now leaves out each product the user acted on, and still offers those left in the deck.
        String offered = new String(ProductApi.getListOfProducts(User.getUserId(home), 100, Filter.retrieve(home),
                new ArrayList<String>()).getResponse());
        // The raw response body is searched as text, so any occurrence of an id anywhere in it
        // counts as offered.
        assertFalse(offered.contains(liked.getId()));
        assertFalse(offered.contains(dragged.getId()));
        for (String id : disliked) {
            assertFalse(offered.contains(id));
        }
        // The current top card was never acted on, so the server must still list it.
        assertTrue(offered.contains(top().getId()));
    }

    /** Offline the deck shows its empty view; the cards come with the connection, also after the app was left and reopened. */
    @Test
    public void withNoConnectionTheDeckShowsItsEmptyViewAndTheCardsComeWithIt() throws Exception {
        // Before home starts, the ConnectivityManager shadow reports a disconnected Wi-Fi network,
        // so the first load finds no connection.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
        final ImageView message = home.findViewById(R.id.message_view);
        TestUtil.waitFor("the empty view", () -> message.getVisibility() == View.VISIBLE);
        // The drawable's shadow reports the resource it was created from, which identifies the
        // no-connection image.
        assertEquals(R.drawable.empty_connection, shadowOf(message.getDrawable()).getCreatedFromResId());
        assertEquals(View.INVISIBLE, deck().getVisibility());
        // A full leave-and-return cycle while still offline, so that the reconnection below is
        // tested on a reopened screen.
        controller.pause().stop().restart().resume();

        NetworkInfo online = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(online);
        // Delivers the connectivity change by calling the receiver directly with the connected
        // NetworkInfo as the extra.
        new NetworkStateReceiver().onReceive(home, new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, online));
        // isShown requires the deck and all its ancestors to be visible, so the deck must have
        // become visible again, not just filled.
        TestUtil.waitFor("cards", () -> deck().getAdapter() != null && deck().getAdapter().getCount() > 0 && deck().isShown());
    }
}
