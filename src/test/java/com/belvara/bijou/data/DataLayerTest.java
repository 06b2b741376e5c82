/*
 * Robolectric tests of the data layer with no server. Products are built from JSON shaped like the
 * server's, stored with their size stocks in one transaction, and read back through
 * ProductDataSource with the Filter held by the ProductManager singleton. deck is the read path:
 * it returns the sorted ids that pass the stored filter, leaving out the products passed in. Other
 * tests check value equality of Product and Size, that a product without stock fails to parse, the
 * boolean results of inserts, and that marking actions sent leaves an action added during an
 * upload unsent. Filters persist through ProductManager, so later decks in a test see earlier
 * setFilter calls.
 */
package com.belvara.bijou.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.belvara.bijou.AppTestBase;
import com.belvara.bijou.data.db.ActionDataSource;
import com.belvara.bijou.data.db.CuratedListDataSource;
import com.belvara.bijou.data.db.OrderHistoryDataSource;
import com.belvara.bijou.data.db.ProductDataSource;
import com.belvara.bijou.data.db.ProductSizeStockDataSource;
import com.belvara.bijou.data.db.SQLiteHelper;
import com.belvara.bijou.data.model.Action;
import com.belvara.bijou.data.model.ActionType;
import com.belvara.bijou.data.model.Category;
import com.belvara.bijou.data.model.CuratedList;
import com.belvara.bijou.data.model.Filter;
import com.belvara.bijou.data.model.Gender;
import com.belvara.bijou.data.model.OrderHistory;
import com.belvara.bijou.data.model.Product;
import com.belvara.bijou.data.model.ProductManager;
import com.belvara.bijou.data.model.ProductSizeStock;
import com.belvara.bijou.data.model.Size;
import com.belvara.bijou.data.model.SizeGroup;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The data layer as the app joins it, without a server: products read back through the stored filter. */
public class DataLayerTest extends AppTestBase {

    /**
     * The Robolectric application gives every data source in these tests the same database.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** A product as the server sends it (POST products), parsed by Product's JSON constructor. */
    public static Product product(String id, String gender, String category, String price, String colour, String brand,
                                  String... sizeFamilies) throws Exception {
        // Going through JSON runs Product's JSON constructor, so tests see the same conversion
        // that server data gets.
        return new Product(productJSON(id, gender, category, price, colour, brand, sizeFamilies));
    }

    private static JSONObject productJSON(String id, String gender, String category, String price, String colour, String brand,
                                          String... sizeFamilies) throws Exception {
        // Every product gets the same two stock rows, M in stock and S out; the first stock read
        // back is S, though M is listed first.
        JSONArray stock = new JSONArray().put(new JSONObject().put("size", "M").put("stock", "ok"))
                .put(new JSONObject().put("size", "S").put("stock", "out"));
        return new JSONObject().put("productUuid", id).put("supplierProductId", "sku-" + id)
                .put("productUrl", "https://www.shop.example/p/" + id).put("title", "Title " + id).put("category", category)
                .put("shortDescription", "short").put("longDescription", "long").put("supplier", "s1").put("brand", brand)
                .put("colour", colour).put("mainImage", "https://api.shop.example/images/" + id + ".png")
                .put("allImages", new JSONArray().put("https://api.shop.example/images/" + id + ".png").put(""))
                .put("sizeFamilies", new JSONArray(Arrays.asList(sizeFamilies))).put("stock", stock)
                .put("gender", gender).put("price", price);
    }

    /** Stores products with their size stocks in one transaction, as GetProductsFromServerTask does. */
    public static void store(Context context, Product... products) {
        SQLiteHelper helper = new SQLiteHelper(context);
        // Both data sources share this one database, so all their inserts fall inside the same
        // transaction.
        SQLiteDatabase db = helper.getWritableDatabase();
        ProductDataSource pds = new ProductDataSource(db);
        ProductSizeStockDataSource pssds = new ProductSizeStockDataSource(db);
        db.beginTransaction();
        try {
            for (Product product : products) {
                // Size stocks are inserted only when the product insert returns true, so a refused
                // product adds no stock rows.
                if (pds.insertProduct(product)) {
                    for (ProductSizeStock pss : product.getProductSizeStocks()) {
                        pssds.insert(pss);
                    }
                }
            }
            // Without this mark, endTransaction rolls back every insert in the batch.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            helper.close();
        }
    }

