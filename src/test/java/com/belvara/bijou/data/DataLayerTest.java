package com.belvara.bijou.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.belvara.bijou.AppTestBase;
import com.belvara.bijou.data.db.ProductDataSource;
import com.belvara.bijou.data.db.ProductSizeStockDataSource;
import com.belvara.bijou.data.db.SQLiteHelper;
import com.belvara.bijou.data.model.Category;
import com.belvara.bijou.data.model.Filter;
import com.belvara.bijou.data.model.Gender;
import com.belvara.bijou.data.model.Product;
import com.belvara.bijou.data.model.ProductManager;
import com.belvara.bijou.data.model.ProductSizeStock;
import com.belvara.bijou.data.model.SizeGroup;

import org.json.JSONArray;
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

/** The data layer as the app joins it, without a server: products read back through the stored filter. */
public class DataLayerTest extends AppTestBase {

    private final Context context = RuntimeEnvironment.getApplication();

    /** A product as the server sends it (POST products), parsed by Product's JSON constructor. */
    public static Product product(String id, String gender, String category, String price, String colour, String brand,
                                  String... sizeFamilies) throws Exception {
        JSONArray stock = new JSONArray().put(new JSONObject().put("size", "M").put("stock", "ok"))
                .put(new JSONObject().put("size", "S").put("stock", "out"));
        return new Product(new JSONObject().put("productUuid", id).put("supplierProductId", "sku-" + id)
                .put("productUrl", "https://www.shop.example/p/" + id).put("title", "Title " + id).put("category", category)
                .put("shortDescription", "short").put("longDescription", "long").put("supplier", "s1").put("brand", brand)
                .put("colour", colour).put("mainImage", "https://api.shop.example/images/" + id + ".png")
                .put("allImages", new JSONArray().put("https://api.shop.example/images/" + id + ".png").put(""))
                .put("sizeFamilies", new JSONArray(Arrays.asList(sizeFamilies))).put("stock", stock)
                .put("gender", gender).put("price", price));
    }

    /** Stores products with their size stocks in one transaction, as GetProductsFromServerTask does. */
    public static void store(Context context, Product... products) {
        SQLiteHelper helper = new SQLiteHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        ProductDataSource pds = new ProductDataSource(db);
        ProductSizeStockDataSource pssds = new ProductSizeStockDataSource(db);
        db.beginTransaction();
        try {
            for (Product product : products) {
                if (pds.insertProduct(product)) {
                    for (ProductSizeStock pss : product.getProductSizeStocks()) {
                        pssds.insert(pss);
                    }
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            helper.close();
        }
    }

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
        assertEquals(Arrays.asList("https://api.shop.example/images/w1.png"), back.getImageURLs());
        assertEquals(Arrays.asList(SizeGroup.S, SizeGroup.M), back.getSizeGroups());
        assertEquals("£50.00", back.getPrice().toString());
        assertEquals("S", back.getProductSizeStocks().get(0).getSize().toString());

        ProductManager manager = ProductManager.getInstance(context);
        Filter filter = manager.getFilter();
        filter.setGender(Gender.women);
        filter.setCategories(new HashSet<>(Arrays.asList(
                new Category("clothes", "clothes", "clothes.dresses", "Dresses", Gender.women),
                new Category("clothes", "clothes", "clothes.tops", "Tops", Gender.unisex))));
        filter.setPriceRange(new int[]{50, 100});
        filter.setColors(new HashSet<>(Arrays.asList("red", "black")));
        filter.setSizeGrouping(new HashSet<>(Collections.singletonList(SizeGroup.S)));
        filter.setBrands(new HashSet<>(Arrays.asList("b1", "b2")));
        manager.setFilter(filter);
        assertEquals(Arrays.asList("u1", "w1"), deck());
        assertEquals(Collections.singletonList("u1"), deck(w1));

        // Categories are kept per gender: men have none chosen, so every category of men and unisex shows.
        Filter men = manager.getFilter();
        men.setGender(Gender.men);
        manager.setFilter(men);
        assertEquals(Arrays.asList("m1", "u1"), deck());
        Filter stored = manager.getFilter();
        stored.setGender(Gender.women);
        assertEquals(new TreeSet<>(Arrays.asList("clothes.dresses", "clothes.tops")),
                new TreeSet<>(Arrays.asList(stored.getCategoryIdsForDb().replace("'", "").split(","))));
    }
}
