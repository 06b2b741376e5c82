/*
 * Tests of the product details screen reached from a deck card, with HomeActivity and
 * ProductInfoActivity run as two Robolectric activities. openDetails takes the intent that home
 * started for a result, pauses and stops home, and builds ProductInfoActivity from that intent.
 * backHome then restarts home, hands it the details screen's result code and intent, and resumes
 * it. The class runs in a British locale, and the London time zone is saved and restored around
 * each test. One test switches to a French locale to check the UK-only restriction. The fields
 * request and info carry state from openDetails to backHome within a single test.
 */
package com.belvara.bijou.home;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvara.bijou.R;
import com.belvara.bijou.TestUtil;
import com.belvara.bijou.activities.PaymentActivity;
import com.belvara.bijou.activities.ProductInfoActivity;
import com.belvara.bijou.data.model.Product;
import com.belvara.bijou.data.model.ProductSizeStock;
import com.belvara.bijou.data.model.StockLevel;
import com.belvara.bijou.utils.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Product details from a card of the deck, as a user in the UK sees them. */
@Config(qualifiers = "en-rGB")
public class ProductDetailsTest extends HomeTestBase {

    /**
     * Holds the default time zone from before the test, which is put back afterwards because
     * TimeZone.setDefault changes it for the whole JVM.
     */
    private TimeZone timeZone;
    private ShadowActivity.IntentForResult request;
    private ProductInfoActivity info;

