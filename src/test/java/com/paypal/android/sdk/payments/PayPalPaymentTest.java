/*
 * Drives a PayPal checkout from a one-item bag twice. With the default approver the payment screen
 * ends cancelled and starts nothing. With an approver that records the amount and returns a
 * payment id, an order result with an ORD- id follows. The test lives in the stub's package so it
 * can swap PayPalApproval's package-private approver, and the @After method restores the unpaid
 * one.
 */
package com.paypal.android.sdk.payments;

import android.app.Activity;
import android.content.Intent;

import com.belvara.bijou.AppTestBase;
import com.belvara.bijou.R;
import com.belvara.bijou.TestUtil;
import com.belvara.bijou.activities.HomeActivity;
import com.belvara.bijou.activities.OrderResultActivity;
import com.belvara.bijou.activities.PaymentActivity;
import com.belvara.bijou.checkout.BagTest;
import com.belvara.bijou.checkout.Shop;
import com.belvara.bijou.data.model.Invoice;
import com.belvara.bijou.data.model.Product;
import com.belvara.bijou.utils.Constants;

import org.junit.After;
import org.junit.Test;

import java.math.BigDecimal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** PayPal from the bag: unpaid (the stand-in's answer) makes no order; approved, the PayPal order succeeds. */
public class PayPalPaymentTest extends AppTestBase {

    /**
     * This is captured when the instance is built, before the test replaces the approver; JUnit
     * builds a new instance for each test.
     */
    private final PayPalApproval.Approver unpaid = PayPalApproval.approver;

    @After
    public void restoreUnpaid() {
        PayPalApproval.approver = unpaid;
    }

    @Test
    public void unpaidReturnsToTheBagWithNoOrderAndApprovedOrdersThroughPayPal() throws Exception {
        HomeActivity home = Shop.homeWithBag(1);
        Shop.chooseSizeInBag(home, 0, null);
        Product product = Shop.bag(home).get(0);

        PaymentActivity payment = Shop.next(BagTest.checkout(home, R.id.button_buy_paypal), PaymentActivity.class);
        assertNull(shadowOf(payment).peekNextStartedActivity());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(payment).getResultCode());
        Shop.answer(payment, home);

        // A one-slot array lets the lambda record the amount, since a lambda can only capture
        // effectively final locals.
        BigDecimal[] asked = new BigDecimal[1];
        PayPalApproval.approver = (amount, currency) -> {
            asked[0] = amount;
            return "PAY-1";
        };
        payment = Shop.next(BagTest.checkout(home, R.id.button_buy_paypal), PaymentActivity.class);
        OrderResultActivity result = Shop.orderResult(payment);
        // compareTo is used instead of equals, so the same amount at a different scale, such as
        // 10.0 against 10.00, still matches.
        assertEquals(0, product.getPrice().getValue().compareTo(asked[0]));
        assertTrue(result.getIntent().<Invoice>getParcelableExtra(Constants.INTENT_INVOICE).getOrderId().startsWith("ORD-"));
        assertEquals(product.getTitle(), Shop.text(result.findViewById(R.id.product_title)));

        // Done after a bag checkout starts home afresh, the bag emptied.
        result.findViewById(R.id.button_done).performClick();
        Intent fresh = shadowOf(result).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), fresh.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, fresh.getFlags());
        TestUtil.waitFor("the bag emptied", () -> Shop.bag(home).isEmpty());
    }
}
