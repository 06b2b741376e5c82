/*
 * Simulates losing and regaining the network. The shadowed ConnectivityManager reports an offline
 * Wi-Fi network, an add-to-bag action is queued while offline, and NetworkStateReceiver is then
 * fed connectivity broadcasts by hand. Only the change to connected must send one local
 * connection-change broadcast, send the queued action to the server and load the deck. The test
 * checks these through the broadcast count, the empty action table and the server's shopping bag.
 */
package com.belvara.bijou.system;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.belvara.bijou.AppTestBase;
import com.belvara.bijou.R;
import com.belvara.bijou.TestUtil;
import com.belvara.bijou.activities.HomeActivity;
import com.belvara.bijou.data.db.ActionDataSource;
import com.belvara.bijou.data.model.Action;
import com.belvara.bijou.data.model.ActionType;
import com.belvara.bijou.data.model.ProductManager;
import com.belvara.bijou.data.model.User;
import com.belvara.bijou.network.ProductApi;
import com.belvara.bijou.receiver.NetworkStateReceiver;
import com.lorentzos.flingswipe.SwipeFlingAdapterView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Connectivity: when the network comes back, the app says so, sends the queued actions and loads products. */
public class ConnectivityTest extends AppTestBase {

    /**
     * Id of the product added to the bag while offline, later looked for in the server's bag.
     */
    private static final String WOOL_OVERCOAT = "3f38c289-13cd-57e6-b582-38ce17145947";

    @Test
    public void networkBackSendsQueuedActionsAndRefreshesProducts() throws Exception {
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ConnectivityManager cm = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo offline = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        NetworkInfo online = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(offline);
        final View products = home.getFragmentManager().findFragmentById(R.id.tab_layout).getView();
        // The products tab shows its message view when there is no connection; waiting for it
        // confirms the app saw the offline state before the action is queued.
        TestUtil.waitFor("the no-connection view", () -> products.findViewById(R.id.message_view).isShown());

        // Products swiped into the bag while offline: the action waits in the queue.
        ProductManager.getInstance(home).performActionOnProduct(new Action(WOOL_OVERCOAT, ActionType.ADD_TO_BAG));
        // Counts connection-change broadcasts; it is registered only now, so only the receiver
        // calls below are counted.
        final AtomicInteger announced = new AtomicInteger();
        LocalBroadcastManager.getInstance(home).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                announced.incrementAndGet();
            }
        }, new IntentFilter(NetworkStateReceiver.ACTION_CONNECTION_CHANGE));

        // A broadcast that still reports offline must not be announced; the settle gives any
        // background work time to run before the count is checked.
        new NetworkStateReceiver().onReceive(home, connectivityChange(offline));
        TestUtil.settle(300);
        assertEquals(0, announced.get());

        // The manager is switched online before the broadcast, so the manager and the broadcast's
        // network extra agree on the connected state.
        shadowOf(cm).setActiveNetworkInfo(online);
        new NetworkStateReceiver().onReceive(home, connectivityChange(online));
        TestUtil.waitFor("cards", () -> {
            SwipeFlingAdapterView deck = products.findViewById(R.id.frame);
            return deck.getAdapter() != null && deck.getAdapter().getCount() > 0 && deck.isShown();
        });
        // Exactly one announcement: the online change alone, not the earlier offline one.
        assertEquals(1, announced.get());
        ActionDataSource actions = new ActionDataSource(home);
        actions.open();
        // An empty action table means the queued add-to-bag was sent and removed; the server's bag
        // must then hold the product.
        assertEquals(0, actions.getListOfActions().size());
        actions.close();
        assertTrue(ProductApi.getShoppingBagStockLevel(User.getUserId(home)).toString().contains(WOOL_OVERCOAT));
    }

    private static Intent connectivityChange(NetworkInfo network) {
        // Builds the system connectivity broadcast, with the given network state in its
        // network-info extra.
        return new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, network);
    }
}
