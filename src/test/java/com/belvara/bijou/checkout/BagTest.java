/*
 * Tests the bag page of home, filled through the Shop helpers with liked products that were added
 * from the wishlist. The first test checks each row's price, size prompt and stock banner, then
 * removal with undo. It also checks that checkout is refused until sizes are picked, and that the
 * card option then opens payment with the bag's products and total. The second test checks that
 * checkout catches a size that has run out since it was chosen, and that the bag shows its empty
 * view once the last item is removed.
 */
package com.belvara.bijou.checkout;

import android.app.DialogFragment;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.belvara.bijou.AppTestBase;
import com.belvara.bijou.R;
import com.belvara.bijou.TestUtil;
import com.belvara.bijou.activities.HomeActivity;
import com.belvara.bijou.activities.PaymentActivity;
import com.belvara.bijou.data.db.ProductSizeStockDataSource;
import com.belvara.bijou.data.model.Product;
import com.belvara.bijou.data.model.ProductSizeStock;
import com.belvara.bijou.data.model.StockLevel;
import com.belvara.bijou.utils.Constants;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The bag: items with size, price and stock banner; remove with undo; sizes from details; checkout to payment. */
public class BagTest extends AppTestBase {

    @Test
    public void bagRemovesWithUndoTakesSizesFromDetailsAndChecksOutToPayment() throws Exception {
        // homeWithBag(2) likes two cards, ticks both in the wishlist, adds them and switches to
        // the bag, waiting until two rows are laid out.
        HomeActivity home = Shop.homeWithBag(2);
        ListView list = home.findViewById(R.id.bag_list);
        // This is a snapshot of the bag from the database, taken before any change; the payment
        // intent is checked against it later.
        ArrayList<Product> bag = Shop.bag(home);
        for (int i = 0; i < 2; i++) {
            Product product = (Product) list.getAdapter().getItem(i);
            View row = list.getChildAt(i);
            assertEquals(product.getPrice().toString(), Shop.text(row.findViewById(R.id.bag_price)));
            assertEquals("Select size", Shop.text(row.findViewById(R.id.bag_size)));
            // Comparing two booleans requires the banner to be visible exactly when the overall
            // stock status is not STOCK_OK, which covers both directions.
            assertEquals(product.getOverallStockStatus() != Product.STOCK_OK, row.findViewById(R.id.stock_banner).getVisibility() == View.VISIBLE);
        }

        Product first = (Product) list.getAdapter().getItem(0);
        // The row leaves the adapter at once, but the REMOVED_FROM_BAG action reaches the database
        // later, hence the wait.
        list.getChildAt(0).findViewById(R.id.bag_bin).performClick();
        assertEquals(1, list.getAdapter().getCount());
        TestUtil.waitFor("the remove action", () -> Shop.queued(home, first, "REMOVED_FROM_BAG"));
        Shop.text(home.findViewById(R.id.bag_undo_popup), "Undo").performClick();
        assertEquals(2, list.getAdapter().getCount());
        // Undo must both delete the queued action and leave two products in the stored bag.
        TestUtil.waitFor("the removal undone", () -> !Shop.queued(home, first, "REMOVED_FROM_BAG") && Shop.bag(home).size() == 2);

        home.findViewById(R.id.bag_checkout_button).performClick();
        // With no size chosen, checkout only shows this toast.
        assertEquals(home.getString(R.string.bag_error_select_size), ShadowToast.getTextOfLatestToast());
        // Passing null picks each product's first size that is not out of stock.
        Shop.chooseSizeInBag(home, 0, null);
        Shop.chooseSizeInBag(home, 1, null);

        // The stock is checked, then the card option opens payment with the bag's products and total.
        Intent payment = shadowOf(checkout(home, R.id.button_buy_cc)).getNextStartedActivity();
        assertEquals(PaymentActivity.class.getName(), payment.getComponent().getClassName());
        assertTrue(payment.<Product>getParcelableArrayListExtra(Constants.PRODUCT_LIST).containsAll(bag));
        assertFalse(payment.getBooleanExtra(Constants.IS_PAYPAL, true));
        // compareTo is used because BigDecimal.equals also compares scale, so 10.0 and 10.00 would
        // count as unequal.
        BigDecimal total = bag.get(0).getPrice().getValue().add(bag.get(1).getPrice().getValue());
        assertEquals(0, total.compareTo((BigDecimal) payment.getSerializableExtra(Constants.TOTAL_AMT)));
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) payment.getSerializableExtra(Constants.SHIPPING_AMT)));
    }

    @Test
    public void checkoutShowsWhatRanOutSinceTheSizeWasChosenAndTheEmptyBag() throws Exception {
        HomeActivity home = Shop.homeWithBag(2);
        ListView list = home.findViewById(R.id.bag_list);
        // The second product gets a size now, so its row shows a size line that the checks below
        // expect to be blanked.
        Product other = (Product) list.getAdapter().getItem(1);
        Shop.chooseSizeInBag(home, 1, null);
        Product product = (Product) list.getAdapter().getItem(0);
        // The size had been in stock when chosen; the server now has it out.
        String size = null;
        // The loop keeps the last size stored as out, so the test depends on the first product
        // having at least one such size.
        for (ProductSizeStock stock : product.getProductSizeStocks()) {
            size = stock.getStockLevel() == StockLevel.out ? stock.getSize().toString() : size;
        }
        ProductSizeStockDataSource stocks = new ProductSizeStockDataSource(home);
        stocks.open();
        // Marking that size ok in the local database lets the details screen offer it; the
        // checkout stock check then reports it gone.
        stocks.updateStockLevels(product.getId(), size, StockLevel.ok);
        stocks.close();
        Shop.chooseSizeInBag(home, 0, size);

        home.findViewById(R.id.bag_checkout_button).performClick();
        String message = size + " is no longer available, please select another size";
        // The row is found by product rather than by position, because rows can move.
        TestUtil.waitFor("the stock message", () -> message.equals(Shop.sizeLine(list, product)));
        assertEquals(home.getString(R.string.bag_error_stock_changed), ShadowToast.getTextOfLatestToast());
        // A failed stock check must not open the payment choice dialog.
        assertNull(home.getFragmentManager().findFragmentByTag("PaymentOptionDialogFragment"));
        // While a message shows, the other rows show no size line, also in the row they take over.
        assertEquals("", Shop.sizeLine(list, other));
        // This taps the bin on the stale product's row, whichever position it holds, so the other
        // product moves up into the row that showed the message.
        list.getChildAt(list.getAdapter().getItem(0).equals(product) ? 0 : 1).findViewById(R.id.bag_bin).performClick();
        // Settling runs delayed list updates before the row is checked again.
        TestUtil.settle(300);
        assertEquals("", Shop.sizeLine(list, other));

        list.getChildAt(0).findViewById(R.id.bag_bin).performClick();
        assertEquals(View.VISIBLE, home.findViewById(R.id.bag_empty_view).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
    }

    /** Checkout, the stock check, then the payment option, which opens the payment screen. */
    public static HomeActivity checkout(HomeActivity home, int option) throws Exception {
        home.findViewById(R.id.bag_checkout_button).performClick();
        // The stock check runs in the background, so the dialog fragment is polled for; the option
        // is a view id inside its dialog.
        TestUtil.waitFor("the payment choice", () -> home.getFragmentManager().findFragmentByTag("PaymentOptionDialogFragment") != null);
        ((DialogFragment) home.getFragmentManager().findFragmentByTag("PaymentOptionDialogFragment")).getDialog().findViewById(option).performClick();
        return home;
    }
}
