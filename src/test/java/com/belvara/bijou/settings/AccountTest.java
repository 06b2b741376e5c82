/*
 * Tests of the account screen, reached by opening HomeActivity and following the settings account
 * button to AccountActivity. The first test seeds the user's name, email and a saved card, then
 * checks what the screen shows. It goes on to address validation, adding and deleting addresses in
 * the spinner and the DB, card deletion, and the customer id revealed by repeated taps. The second
 * test checks that address fields are trimmed when saved and that the delivery fragment's
 * selection follows the spinner. The third runs the GCM registration service once and toggles the
 * curated-lists setting. It waits for Notifier's log of what was sent and pushes a message through
 * GcmIntentService to see whether a notification is posted.
 */
package com.belvara.bijou.settings;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.belvara.bijou.AppTestBase;
import com.belvara.bijou.R;
import com.belvara.bijou.TestUtil;
import com.belvara.bijou.activities.AccountActivity;
import com.belvara.bijou.activities.HomeActivity;
import com.belvara.bijou.data.db.ShippingAddressDataSource;
import com.belvara.bijou.data.db.UserCardDataSource;
import com.belvara.bijou.data.model.Address;
import com.belvara.bijou.data.model.Notifier;
import com.belvara.bijou.data.model.User;
import com.belvara.bijou.fragments.DeliveryAddressSelectionFragment;
import com.belvara.bijou.service.GcmIntentService;
import com.belvara.bijou.service.RegisterForGcmService;
import com.stripe.android.model.Card;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account screen and its notification setting, opened from the settings screen. */
public class AccountTest extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();

    private AccountActivity openAccount() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The settings screen yields the intent for AccountActivity, and the activity is then
        // built from that intent.
        Intent intent = Screens.openFromSettings(home, R.id.settings_account_btn, AccountActivity.class);
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class, intent).setup().get();
        TestUtil.settle(300);
        return account;
    }

    @Test
    public void accountShowsTheUserKeepsAddressesAndDeletesTheCard() throws Exception {
        // As the first payment leaves it: the name and email, and the card with its billing address.
        String userId = User.getUserId(app);
        User.setName(app, "Ada Byron");
        User.setEmailAddress(app, "ada@example.com");
        UserCardDataSource cards = new UserCardDataSource(app);
        cards.open();
        cards.insertCard(new Address(0, "1 Mill Lane", "Leeds", "West Yorkshire", "LS1 4AB"),
                new Card("4242424242424242", 3, 2031, "123"), 16, userId);
        cards.close();

        final AccountActivity account = openAccount();
        assertEquals("Ada Byron", ((TextView) account.findViewById(R.id.user_name)).getText().toString());
        assertEquals("ada@example.com", ((TextView) account.findViewById(R.id.user_email)).getText().toString());
        // The card text joins the stored name with the masked number and a two-digit month, so
        // month 3 shows as 03.
        assertEquals("Ada Byron\nXXXX-XXXX-XXXX-4242 (03/2031)", ((TextView) account.findViewById(R.id.card_details_text)).getText().toString());

        // Addresses: a blank field is refused; two are added, the first selected and deleted.
        account.findViewById(R.id.button_add_address).performClick();
        // Saving with every field empty sets an error on the street field and stores no address.
        account.findViewById(R.id.button_save_address).performClick();
        assertEquals("Field cannot be blank", ((EditText) account.findViewById(R.id.del_street)).getError().toString());
        assertTrue(addresses(userId).isEmpty());
        addAddress(account, "2 Kirk Street", "York", "North Yorkshire", "YO1 7HH");
        addAddress(account, "9 Quay Road", "Hull", "East Yorkshire", "HU1 1AA");
        Spinner spinner = account.findViewById(R.id.spinner_shipping_selection);
        assertEquals(2, spinner.getCount());
        // Selecting position 0 picks the first address, so the delete removes the first address
        // and leaves the second.
        spinner.setSelection(0);
        TestUtil.settle(200);
        account.findViewById(R.id.button_delete_address).performClick();
        assertEquals(1, spinner.getCount());
        assertEquals("9 Quay Road", addresses(userId).get(0).getStreet());
        assertEquals(1, addresses(userId).size());

        // The card: deleted on the server (DELETE cards/), then here.
        account.findViewById(R.id.button_delete_card).performClick();
        // The card is deleted on the server before it is deleted locally, so the test waits for
        // the toast that follows.
        TestUtil.waitFor("the card deleted", () -> "Card Deleted".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, account.findViewById(R.id.payment_section).getVisibility());
        cards.open();
        assertTrue(cards.getListOfAllCards(userId).isEmpty());
        cards.close();

        // The customer id shows on the fifth tap.
        View custId = account.findViewById(R.id.custid_button);
        // Four taps must not yet show the customer id, and the fifth tap must show it.
        for (int i = 0; i < 4; i++) {
            custId.performClick();
        }
        assertNotEquals(userId, ShadowToast.getTextOfLatestToast());
        custId.performClick();
        assertEquals(userId, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addressesAreKeptWithoutSurroundingSpacesAndTheSpinnersChoiceIsTheSelection() throws Exception {
        AccountActivity account = openAccount();
        // Leading and trailing spaces on each field are dropped when the address is saved.
        // toString joins the trimmed fields with commas.
        addAddress(account, " 2 Kirk Street ", "York ", " North Yorkshire", "YO1 7HH ");
        addAddress(account, "9 Quay Road", "Hull", "East Yorkshire", "HU1 1AA");
        Address kept = addresses(User.getUserId(app)).get(0);
        assertEquals("2 Kirk Street, York, North Yorkshire, YO1 7HH", kept.toString());
        ((Spinner) account.findViewById(R.id.spinner_shipping_selection)).setSelection(0);
        TestUtil.settle(200);
        // The fragment's selected address must equal the stored first address, so Address equality
        // decides this check.
        assertEquals(kept, ((DeliveryAddressSelectionFragment) account.getFragmentManager()
                .findFragmentById(R.id.delivery_section)).getSelectedShippingAddress());
    }

    /**
     * Each call opens a fresh form with the add button, fills the four fields and saves. It then
     * pauses so the spinner can update before the next step.
     */
    private static void addAddress(AccountActivity account, String street, String city, String county, String postcode) throws Exception {
        account.findViewById(R.id.button_add_address).performClick();
        ((EditText) account.findViewById(R.id.del_street)).setText(street);
        ((EditText) account.findViewById(R.id.del_city)).setText(city);
        ((EditText) account.findViewById(R.id.del_county)).setText(county);
        ((EditText) account.findViewById(R.id.del_postcode)).setText(postcode);
        account.findViewById(R.id.button_save_address).performClick();
        TestUtil.settle(200);
    }

    private List<Address> addresses(String userId) {
        ShippingAddressDataSource addresses = new ShippingAddressDataSource(app);
        addresses.open();
        List<Address> list = addresses.getListOfAllShippingAddresses(userId);
        addresses.close();
        return list;
    }

    @Test
    public void notificationSettingIsKeptSentAndDecidesThePush() throws Exception {
        // As at the app's start: the GCM registration reaches the server with the types allowed.
        Robolectric.buildIntentService(RegisterForGcmService.class, new Intent(app, RegisterForGcmService.class)).create().handleIntent();
        final AccountActivity account = openAccount();
        CheckBox checkBox = account.findViewById(R.id.curated_checkbox);
        // Curated lists are on by default.
        assertTrue(checkBox.isChecked());

        // Tapping the row, not the checkbox itself, toggles the setting, stores it through
        // Notifier and sends it.
        account.findViewById(R.id.curated_toggle_layout).performClick();
        assertFalse(checkBox.isChecked());
        assertFalse(Notifier.isActive(app, Notifier.NotificationType.CURATED_LISTS));
        // Waits until Notifier's last log line shows that an empty type list was sent.
        TestUtil.waitFor("the settings sent without types", () -> lastSent("notification settings sent: []"));
        push();
        // With the setting off, a curated-lists push must post no notification.
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());

        account.findViewById(R.id.curated_toggle_layout).performClick();
        assertTrue(checkBox.isChecked());
        TestUtil.waitFor("the settings sent with the curated lists", () -> lastSent("notification settings sent: [CURATED_LISTS]"));
        push();
        // With the setting back on, the same push must post exactly one notification.
        assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    /** What the last notifications/settings/ request carried, as Notifier logs it once the server has taken it. */
    private static boolean lastSent(String message) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Notifier");
        // Only the latest Notifier log entry counts, so an older matching message cannot end the
        // wait.
        return !logs.isEmpty() && logs.get(logs.size() - 1).msg.equals(message);
    }

    private void push() {
        // Builds a GCM receive intent carrying the curated-lists type value and a title, which
        // GcmIntentService then handles synchronously.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("type", Notifier.NotificationType.CURATED_LISTS.value()).putExtra("title", "New edit");
        Robolectric.buildIntentService(GcmIntentService.class, push).create().handleIntent();
    }
}
