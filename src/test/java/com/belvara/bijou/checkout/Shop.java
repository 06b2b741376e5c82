package com.belvara.bijou.checkout;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.belvara.bijou.R;
import com.belvara.bijou.TestUtil;
import com.belvara.bijou.activities.HomeActivity;
import com.belvara.bijou.activities.OrderResultActivity;
import com.belvara.bijou.activities.PaymentActivity;
import com.belvara.bijou.activities.ProductInfoActivity;
import com.belvara.bijou.data.db.ActionDataSource;
import com.belvara.bijou.data.db.ProductDataSource;
import com.belvara.bijou.data.model.Product;
import com.belvara.bijou.data.model.ProductSizeStock;
import com.belvara.bijou.data.model.StockLevel;
import com.lorentzos.flingswipe.SwipeFlingAdapterView;

import org.robolectric.Robolectric;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Drives the app as a user would, from home through the wishlist, bag, details and payment screens. */
public final class Shop {

    private Shop() {
    }

    /** Home with cards from the server, the first {@code likes} of them liked; with likes, on to the wishlist. */
    public static HomeActivity home(int likes) throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TestUtil.waitFor("cards", () -> deck(home) != null && deck(home).getCount() > likes);
        for (int i = 0; i < likes; i++) {
            home.findViewById(R.id.like_button).performClick();
            TestUtil.settle(400);
        }
        if (likes > 0) {
            press(home, R.id.home_right_button);
        }
        return home;
    }

    public static Adapter deck(HomeActivity home) {
        SwipeFlingAdapterView deck = home.findViewById(R.id.frame);
        return deck == null ? null : deck.getAdapter();
    }

    public static void press(HomeActivity home, int button) throws Exception {
        home.findViewById(button).performClick();
        TestUtil.settle(800);
    }

    /** The wishlist's "ALL" tab (the page holding every product), once laid out. */
    public static GridView wishlistGrid(HomeActivity home) throws Exception {
        ViewPager pager = home.findViewById(R.id.wishlist_pager);
        TestUtil.waitFor("the wishlist", () -> pager.getAdapter() != null && pager.getChildAt(0) != null
                && ((GridView) pager.getChildAt(0)).getChildCount() > 0);
        GridView all = (GridView) pager.getChildAt(0);
        for (int i = 1; i < pager.getChildCount(); i++) {
            GridView page = (GridView) pager.getChildAt(i);
            all = page.getAdapter().getCount() > all.getAdapter().getCount() ? page : all;
        }
        return all;
    }

    /** Home showing the bag, with {@code n} liked products added to it from the wishlist. */
    public static HomeActivity homeWithBag(int n) throws Exception {
        HomeActivity home = home(n);
        GridView grid = wishlistGrid(home);
        for (int i = 0; i < n; i++) {
            grid.getChildAt(i).findViewById(R.id.wishlist_item_radio).performClick();
        }
        home.findViewById(R.id.wishlist_add).performClick();
        press(home, R.id.home_right_button);
        ListView list = home.findViewById(R.id.bag_list);
        TestUtil.waitFor("the bag", () -> list.getAdapter() != null && list.getChildCount() == n);
        return home;
    }

    /** The enabled view under root showing exactly this text, or null. */
    public static TextView text(View root, String text) {
        if (root instanceof TextView && text.equals(text(root)) && root.isEnabled()) {
            return (TextView) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = text(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** The screen {@code from} opened last, its intent passed through a Parcel as between processes. */
    public static <T extends Activity> T next(Activity from, Class<T> screen) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        T activity = Robolectric.buildActivity(screen, Intent.CREATOR.createFromParcel(parcel)).setup().get();
        parcel.recycle();
        TestUtil.settle(300);
        return activity;
    }

    /** Hands a finished screen's answer to the screen that started it. */
    public static void answer(Activity finished, Activity caller) {
        assertTrue(finished.isFinishing());
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** Taps a wishlist product and picks its first size in stock in the details. */
    public static ProductInfoActivity wishlistDetails(HomeActivity home, int item) throws Exception {
        GridView grid = wishlistGrid(home);
        grid.getChildAt(item).findViewById(R.id.wishlist_wrapper).performClick();
        ProductInfoActivity details = next(home, ProductInfoActivity.class);
        chooseSize(details, (Product) grid.getAdapter().getItem(item), null);
        return details;
    }

    /** Picks the size (or the first one in stock) in the details and waits until it is kept. */
    public static String chooseSize(ProductInfoActivity details, Product product, String size) throws Exception {
        for (ProductSizeStock stock : product.getProductSizeStocks()) {
            size = size == null && stock.getStockLevel() != StockLevel.out ? stock.getSize().toString() : size;
        }
        String chosen = size;
        text(details.findViewById(R.id.size_pager), chosen).performClick();
        TestUtil.waitFor("the size kept", () -> {
            ProductSizeStock kept = product(details, product.getId()).getUserSelectedSize();
            return kept != null && chosen.equals(kept.getSize().toString());
        });
        return chosen;
    }

    /** Taps a bag row, picks a size in the details, closes them and sees the size in the bag. */
    public static void chooseSizeInBag(HomeActivity home, int row, String size) throws Exception {
        ListView list = home.findViewById(R.id.bag_list);
        Product product = (Product) list.getAdapter().getItem(row);
        list.performItemClick(list.getChildAt(row), row, row);
        ProductInfoActivity details = next(home, ProductInfoActivity.class);
        String chosen = chooseSize(details, product, size);
        details.findViewById(R.id.info_close_btn).performClick();
        answer(details, home);
        TestUtil.waitFor("the size in the bag", () -> ("Selected size " + chosen).equals(sizeLine(list, product)));
    }

    public static String sizeLine(ListView list, Product product) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (product.equals(list.getAdapter().getItem(i))) {
                return text(list.getChildAt(i).findViewById(R.id.bag_size));
            }
        }
        return null;
    }

    /** Buy now in the details (a UK user), the stock check, then PayPal or card: the payment screen. */
    public static PaymentActivity buyNow(ProductInfoActivity details, int option) throws Exception {
        shadowOf((TelephonyManager) details.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("gb");
        details.findViewById(R.id.button_buy_now).performClick();
        TestUtil.waitFor("the stock check", () -> details.findViewById(R.id.button_buy_now).getVisibility() == View.GONE);
        details.findViewById(option).performClick();
        return next(details, PaymentActivity.class);
    }

    /** Fills the payment screen's new-card form and pays. */
    public static void payWithNewCard(PaymentActivity payment, String number) {
        int[] fields = {R.id.card_name, R.id.card_email, R.id.card_number, R.id.card_exp_month, R.id.card_exp_year, R.id.card_cvc,
                R.id.billing_street, R.id.billing_city, R.id.billing_county, R.id.billing_postcode};
        String[] values = {"Ada Lovelace", "ada@example.com", number, "12", "2031", "123", "1 High Street", "London", "Greater London", "N1 1AA"};
        for (int i = 0; i < fields.length; i++) {
            ((TextView) payment.findViewById(fields[i])).setText(values[i]);
        }
        payment.findViewById(R.id.new_card_pay).performClick();
    }

    /** The order result screen, opened once the server has decided the order. */
    public static OrderResultActivity orderResult(PaymentActivity payment) throws Exception {
        TestUtil.waitFor("the order result", () -> shadowOf(payment).peekNextStartedActivity() != null);
        return next(payment, OrderResultActivity.class);
    }

    public static Product product(Context context, String id) {
        ProductDataSource pds = new ProductDataSource(context);
        pds.open();
        Product product = pds.getProduct(id);
        pds.close();
        return product;
    }

    public static ArrayList<Product> bag(Context context) {
        ProductDataSource pds = new ProductDataSource(context);
        pds.open();
        ArrayList<Product> bag = pds.getShoppingBag();
        pds.close();
        return bag;
    }

    /** Whether an action of this type (ActionType's name) waits in the DB for this product. */
    public static boolean queued(Context context, Product product, String type) {
        ActionDataSource actions = new ActionDataSource(context);
        actions.open();
        boolean queued = actions.getAction(product.getId(), type) != null;
        actions.close();
        return queued;
    }
}