    /**
     * Reads the products that pass the stored filter, leaves out those given, and returns their
     * ids sorted so assertions do not depend on database order.
     */
    private List<String> deck(Product... ignored) {
        ProductDataSource pds = new ProductDataSource(context);
        pds.open();
        List<String> ids = new ArrayList<>();
        for (Product p : pds.getListOfFilteredProducts(ProductManager.getInstance(context).getFilter(),
                new ArrayList<>(Arrays.asList(ignored)))) {
            ids.add(p.getId());
        }
        pds.close();
        Collections.sort(ids);
        return ids;
    }

    @Test
    public void serverProductsReadBackThroughStoredFilter() throws Exception {
        // Each product but w1 and u1 misses the filter below on exactly one criterion.
        Product w1 = product("w1", "women", "clothes.dresses", "50.00", "red", "b1", "S", "M");
        Product u1 = product("u1", "unisex", "clothes.tops", "100.00", "black", "b2", "NA");
        // The misses are m1 on gender, w2 on category, w3 price above 100, w4 price below 50, w5
        // colour, w6 size and w7 brand.
        store(context, w1, u1,
                product("m1", "men", "clothes.dresses", "60.00", "red", "b1", "S"),
                product("w2", "women", "shoes.heels", "70.00", "red", "b1", "S"),
                product("w3", "women", "clothes.dresses", "100.01", "red", "b1", "S"),
                product("w4", "women", "clothes.dresses", "49.99", "red", "b1", "S"),
                product("w5", "women", "clothes.dresses", "60.00", "blue", "b1", "S"),
                product("w6", "women", "clothes.dresses", "60.00", "red", "b1", "L"),
                product("w7", "women", "clothes.dresses", "60.00", "red", "b3", "S"));
        ProductDataSource pds = new ProductDataSource(context);
        pds.open();
        Product back = pds.getProduct("w1");
        pds.close();
        // Only the non-empty image URL comes back.
        assertEquals(Arrays.asList("https://api.shop.example/images/w1.png"), back.getImageURLs());
        // The size families "S" and "M" read back as the size groups S and M, in that order.
        assertEquals(Arrays.asList(SizeGroup.S, SizeGroup.M), back.getSizeGroups());
        // The price string "50.00" reads back formatted with a pound sign.
        assertEquals("£50.00", back.getPrice().toString());
        assertEquals("S", back.getProductSizeStocks().get(0).getSize().toString());

        ProductManager manager = ProductManager.getInstance(context);
        // The stored filter is read, changed and written back with setFilter, which is what deck
        // then reads.
        Filter filter = manager.getFilter();
        filter.setGender(Gender.women);
        filter.setCategories(new HashSet<>(Arrays.asList(
                new Category("clothes", "clothes", "clothes.dresses", "Dresses", Gender.women),
                new Category("clothes", "clothes", "clothes.tops", "Tops", Gender.unisex))));
        // Both ends are inclusive: w1 at 50.00 and u1 at 100.00 pass, while 49.99 and 100.01 do
        // not.
        filter.setPriceRange(new int[]{50, 100});
        filter.setColors(new HashSet<>(Arrays.asList("red", "black")));
        // u1 still shows with size group S chosen, although its only size family is NA.
        filter.setSizeGrouping(new HashSet<>(Collections.singletonList(SizeGroup.S)));
        filter.setBrands(new HashSet<>(Arrays.asList("b1", "b2")));
        manager.setFilter(filter);
        // u1 is unisex and still shows for women, so the gender filter also admits unisex
        // products.
        assertEquals(Arrays.asList("u1", "w1"), deck());
        // Passing w1 in leaves it out, so only u1 remains.
        assertEquals(Collections.singletonList("u1"), deck(w1));

        // Categories are kept per gender: men have none chosen, so every category of men and unisex shows.
        Filter men = manager.getFilter();
        men.setGender(Gender.men);
        manager.setFilter(men);
        // With men chosen, m1 and the unisex u1 pass; every women's product drops out.
        assertEquals(Arrays.asList("m1", "u1"), deck());
        Filter stored = manager.getFilter();
        stored.setGender(Gender.women);
        // getCategoryIdsForDb gives quoted, comma-separated ids; quotes are stripped and the ids
        // sorted so order does not matter, showing women's two categories survived the switch to
        // men.
        assertEquals(new TreeSet<>(Arrays.asList("clothes.dresses", "clothes.tops")),
                new TreeSet<>(Arrays.asList(stored.getCategoryIdsForDb().replace("'", "").split(","))));
    }

