/*
 * Exercises the app's network tasks against the stub server and checks their effects in the SQLite
 * data sources. Result is an OnTaskCompleteListener that stores whichever callback fires and lets
 * a test wait until one of them has. fetchProducts uses Result to drive ProductManager's product
 * download and fails with the stored value if an error came back. The first test checks what the
 * download stores, including categories, brands, suppliers and preloaded images, and that a
 * changed gender filter adds products. The second test sets up a stale size choice and checks how
 * GetProductStockLevelsTask reports a stock change, an unchanged product and an HTTP error.
 */
package com.belvara.bijou.network;

import android.content.Context;
import android.os.Bundle;

import com.belvara.bijou.AppTestBase;
import com.belvara.bijou.OnTaskCompleteListener;
import com.belvara.bijou.TestUtil;
import com.belvara.bijou.asynctasks.GetProductStockLevelsTask;
import com.belvara.bijou.data.DataLayerTest;
import com.belvara.bijou.data.db.BrandDataSource;
import com.belvara.bijou.data.db.CategoryDataSource;
import com.belvara.bijou.data.db.ProductDataSource;
import com.belvara.bijou.data.db.ProductSizeStockDataSource;
import com.belvara.bijou.data.db.SupplierDataSource;
import com.belvara.bijou.data.model.BijouError;
import com.belvara.bijou.data.model.Category;
import com.belvara.bijou.data.model.Filter;
import com.belvara.bijou.data.model.Gender;
import com.belvara.bijou.data.model.Product;
import com.belvara.bijou.data.model.ProductManager;
import com.belvara.bijou.data.model.StockLevel;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The network tasks against the stub server (stubs/server, catalogue.json). */
public class ServerTasksTest extends AppTestBase {

    /** A women's dress of the catalogue: sizes XS, S, M, L, of which S is out of stock on the server. */
    private static final String DRESS = "98424bbd-e817-5c7f-8278-0ae13d8ab6b4";
    /** A women's handbag of the catalogue with one size, in stock. */
    private static final String HANDBAG = "1e8ce0a8-13cb-5378-a1c5-9f0aa7b855c4";

    private final Context context = RuntimeEnvironment.getApplication();

    /** Runs a task's listener to its end: its bundle, or the error as "error: ERROR message". */
    private static class Result implements OnTaskCompleteListener {
        /**
         * Stays null until a callback runs, and await returns as soon as either callback has
         * stored something.
         */
        Object value;

        @Override
        public void onComplete(Bundle b) {
            // A null bundle is replaced by an empty one so that await still sees completion, and
            // the caller's type check still passes.
            value = b == null ? new Bundle() : b;
        }

        @Override
        public void onError(BijouError error, String message) {
            // Errors are stored as a string, so callers tell them apart from success by type. Null
            // parts print as "null", which the 404 case below relies on.
            value = "error: " + error + " " + message;
        }

        Object await() throws Exception {
            TestUtil.waitFor("the task's listener", () -> value != null);
            return value;
        }
    }

    private void fetchProducts() throws Exception {
        Result result = new Result();
        ProductManager.getInstance(context).getProductsFromServer(result);
        Object value = result.await();
        // The assertion message shows the stored error string when the download did not succeed.
        assertTrue(String.valueOf(value), value instanceof Bundle);
    }

    private Set<String> storedGenders() {
        ProductDataSource pds = new ProductDataSource(context);
        pds.open();
        Set<String> genders = new TreeSet<>();
        // A TreeSet makes the gender names sorted and duplicate-free, so the set compares directly
        // with the expected sets.
        for (Product p : pds.getListOfFilteredProducts(null, null)) {
            genders.add(p.getGender().name());
        }
        pds.close();
        return genders;
    }

