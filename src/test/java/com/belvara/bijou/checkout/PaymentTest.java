/*
 * Tests purchases that start from the details screen's buy now button with the card option. The
 * first test pays with a new card, then again with the saved card and a new delivery address. It
 * then checks that the order history lists both orders, newest first. The second test covers a
 * declined card, a wrong CVC on the saved card and the edit payment button. The third checks that
 * the pay button stays off while the delivery form is open. Each result screen is reached only
 * after the order is decided, and the done helper hands results back up the chain of screens.
 */
package com.belvara.bijou.checkout;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.belvara.bijou.AppTestBase;
import com.belvara.bijou.R;
import com.belvara.bijou.TestUtil;
import com.belvara.bijou.activities.FaqActivity;
import com.belvara.bijou.activities.HomeActivity;
import com.belvara.bijou.activities.OrderHistoryActivity;
import com.belvara.bijou.activities.OrderResultActivity;
import com.belvara.bijou.activities.PaymentActivity;
import com.belvara.bijou.activities.ProductInfoActivity;
import com.belvara.bijou.data.db.UserCardDataSource;
import com.belvara.bijou.data.model.Address;
import com.belvara.bijou.data.model.BijouError;
import com.belvara.bijou.data.model.Product;
import com.belvara.bijou.data.model.User;
import com.belvara.bijou.fragments.OrderDeclineFragment;
import com.belvara.bijou.fragments.OrderErrorFragment;
import com.belvara.bijou.utils.Constants;
import com.stripe.android.model.Card;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The payment screen from buy now: a new card first, then the saved card; the server decides each order; the order history. */
public class PaymentTest extends AppTestBase {