    @Test
    public void productsAndSizesCompareByValueAndAMissingStockIsAJsonError() throws Exception {
        // A product shared by two curated lists is kept once in the task's set.
        assertEquals(1, new HashSet<>(Arrays.asList(product("p1", "women", "bags.totes", "45.00", "red", "b1", "NA"),
                product("p1", "women", "bags.totes", "45.00", "red", "b1", "NA"))).size());
        // Size.equals returns false for null and for a String holding the same text.
        assertFalse(new Size("M").equals(null));
        assertFalse(new Size("M").equals("M"));
        JSONObject noStock = productJSON("p2", "women", "bags.totes", "45.00", "red", "b1", "NA");
        // Removing only stock makes the constructor throw JSONException; fail runs only if parsing
        // succeeds.
        noStock.remove("stock");
        try {
            new Product(noStock);
            fail("a product without stock parsed");
        } catch (JSONException expected) {
            // the tasks log the product's JSON and skip it
        }
    }

    @Test
    public void dataSourcesReportWhatTheyStored() {
        CuratedListDataSource clds = new CuratedListDataSource(context);
        clds.open();
        // This constructor takes the product id "p1" as a plain string rather than a list.
        CuratedList list = new CuratedList("l1", "Title", "author", "desc", "", "p1", false, Long.MAX_VALUE, 1L);
        assertTrue(clds.insertCuratedList(list));
        // updateCuratedList also returns true for the row just inserted.
        assertTrue(clds.updateCuratedList(list));
        clds.close();
        // An order without an id breaks the NOT NULL constraint, so it is not kept.
        OrderHistoryDataSource ohds = new OrderHistoryDataSource(context);
        ohds.open();
        // A null id makes the insert return false rather than throw.
        assertFalse(ohds.insertOrderHistory(new OrderHistory(0, null, new ArrayList<Product>(), 1L)));
        ohds.close();
    }

    @Test
    public void anActionRepeatedWhileAnUploadRunsStaysUnsent() {
        ActionDataSource ads = new ActionDataSource(context);
        ads.open();
        ads.insertAction(new Action("p1", ActionType.SWIPE_RIGHT, 1000L));
        // SendActionsToServerTask reads the unsent actions, uploads them, then marks them sent.
        ArrayList<Action> uploaded = ads.getListOfActions(ActionType.getListOfUserActions());
        ads.insertAction(new Action("p1", ActionType.SWIPE_RIGHT, 2000L));
        // Only the actions in the snapshot are marked sent, so the 2000 action stays unsent
        // although it has the same product and type: one sent, one left.
        assertTrue(ads.updateAllSentToServerState(uploaded));
        ArrayList<Action> unsent = ads.getListOfActions(ActionType.getListOfUserActions());
        ads.close();
        assertEquals(1, unsent.size());
        assertEquals(2000L, unsent.get(0).getTimestamp());
    }
}