    @Test
    public void productsTaskFillsDbAndChangedFilterBringsOthers() throws Exception {
        fetchProducts();
        // After the first fetch, the DB holds only unisex and women's products.
        assertEquals(new TreeSet<>(Arrays.asList("unisex", "women")), storedGenders());
        CategoryDataSource cds = new CategoryDataSource(context);
        cds.open();
        Set<String> top = new TreeSet<>();
        for (Category c : cds.getListOfTopLevelCatagories()) {
            top.add(c.getId());
        }
        assertEquals(new TreeSet<>(Arrays.asList("accessories", "bags", "clothes", "shoes")), top);
        assertEquals(4, cds.getListOfSubCatagories("clothes").size());
        cds.close();
        BrandDataSource bds = new BrandDataSource(context);
        bds.open();
        assertEquals(6, bds.getListOfBrands().size());
        bds.close();
        SupplierDataSource sds = new SupplierDataSource(context);
        sds.open();
        assertEquals(4, sds.getListOfSuppliers().size());
        sds.close();
        ProductManager manager = ProductManager.getInstance(context);
        assertEquals("Maison Vey", manager.getBrand("b1").getName());
        assertEquals("Harlow Trading", manager.getSupplier("s1").getName());
        // The products' main images are fetched ahead into the image cache.
        File cache = new File(context.getCacheDir(), "image_manager_disk_cache");
        // Counts files in the cache directory whose names end in ".0". The wait ends once there
        // are at least 25 of them.
        TestUtil.waitFor("the images preloaded", () -> {
            String[] images = cache.list((dir, name) -> name.endsWith(".0"));
            return images != null && images.length >= 25;
        });

        // Changes the filter's gender to men and fetches again. The expected set still contains
        // women, so the new products are added to those already stored rather than replacing them.
        Filter filter = manager.getFilter();
        filter.setGender(Gender.men);
        manager.setFilter(filter);
        fetchProducts();
        assertEquals(new TreeSet<>(Arrays.asList("men", "unisex", "women")), storedGenders());
    }

    /** The user had chosen S of the dress while it was still in stock. */
    private void chooseSizeSWhileInStock() {
        ProductSizeStockDataSource pssds = new ProductSizeStockDataSource(context);
        pssds.open();
        // Marks the dress's S as in stock locally, as it was when chosen, so the server's answer
        // below counts as a change.
        assertTrue(pssds.updateStockLevels(DRESS, "S", StockLevel.ok));
        pssds.close();
        ProductDataSource pds = new ProductDataSource(context);
        pds.open();
        // Index 1 is S in the dress's size order XS, S, M, L.
        assertEquals("S", pds.updateUserSelectedSizeIndex(DRESS, 1).getUserSelectedSize().getSize().toString());
        pds.close();
    }

    @Test
    public void stockTaskUpdatesSizesAndReportsAnHttpError() throws Exception {
        fetchProducts();
        chooseSizeSWhileInStock();
        Result result = new Result();
        // The task sets the server's stock levels against the stored sizes and the user's chosen
        // size.
        new GetProductStockLevelsTask(context, result).execute(DRESS);
        Bundle bundle = (Bundle) result.await();
        Product dress = bundle.getParcelable("product");
        // S is now out, so the chosen size is cleared to -1, isSizeOutOfStock is set, and the
        // message names the size.
        assertEquals(StockLevel.out, dress.getProductSizeStocks().get(1).getStockLevel());
        assertEquals(-1, dress.getUserSelectedSizeIndex());
        assertTrue(bundle.getBoolean("isSizeOutOfStock"));
        assertEquals("Sorry, S is no longer in stock", bundle.getString("message"));

        // A bag with its one size in stock is still in stock.
        Result handbag = new Result();
        new GetProductStockLevelsTask(context, handbag).execute(HANDBAG);
        // With its only size still in stock, the bag gets no message.
        assertNull(((Bundle) handbag.await()).getString("message"));

        // A product kept locally that the server no longer knows: its stock request gets a 404.
        DataLayerTest.store(context, DataLayerTest.product("withdrawn-1", "women", "bags.totes", "45.00", "red", "b1", "NA"));
        Result error = new Result();
        new GetProductStockLevelsTask(context, error).execute("withdrawn-1");
        // The 404 reaches onError with both the error and the message null.
        assertEquals("error: null null", error.await());
    }
}