    @Test
    public void firstBuyNowTakesANewCardAndTheNextOneTheSavedCard() throws Exception {
        // home(2) likes two cards and opens the wishlist.
        HomeActivity home = Shop.home(2);
        GridView wishlist = Shop.wishlistGrid(home);
        Product first = (Product) wishlist.getAdapter().getItem(0);
        ProductInfoActivity details = Shop.wishlistDetails(home, 0);
        // buyNow sets the SIM country to gb, taps buy now, waits until the stock check hides that
        // button, then taps the card option.
        PaymentActivity payment = Shop.buyNow(details, R.id.button_buy_cc);
        // On a first purchase no card is saved, so the new-card form shows.
        assertEquals(View.VISIBLE, payment.findViewById(R.id.new_card_layout).getVisibility());
        Shop.payWithNewCard(payment, "4242424242424241");
        // This number differs from the accepted one only in its last digit, and the form rejects
        // it with a field error without starting any screen.
        assertNotNull(((EditText) payment.findViewById(R.id.card_number)).getError());
        assertNull(shadowOf(payment).peekNextStartedActivity());
        Shop.payWithNewCard(payment, "4242424242424242");

        // orderResult waits until payment starts its next screen, which happens once the order is
        // decided.
        OrderResultActivity result = Shop.orderResult(payment);
        LinearLayout items = result.findViewById(R.id.item_layout);
        assertEquals(1, items.getChildCount());
        assertEquals(first.getTitle(), Shop.text(items.findViewById(R.id.product_title)));
        // The expected size is read from the database, where the details screen stored the chosen
        // size.
        assertEquals("Size " + Shop.product(home, first.getId()).getUserSelectedSize().getSize(), Shop.text(items.findViewById(R.id.product_size_color)));
        assertEquals(first.getPrice().toString(), Shop.text(result.findViewById(R.id.confirm_grand_total)));
        assertEquals("ada@example.com", Shop.text(result.findViewById(R.id.text_user_email)));
        // The address is the card name followed by the billing fields typed in payWithNewCard, one
        // per line.
        assertEquals("Ada Lovelace\n1 High Street\nLondon\nGreater London\nN1 1AA", Shop.text(result.findViewById(R.id.text_user_delivery_address)));
        result.findViewById(R.id.button_faq).performClick();
        // next takes the FAQ intent off the result screen's queue and checks its class.
        Shop.next(result, FaqActivity.class);
        // done makes each screen answer its caller, so home learns of the purchase and drops the
        // product from the wishlist.
        done(result, payment, details, home);
        TestUtil.waitFor("the bought product gone from the wishlist", () -> wishlist.getAdapter().getCount() == 1);

        Product second = (Product) wishlist.getAdapter().getItem(0);
        details = Shop.wishlistDetails(home, 0);
        payment = Shop.buyNow(details, R.id.button_buy_cc);
        // The second purchase finds the card saved by the first, so the form stays hidden and the
        // saved text ends with the masked last four digits and the expiry.
        assertEquals(View.GONE, payment.findViewById(R.id.new_card_layout).getVisibility());
        String saved = Shop.text(payment.findViewById(R.id.saved_details_text));
        assertTrue(saved, saved.startsWith("Ada Lovelace\n1 High Street") && saved.endsWith("XXXX-XXXX-XXXX-4242 (12/2031)"));
        ((EditText) payment.findViewById(R.id.cvc)).setText("123");
        // Delivered elsewhere: a new address from the delivery selector.
        payment.findViewById(R.id.devlivery_checkbox).performClick();
        // Although a CVC is typed, pay stays off while the delivery form is open.
        assertFalse(payment.findViewById(R.id.pay_confirm).isEnabled());
        // Every field gets the same text, so the expected address repeats it four times under the
        // card name.
        int[] fields = {R.id.del_street, R.id.del_city, R.id.del_county, R.id.del_postcode};
        for (int field : fields) {
            ((EditText) payment.findViewById(field)).setText("2 Mill Lane");
        }
        payment.findViewById(R.id.button_save_address).performClick();
        // The click only leads to a result screen if saving the address re-enabled pay.
        payment.findViewById(R.id.pay_confirm).performClick();
        result = Shop.orderResult(payment);
        assertEquals("Ada Lovelace\n2 Mill Lane\n2 Mill Lane\n2 Mill Lane\n2 Mill Lane", Shop.text(result.findViewById(R.id.text_user_delivery_address)));
        done(result, payment, details, home);
        TestUtil.waitFor("the wishlist emptied", () -> wishlist.getAdapter().getCount() == 0);

        // Settings, order history: newest first, each order under its date.
        Shop.press(home, R.id.home_left_button);
        // Two presses of the left button, each settling for 800 ms, move from the wishlist to
        // settings.
        Shop.press(home, R.id.home_left_button);
        home.findViewById(R.id.setting_order_history).performClick();
        OrderHistoryActivity history = Shop.next(home, OrderHistoryActivity.class);
        ListView list = history.findViewById(R.id.order_list);
        // Four rows are expected; the test checks the date at row 0, the newer order at row 1 and
        // the older at row 3.
        TestUtil.waitFor("the orders", () -> list.getAdapter() != null && list.getChildCount() == 4);
        // The date is formatted in the UK locale and in UTC, the format the first row must match
        // for today.
        SimpleDateFormat day = new SimpleDateFormat("dd MMM yyyy", Locale.UK);
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertEquals(day.format(new Date()), Shop.text(list.getChildAt(0)));
        assertEquals(second.getTitle(), Shop.text(list.getChildAt(1).findViewById(R.id.bag_title)));
        assertEquals(first.getTitle(), Shop.text(list.getChildAt(3).findViewById(R.id.bag_title)));
    }