    @Before
    public void inTheUk() {
        timeZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/London"));
    }

    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(timeZone);
    }

    private void openTopCard() throws Exception {
        // A drag of zero is a tap on the top card, which makes home request that card's details.
        drag(home, deck().getSelectedView(), 0);
        openDetails();
    }

    /** Home goes to the back while the details it asked for are shown. */
    private void openDetails() throws Exception {
        TestUtil.settle(300);
        // The next activity home started for a result must be the details screen. The started
        // activities are then cleared so that later checks on home see only new starts.
        request = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(ProductInfoActivity.class.getName(), request.intent.getComponent().getClassName());
        shadowOf(home).clearNextStartedActivities();
        // Home is paused and stopped before the details activity is created.
        controller.pause().stop();
        info = Robolectric.buildActivity(ProductInfoActivity.class, request.intent).setup().get();
        TestUtil.settle(500);
    }

    /** The details answer home, which comes back to the front. */
    private void backHome() throws Exception {
        // The details screen must already have finished itself before its result is handed back.
        assertTrue(info.isFinishing());
        controller.restart();
        // The result reaches home between restart and resume, which is the point where a returning
        // activity receives onActivityResult.
        shadowOf(home).receiveResult(request.intent, shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
        controller.resume();
        TestUtil.settle(1000);
    }

    private ArrayList<TextView> sizeButtons() {
        ArrayList<TextView> buttons = new ArrayList<>();
        // Only the first page of the size pager is read. Each child of that page is a row of size
        // buttons, and hidden buttons are skipped, so the list holds the shown sizes in row order.
        ViewGroup page = (ViewGroup) ((ViewPager) info.findViewById(R.id.size_pager)).getChildAt(0);
        for (int row = 0; row < page.getChildCount(); row++) {
            ViewGroup line = (ViewGroup) page.getChildAt(row);
            for (int i = 0; i < line.getChildCount(); i++) {
                if (line.getChildAt(i).getVisibility() == View.VISIBLE) {
                    buttons.add((TextView) line.getChildAt(i));
                }
            }
        }
        return buttons;
    }

    @Test
    public void buyNowAfterTheStockCheckOffersPayPalOrCardAndABoughtCardLeavesTheDeck() throws Exception {
        startHomeWithCards();
        // Read from the DB so that the comparisons below use the stored title, images, sizes,
        // stock levels and price.
        Product product = stored(home, top().getId());
        openTopCard();

        assertEquals(product.getTitle(), ((TextView) info.findViewById(R.id.product_name)).getText().toString());
        assertEquals(product.getImageURLs().size(), ((ViewPager) info.findViewById(R.id.info_pager)).getAdapter().getCount());
        assertEquals(View.VISIBLE, info.findViewById(R.id.pager_indicator).getVisibility());
        ArrayList<TextView> sizes = sizeButtons();
        ArrayList<ProductSizeStock> stock = product.getProductSizeStocks();
        assertEquals(stock.size(), sizes.size());
        TextView inStock = null;
        for (int i = 0; i < sizes.size(); i++) {
            assertEquals(stock.get(i).getSize().toString(), sizes.get(i).getText().toString());
            // A size button must be enabled exactly when its stock level is anything other than
            // out.
            assertEquals(stock.get(i).getStockLevel() != StockLevel.out, sizes.get(i).isEnabled());
            // Keeps the first enabled size, which is used below to make a purchase possible.
            inStock = inStock == null && sizes.get(i).isEnabled() ? sizes.get(i) : inStock;
        }

        View buyNow = info.findViewById(R.id.button_buy_now);
        // Buy now must stay disabled until a size in stock is selected.
        assertFalse(buyNow.isEnabled());
        inStock.performClick();
        assertTrue(inStock.isSelected());
        assertTrue(buyNow.isEnabled());
        buyNow.performClick();
        // The view wrapper going to GONE is taken as the stock check having finished and the
        // PayPal and card choices being on screen.
        TestUtil.waitFor("PayPal or card", () -> info.findViewById(R.id.view_wrapper).getVisibility() == View.GONE);

        info.findViewById(R.id.button_buy_paypal).performClick();
        // The PayPal choice must start an activity with IS_PAYPAL set to true.
        // getNextStartedActivity also removes that start, so the card choice below is the next one
        // seen.
        assertTrue(shadowOf(info).getNextStartedActivity().getBooleanExtra(Constants.IS_PAYPAL, false));
        info.findViewById(R.id.button_buy_cc).performClick();
        ShadowActivity.IntentForResult payment = shadowOf(info).getNextStartedActivityForResult();
        assertEquals(PaymentActivity.class.getName(), payment.intent.getComponent().getClassName());
        // The default of true makes this fail if the extra is missing, not only when it is set to
        // true.
        assertFalse(payment.intent.getBooleanExtra(Constants.IS_PAYPAL, true));
        ArrayList<Product> paid = payment.intent.getParcelableArrayListExtra(Constants.PRODUCT_LIST);
        assertEquals(product.getId(), paid.get(0).getId());
        assertEquals(inStock.getText().toString(), paid.get(0).getUserSelectedSize().getSize().toString());
        // Uses compareTo rather than equals because BigDecimal.equals also compares scale, so 45.0
        // and 45.00 would count as different.
        assertEquals(0, product.getPrice().getValue().compareTo((BigDecimal) payment.intent.getSerializableExtra(Constants.TOTAL_AMT)));

        // The payment screen answers that the order was made.
        shadowOf(info).receiveResult(payment.intent, Activity.RESULT_OK, new Intent());
        // After a successful payment, the details screen must return INTENT_IS_BUY_NOW to home.
        assertTrue(shadowOf(info).getResultIntent().getBooleanExtra(Constants.INTENT_IS_BUY_NOW, false));
        backHome();
        assertNotEquals(product.getId(), top().getId());
        // A card bought through buy now leaves the deck without queuing any action for the server.
        assertEquals("", actionsOn(home, product.getId()));
    }

    @Test
    public void wishlistBagAndShareFromTheDetailsMoveTheDeckOnAndTheBagCountFollows() throws Exception {
        startHomeWithCards();
        Product wished = top();
        openTopCard();
        info.findViewById(R.id.button_add_to_wishlist).performClick();
        backHome();
        assertNotEquals(wished.getId(), top().getId());
        TestUtil.waitFor("the wishlist status", () -> stored(home, wished.getId()).getStatus() == Product.STATUS_WISHLIST);
        // Adding to the wishlist from the details screen is queued as a right swipe.
        assertEquals("SWIPE_RIGHT", actionsOn(home, wished.getId()));

        Product bagged = top();
        openTopCard();
        info.findViewById(R.id.info_share_btn).performClick();
        // The share intent is wrapped in a chooser, and the inner SEND intent sits in the
        // chooser's EXTRA_INTENT.
        TestUtil.waitFor("the share chooser", () -> shadowOf(info).peekNextStartedActivity() != null);
        Intent share = shadowOf(info).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("http"));
        info.findViewById(R.id.button_add_to_bag).performClick();
        backHome();
        assertNotEquals(bagged.getId(), top().getId());
        TestUtil.waitFor("the bag status", () -> stored(home, bagged.getId()).getStatus() == Product.STATUS_IN_BAG);
        // Adding to the bag queues two actions, a right swipe and then an add-to-bag.
        assertEquals("SWIPE_RIGHT ADD_TO_BAG", actionsOn(home, bagged.getId()));
        // Taps the bag button on the action bar. After that, the icon must be redrawn with a count
        // of one.
        actionBarButton(R.id.home_right_button).performClick();
        TestUtil.settle(800);
        TestUtil.waitFor("the bag count", () -> showsBagCount(R.id.home_right_button, 1, R.drawable.btn_bag));
    }

    @Test
    public void backOnTheStockCheckLetsBuyNowBeTappedAgain() throws Exception {
        startHomeWithCards();
        openTopCard();
        for (TextView size : sizeButtons()) {
            if (size.isEnabled()) {
                size.performClick();
                break;
            }
        }
        View buyNow = info.findViewById(R.id.button_buy_now);
        buyNow.performClick();
        // Backing out of the latest dialog must leave buy now clickable again.
        ShadowDialog.getLatestDialog().onBackPressed();
        TestUtil.settle(200);
        assertTrue(buyNow.isClickable());
    }

    @Test
    public void buyNowStaysOffForACardWhoseOnlySizeIsSoldOut() throws Exception {
        startHomeWithCards();
        for (int i = 0; i < deck().getAdapter().getCount(); i++) {
            Product card = (Product) deck().getAdapter().getItem(i);
            ArrayList<ProductSizeStock> stock = card.getProductSizeStocks();
            // Finds a card in the loaded deck whose single size is out of stock. Its details are
            // then requested through home directly, without a tap on the deck.
            if (stock.size() == 1 && stock.get(0).getStockLevel() == StockLevel.out) {
                home.onRequestProductInfo(card, null);
                break;
            }
        }
        openDetails();
        assertFalse(info.findViewById(R.id.button_buy_now).isEnabled());
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void outsideTheUkBuyNowIsMarkedAndStaysOff() throws Exception {
        startHomeWithCards();
        openTopCard();
        TextView buyNow = info.findViewById(R.id.button_buy_now);
        // Outside the UK the button label ends with a UK-only mark. Choosing a size still leaves
        // buy now disabled.
        assertTrue(buyNow.getText().toString().endsWith("(UK ONLY)"));
        sizeButtons().get(0).performClick();
        assertFalse(buyNow.isEnabled());
    }
}
