package com.belvara.bijou.checkout;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.belvara.bijou.AppTestBase;
import com.belvara.bijou.R;
import com.belvara.bijou.TestUtil;
import com.belvara.bijou.activities.HomeActivity;
import com.belvara.bijou.activities.OrderHistoryActivity;
import com.belvara.bijou.data.db.UserCardDataSource;
import com.belvara.bijou.data.model.Address;
import com.belvara.bijou.data.model.BijouError;
import com.belvara.bijou.data.model.Invoice;
import com.belvara.bijou.data.model.PaymentManager;
import com.belvara.bijou.data.model.Product;
import com.belvara.bijou.data.model.User;
import com.belvara.bijou.data.model.UserCard;
import com.facebook.appevents.AppEventsLogger;
import com.stripe.android.model.Card;

import org.junit.Test;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** PaymentManager (a Stripe token for a new card, then the saved card), what orders leave, and the order history. */
public class PaymentManagerTest extends AppTestBase {

    @Test
    public void paysWithANewCardThenTheSavedOneAndOrderHistoryListsThemNewestFirst() throws Exception {
        HomeActivity home = Shop.home(0);
        Product older = (Product) Shop.deck(home).getItem(0), newer = (Product) Shop.deck(home).getItem(1);
        PaymentManager manager = new PaymentManager(home);
        AppEventsLogger.loggedEvents.clear();

        Card card = new Card("4242424242424242", 12, 2031, "123", "Ada Lovelace", "1 High Street", null, "London", "Greater London", "N1 1AA", null, null);
        Object paid = pay(manager, card, older);
        assertTrue(paid.toString(), ((Invoice) paid).getOrderId().startsWith("ORD-"));
        assertEquals(Product.STATUS_PURCHASED, Shop.product(home, older.getId()).getStatus());
        UserCardDataSource cards = new UserCardDataSource(home);
        cards.open();
        UserCard kept = cards.getListOfAllCards(User.getUserId(home)).get(0);
        cards.close();
        assertEquals("4242 1 High Street", kept.getLast4() + " " + kept.getBillingAddress().getStreet());
        assertEquals("Ada Lovelace ada@example.com true", User.getName(home) + " " + User.getEmailAddress(home) + " " + User.hasRegisteredWithStripe(home));
        assertTrue(AppEventsLogger.loggedEvents.toString(), AppEventsLogger.loggedEvents.contains("fb_mobile_purchase "
                + older.getPrice().getValue().doubleValue() + " {fb_content_id=" + ((Invoice) paid).getOrderId() + ", fb_currency=GBP, fb_num_items=1}"));
        assertTrue(pay(manager, null, newer) instanceof Invoice);

        // Settings, order history: newest first, each order under its date.
        Shop.press(home, R.id.home_left_button);
        home.findViewById(R.id.setting_order_history).performClick();
        OrderHistoryActivity history = Shop.next(home, OrderHistoryActivity.class);
        ListView list = history.findViewById(R.id.order_list);
        TestUtil.waitFor("the orders", () -> list.getAdapter() != null && list.getChildCount() == 4);
        SimpleDateFormat day = new SimpleDateFormat("dd MMM yyyy", Locale.UK);
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        String today = day.format(new Date());
        assertEquals(today, Shop.text(list.getChildAt(0)));
        assertEquals(newer.getTitle(), Shop.text(list.getChildAt(1).findViewById(R.id.bag_title)));
        assertEquals(today, Shop.text(list.getChildAt(2)));
        assertEquals(older.getTitle(), Shop.text(list.getChildAt(3).findViewById(R.id.bag_title)));
        assertEquals(View.GONE, history.findViewById(R.id.no_orders_view).getVisibility());
    }

    /** Pays for one product; the answer (the paid invoice or the error) must come on the main thread. */
    private static Object pay(PaymentManager manager, Card card, Product product) throws Exception {
        Address address = new Address(0, "1 High Street", "London", "Greater London", "N1 1AA");
        Invoice invoice = new Invoice();
        invoice.setName("Ada Lovelace");
        invoice.setEmail("ada@example.com");
        invoice.setBillingAddress(address);
        invoice.setShippingAddress(address);
        invoice.setTotal(product.getPrice().getValue());
        invoice.setShippingAmount(BigDecimal.ZERO);
        invoice.setCVC("123");
        invoice.setProducts(new ArrayList<>(Collections.singletonList(product)));
        Object[] answer = new Object[1];
        manager.pay(card, invoice, new PaymentManager.OnPaymentListener() {
            @Override
            public void onSuccess(Invoice paid) {
                answer[0] = Looper.myLooper() == Looper.getMainLooper() ? paid : "off the main thread";
            }

            @Override
            public void onError(BijouError error, String message) {
                answer[0] = Looper.myLooper() == Looper.getMainLooper() ? error : "off the main thread";
            }

            @Override
            public void onCancel() {
            }
        });
        TestUtil.waitFor("the payment's answer", () -> answer[0] != null);
        return answer[0];
    }
}