    @Test
    public void aDeclinedCardOffersTryAgainAndAWrongCvcShowsTheErrorScreenWithNothingBought() throws Exception {
        HomeActivity home = Shop.home(2);
        PaymentActivity payment = Shop.buyNow(Shop.wishlistDetails(home, 0), R.id.button_buy_cc);
        // The test expects this number to be declined, which shows the decline fragment.
        Shop.payWithNewCard(payment, "4000000000000002");
        OrderResultActivity result = Shop.orderResult(payment);
        assertTrue(result.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof OrderDeclineFragment);
        result.findViewById(R.id.button_try_again).performClick();
        // Try again finishes the result screen, and payment stays open for another card.
        Shop.answer(result, payment);
        assertFalse(payment.isFinishing());
        Shop.payWithNewCard(payment, "4242424242424242");
        // This successful payment saves the card used by the wrong-CVC case below.
        Shop.orderResult(payment);

        // A wrong CVC for the saved card: the error screen; leaving it buys nothing.
        Product second = (Product) Shop.wishlistGrid(home).getAdapter().getItem(1);
        ProductInfoActivity details = Shop.wishlistDetails(home, 1);
        payment = Shop.buyNow(details, R.id.button_buy_cc);
        ((EditText) payment.findViewById(R.id.cvc)).setText("999");
        payment.findViewById(R.id.pay_confirm).performClick();
        result = Shop.orderResult(payment);
        assertTrue(result.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof OrderErrorFragment);
        assertEquals(BijouError.INCORRECT_CVC, result.getIntent().getSerializableExtra(Constants.INTENT_PAYMENT_ERROR));
        result.findViewById(R.id.button_try_again).performClick();
        Shop.answer(result, payment);
        // Leaving through try again finishes payment as well, but details stays open and the
        // product keeps its wishlist status, so nothing was bought.
        Shop.answer(payment, details);
        assertFalse(details.isFinishing());
        assertEquals(Product.STATUS_WISHLIST, Shop.product(home, second.getId()).getStatus());

        // Edit payment swaps the saved card for the new-card form.
        payment = Shop.buyNow(details, R.id.button_buy_cc);
        payment.findViewById(R.id.button_edit_payment).performClick();
        assertEquals(View.VISIBLE, payment.findViewById(R.id.new_card_layout).getVisibility());
        assertEquals(View.GONE, payment.findViewById(R.id.payment_container).getVisibility());

        // A decline that comes with its error also gets the retry screen.
        Intent declined = new Intent(home, OrderResultActivity.class).putExtra(Constants.INTENT_PAYMENT_SUCCESS, false)
                .putExtra(Constants.INTENT_PAYMENT_ERROR, BijouError.CARD_DECLINED);
        result = Robolectric.buildActivity(OrderResultActivity.class, declined).setup().get();
        assertTrue(result.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof OrderDeclineFragment);
    }

    @Test
    public void aValidCvcLeavesPurchaseOffWhileANewAddressIsBeingEntered() throws Exception {
        HomeActivity home = Shop.home(1);
        UserCardDataSource cards = new UserCardDataSource(home);
        cards.open();
        // A card is stored for the current user ahead of time, so payment opens on the saved
        // details.
        cards.insertCard(new Address(0, "1 High Street", "London", "Greater London", "N1 1AA"),
                new Card("4242424242424242", 12, 2031, "123"), 16, User.getUserId(home));
        cards.close();
        PaymentActivity payment = Shop.buyNow(Shop.wishlistDetails(home, 0), R.id.button_buy_cc);
        // The delivery form is opened before the CVC is typed, to show that a valid CVC alone does
        // not turn pay on while the form is open.
        payment.findViewById(R.id.devlivery_checkbox).performClick();
        ((EditText) payment.findViewById(R.id.cvc)).setText("123");
        assertFalse(payment.findViewById(R.id.pay_confirm).isEnabled());
        payment.findViewById(R.id.button_cancel_address).performClick();
        // Cancelling the address form turns pay on, as the CVC is already valid.
        assertTrue(payment.findViewById(R.id.pay_confirm).isEnabled());
    }

    /** Done on the success screen: each screen answers its caller as bought. */
    private static void done(OrderResultActivity result, PaymentActivity payment, ProductInfoActivity details, HomeActivity home) {
        // Each answer asserts that the finished screen is finishing and passes its result code and
        // data to the caller, from result up to home.
        result.findViewById(R.id.button_done).performClick();
        Shop.answer(result, payment);
        Shop.answer(payment, details);
        Shop.answer(details, home);
    }
}
