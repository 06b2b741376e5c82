/*
 * Robolectric test of the curated-lists push path: receivePush builds a GCM RECEIVE intent, hands
 * it to GcmBroadcastReceiver, checks that it started GcmIntentService, and then runs that
 * service's handleIntent directly. The test expects no notification while notifications are
 * disabled and one with the pushed title once curated-list notifications are enabled. It then
 * delivers the notification's saved content intent to the running HomeActivity and waits for the
 * curated-lists overlay.
 */
package com.belvara.bijou.curated;

import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.belvara.bijou.AppTestBase;
import com.belvara.bijou.R;
import com.belvara.bijou.TestUtil;
import com.belvara.bijou.activities.HomeActivity;
import com.belvara.bijou.data.db.CuratedListDataSource;
import com.belvara.bijou.data.model.Notifier;
import com.belvara.bijou.fragments.CuratedListFragment;
import com.belvara.bijou.fragments.ProductFragment;
import com.belvara.bijou.receiver.GcmBroadcastReceiver;
import com.belvara.bijou.service.GcmIntentService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import de.timroes.android.listview.EnhancedListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push: a curated-lists GCM message shows a notification (only while enabled) that opens the lists on home. */
public class PushTest extends AppTestBase {

    /**
     * Both fields are built for each test instance from the Robolectric application.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Test
    public void curatedListPushShowsNotificationThatOpensTheListsFromTheBag() throws Exception {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        final HomeActivity home = controller.get();
        TestUtil.settle(500);
        // The user is on the bag when the push comes.
        home.findViewById(R.id.home_right_button).performClick();
        // Each settle lets the screen change finish before the next press.
        TestUtil.settle(800);
        home.findViewById(R.id.home_right_button).performClick();
        TestUtil.settle(800);

        Notifier.disableNotifications(app);
        receivePush();
        // With notifications disabled, the service posts nothing under NOTIFICATION_ID.
        assertNull(shadowOf(notifications).getNotification(GcmIntentService.NOTIFICATION_ID));

        Notifier.activateNotification(app, Notifier.NotificationType.CURATED_LISTS);
        receivePush();
        Notification notification = shadowOf(notifications).getNotification(GcmIntentService.NOTIFICATION_ID);
        assertEquals("New Editors' Choice lists", shadowOf(notification).getContentText().toString());
        // The push also leads to the lists being fetched and stored, so the database count is
        // polled until it reaches three.
        TestUtil.waitFor("the lists fetched by the push", () -> storedLists() == 3);

        // newIntent hands the notification's saved intent to the already running activity, as a
        // tap on the notification would while home is open.
        controller.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
        TestUtil.waitFor("the curated lists open on the products screen", () -> {
            Fragment overlay = home.getFragmentManager().findFragmentById(R.id.overlay_fragment_container);
            return overlay instanceof CuratedListFragment && overlay.getView() != null
                    && ((EnhancedListView) overlay.getView().findViewById(R.id.grid_view)).getCount() == 3;
        });
        // The tab layout now holds ProductFragment, so opening the lists moved home from the bag
        // to the products screen.
        assertTrue(home.getFragmentManager().findFragmentById(R.id.tab_layout) instanceof ProductFragment);
    }

    private void receivePush() {
        // The message carries the curated-lists type value and a title; the title comes back as
        // the notification's content text.
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("type", Notifier.NotificationType.CURATED_LISTS.value())
                .putExtra("title", "New Editors' Choice lists");
        new GcmBroadcastReceiver().onReceive(app, gcm);
        // onReceive starts the service instead of handling the message itself; Robolectric only
        // records the start, so the service is built and run by hand.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildIntentService(GcmIntentService.class, service).create().handleIntent();
    }

    /**
     * Opens a fresh data source on each call so polling sees rows written by the service.
     */
    private int storedLists() {
        CuratedListDataSource lists = new CuratedListDataSource(app);
        lists.open();
        int count = lists.getListOfCuratedLists().size();
        lists.close();
        return count;
    }
}
