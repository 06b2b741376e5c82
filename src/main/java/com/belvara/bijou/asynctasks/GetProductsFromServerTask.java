/*
 * Runs a catalogue refresh on a background thread. It first uploads the user's unsent actions,
 * then refreshes suppliers, brands and categories, and finally requests a batch of products and
 * stores the new ones, with their size stocks, in one transaction. Each step compares the server's
 * hash with the one kept in preferences under its own key and skips parsing when they match. The
 * new hash is saved only once the import has succeeded. The shared error and errorMessage fields
 * keep the 400 or 500 outcome of the brand, supplier or product step, and onPostExecute reports
 * success only when the product step returned a list.
 */
package com.belvara.bijou.asynctasks;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.belvara.bijou.OnTaskCompleteListener;
import com.belvara.bijou.data.db.ActionDataSource;
import com.belvara.bijou.data.db.BrandDataSource;
import com.belvara.bijou.data.db.CategoryDataSource;
import com.belvara.bijou.data.db.ProductDataSource;
import com.belvara.bijou.data.db.ProductSizeStockDataSource;
import com.belvara.bijou.data.db.SQLiteHelper;
import com.belvara.bijou.data.db.SupplierDataSource;
import com.belvara.bijou.data.model.Action;
import com.belvara.bijou.data.model.ActionType;
import com.belvara.bijou.data.model.BijouError;
import com.belvara.bijou.data.model.Brand;
import com.belvara.bijou.data.model.Category;
import com.belvara.bijou.data.model.Filter;
import com.belvara.bijou.data.model.Gender;
import com.belvara.bijou.data.model.Product;
import com.belvara.bijou.data.model.ProductManager;
import com.belvara.bijou.data.model.ProductSizeStock;
import com.belvara.bijou.data.model.Supplier;
import com.belvara.bijou.data.model.User;
import com.belvara.bijou.network.NetworkClient;
import com.belvara.bijou.network.ProductApi;
import com.belvara.bijou.network.SimpleHttpResponse;
import com.belvara.bijou.utils.Logger;
import com.belvara.bijou.utils.Prefs;
import com.belvara.bijou.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This task makes a Products API request to the back-end to fetch the next batch of
 * products based on the given Filter, excluding the products already stored for the
 * ProductManager's current filter. Suppliers, brands and categories are refreshed as well.
 * The data is then inserted into the database.
 * <p/>
 * Before anything else, this task attempts to send all the actions to the server before
 * getting the products
 */
public class GetProductsFromServerTask extends AsyncTask<Integer, Void, ArrayList<Product>> {

    public static String RESULT_KEY = "listOfProducts";
    private OnTaskCompleteListener onTaskCompleteListener;
    private ProductManager manager;
    private Context context;
    private Filter filter;
    /**
     * Starts as UNKNOWN_ERROR and changes only when a brand, supplier or product response has
     * status 400 or 500; nothing resets it, so a code set by an early step can be reported when
     * the product step later fails for another reason.
     */
    private BijouError error = BijouError.UNKNOWN_ERROR;
    /**
     * Filled only by a failed product response; onPostExecute sends an empty string while it is
     * still null.
     */
    private String errorMessage = null;

    public GetProductsFromServerTask(Context context, Filter filter, OnTaskCompleteListener onTaskCompleteListener) {
        this.filter = filter;
        this.context = context;
        manager = ProductManager.getInstance(context);
        this.onTaskCompleteListener = onTaskCompleteListener;
    }

    @Override
    protected ArrayList<Product> doInBackground(Integer... params) {

        try {
            // Read once up front; getProductsFromServer uses it to pick the batch size.
            int networkType = NetworkClient.getNetworkType(context);
            String userId = User.getUserId(context);

            // The boolean results of this call and the three refreshes are discarded, so a failed
            // action upload or reference-data refresh does not stop the product request.
            sendActionsToServer(userId);

            getSuppliersFromServer();
            getBrandsFromServer();
            getCatagoriesFromServer();


            // This result alone decides success: a non-null list, even an empty one, leads to
            // onComplete, and null leads to onError.
            return getProductsFromServer(userId, networkType);


        } catch (Exception e) {
            // Any exception escaping the steps is printed and the method falls through to return
            // null, which onPostExecute reports as an error.
            e.printStackTrace();
        } finally {
            // Cleared in the finally block so an exception still resets the flag; onPostExecute
            // clears it again on the main thread.
            ProductManager.IS_GET_PRODUCTS_TASK_RUNNING = false;
        }
        return null;
    }


    @Override
    protected void onPostExecute(ArrayList<Product> result) {


        ProductManager.IS_GET_PRODUCTS_TASK_RUNNING = false;

        if (onTaskCompleteListener != null) {
            // Assign success or error

            if (result != null) {
                // The inserted list is not handed on; onComplete receives null whatever the result
                // size.
                onTaskCompleteListener.onComplete(null);
            } else {
                onTaskCompleteListener.onError(error, errorMessage == null ? "" : errorMessage);
            }
        }

    }


    /**
     * Returns true when BrandHash is unchanged or the import succeeds, and false on a null or
     * non-array response, an exception, or a non-success status.
     */
    private boolean getBrandsFromServer() {

        SimpleHttpResponse response;
        response = ProductApi.getListOfBrands();
        // A null response returns false without touching error.
        if (response == null) return false;

        String oldHash = Prefs.getStringFromPref(context, "BrandHash", "");
        if (response.isSuccess()) {
            // Matching hashes mean the brand list is unchanged, so the table and the manager are
            // left as they are.
            if (oldHash.equals(response.getHash())) {
                Logger.i("HASHES", "BrandHash is the same");

                return true;
            }


            JSONArray brandsArray = response.toJSONArray();
            // Nothing has been deleted yet at this point, so returning here keeps the stored
            // brands.
            if (brandsArray == null) return false;


            BrandDataSource bds = new BrandDataSource(context);

            try {
                bds.open();

                // The delete runs inside the transaction that covers the inserts, so a failed
                // import keeps the old brands.
                bds.beginTransaction();
                bds.deleteAllBrands();

                for (int i = 0; i < brandsArray.length(); i++) {


                    JSONObject brandJSON = brandsArray.getJSONObject(i);

                    Brand brand = new Brand(brandJSON);


                    // skip brands with no name
                    if (brand.getName().trim().length() <= 0) continue;


                    boolean inserted = bds.insertBrand(brand);
                    if (inserted) {
                        // The manager is updated before the transaction commits;
                        // updateBrandsFromDb runs in the finally block on every path, after close,
                        // whether the batch committed or not.
                        manager.addBrand(brand);
                    }
                }

                bds.setTransactionSuccessful();
                // Saved only after setTransactionSuccessful, so a failed import keeps the old hash
                // and the next run downloads and parses again.
                Prefs.saveStringToPref(context, "BrandHash", response.getHash());
                // The finally block still runs before this value is returned, ending the
                // transaction and closing the source.
                return true;
            } catch (Exception e) {
                e.printStackTrace();

            } finally {

                bds.endTransaction();
                bds.close();

                manager.updateBrandsFromDb();
            }

        } else {
            Logger.w("GetProductsTask", "getBrandsFromServer Error: " + response.toString());

            // Status codes other than 400 and 500 leave error unchanged; a 404, for example, keeps
            // its earlier value.
            if (response.getStatusCode() == 400) {
                error = BijouError.CLIENT_REQUEST_ISSUE;
            } else if (response.getStatusCode() == 500) {
                error = BijouError.SERVER_ISSUE;
            }
        }
        return false;
    }


    /**
     * Follows the brand flow keyed by SupplierHash, except that no rows are deleted before
     * inserting and open and beginTransaction run before the try block.
     */
    private boolean getSuppliersFromServer() {

        SimpleHttpResponse response = ProductApi.getListOfSuppliers();
        if (response == null) return false;

        String oldHash = Prefs.getStringFromPref(context, "SupplierHash", "");


        if (response.isSuccess()) {
            if (oldHash.equals(response.getHash())) {
                Logger.i("HASHES", "SupplierHash is the same");
                return true;
            }


            JSONArray suppliersArray = response.toJSONArray();
            if (suppliersArray == null) return false;


            SupplierDataSource sds = new SupplierDataSource(context);
            sds.open();
            sds.beginTransaction();

            try {

                for (int i = 0; i < suppliersArray.length(); i++) {


                    JSONObject supplierJSON = suppliersArray.getJSONObject(i);

                    Supplier supplier = new Supplier(supplierJSON);


                    // Without a prior delete, existing supplier rows stay; only suppliers whose
                    // insert reports success are added to the manager.
                    boolean inserted = sds.insertSupplier(supplier);
                    if (inserted) {
                        manager.addSupplier(supplier);
                    }
                }

                sds.setTransactionSuccessful();
                Prefs.saveStringToPref(context, "SupplierHash", response.getHash());
                return true;
            } catch (Exception e) {
                e.printStackTrace();

            } finally {
                sds.endTransaction();
                sds.close();

                manager.updateSuppliersFromDb();
            }
        } else {

            Logger.w("GetProductsTask", "getSuppliersFromServer Error: " + response.toString());

            if (response.getStatusCode() == 400) {
                error = BijouError.CLIENT_REQUEST_ISSUE;
            } else if (response.getStatusCode() == 500) {
                error = BijouError.SERVER_ISSUE;
            }
        }

        return false;
    }


    /**
     * Asks for a batch matching filter minus the already stored products and inserts the new ones
     * with their size stocks in one transaction. Returns an empty list when the request is skipped
     * or ProdHash is unchanged, and null on any failure.
     */
    private ArrayList<Product> getProductsFromServer(String userId, int networkType) {


        // 25 items by default, 40 on WiFi
        int numberOfItems = 25;
        // Example: when networkType is CONNECTED_TO_WIFI the request asks for 40 products; any
        // other value asks for 25.
        if (networkType == NetworkClient.CONNECTED_TO_WIFI) {
            numberOfItems = 40;
        }

        ProductDataSource pds1 = new ProductDataSource(context);
        pds1.open();

        // The exclusions come from ProductManager's current filter, while the request below uses
        // the filter given to the constructor; the two are read separately.
        ArrayList<Product> excludedProducts = pds1.getListOfFilteredProducts(ProductManager.getInstance(context).getFilter(), null);
        pds1.close();

        // skip the request when more than 50 matching products are already stored
        if (excludedProducts.size() > 50) return new ArrayList<>();


        // Example: with 51 stored products the method has already returned an empty list and the
        // listener gets success; with 50, all 50 ids are sent as exclusions.
        ArrayList<String> excludedIds = new ArrayList<String>();
        for (Product p : excludedProducts) {
            excludedIds.add(p.getId());
        }


        SimpleHttpResponse response;
        response = ProductApi.getListOfProducts(userId, numberOfItems, filter, excludedIds);
        // A null response returns null with error untouched, so the listener gets UNKNOWN_ERROR or
        // a code left by an earlier step.
        if (response == null) return null;


        String oldHash = Prefs.getStringFromPref(context, "ProdHash", "");
        if (response.isSuccess()) {

            // if the hash match no need to parse any more
            if (oldHash.equals(response.getHash())) {
                Logger.i("HASHES", "ProdHash is the same");
                // An empty list rather than null, so an unchanged batch still counts as success.
                return new ArrayList<Product>();
            }


            // A body that is not a JSON object, or that has no products array, fails with null and
            // leaves errorMessage unset.
            JSONObject responseObj = response.toJSONObject();
            if (responseObj != null) {
                Logger.i("GetProducts", responseObj.toString());
            } else {
                return null;
            }
            JSONArray productsArray = responseObj.optJSONArray("products");
            if (productsArray == null) return null;

            Logger.i("GetProductsFromServer", "number of products returned = " + productsArray.length());

            // The product and size-stock sources share this one connection so that all their
            // inserts fall in a single transaction.
            SQLiteHelper dbHelper = new SQLiteHelper(context);
            SQLiteDatabase database = dbHelper.getWritableDatabase();

            ProductDataSource pds = new ProductDataSource(database);
            ProductSizeStockDataSource pssds = new ProductSizeStockDataSource(database);

            database.beginTransaction();
            int productCount = 0;

            ArrayList<Product> insertedProducts = new ArrayList<>();

            try {
                for (int i = 0; i < productsArray.length(); i++) {
                    // Each entry has its own try: a malformed product is logged and skipped, and
                    // the rest of the batch continues and is still committed.
                    try {
                        JSONObject productJSON = productsArray.getJSONObject(i);
                        Product product = new Product(productJSON);
                        ArrayList<ProductSizeStock> productSizeStocks = product.getProductSizeStocks();

                        // Size stocks are inserted only when the product insert succeeds, so a
                        // declined product brings no stock rows with it.
                        boolean isInserted = pds.insertProduct(product);

                        if (isInserted) {
                            for (ProductSizeStock pss : productSizeStocks) {
                                pssds.insert(pss);
                            }


                            product.setProductSizeStocks(productSizeStocks);
                            insertedProducts.add(product);
                            // Images are preloaded only for newly inserted products, before the
                            // transaction commits.
                            Utils.preLoadImage(context, product.getMainImage());

                            // Always equal to insertedProducts.size(); it is used only for the log
                            // line below.
                            productCount++;
                        }
                    } catch (JSONException je) {
                        Logger.i("GetProducts", productsArray.opt(i).toString());
                        je.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Reached even when some entries failed, because their exceptions were caught
                // inside the loop.
                database.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();

                // The finally block runs before this return and ends the transaction without
                // setTransactionSuccessful, so the batch is rolled back and ProdHash is not saved.
                return null;
            } finally {
                database.endTransaction();
                dbHelper.close();

            }
            Logger.i("GetProductsFromServer", "number of products added to DB = " + productCount);

            //save the hash returned in the response
            Prefs.saveStringToPref(context, "ProdHash", response.getHash());

            return insertedProducts;
        } else {

            Logger.w("GetProductsTask", "getProductsFromServer Error: " + response.toString());

            if (response.getStatusCode() == 400) {
                error = BijouError.CLIENT_REQUEST_ISSUE;
            } else if (response.getStatusCode() == 500) {
                error = BijouError.SERVER_ISSUE;
            }
            // Only this failure fills errorMessage, with the response's string form, which
            // onPostExecute forwards to onError.
            errorMessage = response.toString();
        }
        return null;
    }


    /**
     * Replaces the category tree when CatHash changes by deleting every category and inserting
     * each top-level category with its descendants in one transaction. Returns false on any
     * exception, after rollback, or on a non-success status.
     */
    private boolean getCatagoriesFromServer() {

        SimpleHttpResponse response;
        response = ProductApi.getListOfCategories();
        if (response == null) return false;

        String oldHash = Prefs.getStringFromPref(context, "CatHash", "");
        if (response.isSuccess()) {
            if (oldHash.equals(response.getHash())) {
                Logger.i("HASHES", "CatHash is the same");

                return true;
            }

            try {
                // A null object or a missing key throws here, before the data source exists, so
                // the method returns false with nothing deleted.
                JSONArray categoryJSONArray = response.toJSONObject().getJSONArray("categories");
                CategoryDataSource cds = new CategoryDataSource(context);

                try {
                    cds.open();
                    cds.beginTransaction();
                    cds.deleteAllCatagories();


                    for (int i = 0; i < categoryJSONArray.length(); i++) {
                        JSONObject category = categoryJSONArray.getJSONObject(i);
                        // Each top-level category's own id becomes the superParentId of every
                        // category beneath it.
                        String superId = category.getString("id");

                        processCategory(superId, null, category, cds);
                    }


                    cds.setTransactionSuccessful();
                } finally {

                    cds.endTransaction();
                    cds.close();


                }
            } catch (Exception e) {

                // Failures are not logged here; the manager is not reloaded and CatHash keeps its
                // old value, so the next run retries.
                return false;
            }

            manager.updateTopLevelCatsFromDb();
            Prefs.saveStringToPref(context, "CatHash", response.getHash());
            return true;
        } else {

            // Unlike the other refreshes, a failed category response leaves error and errorMessage
            // untouched.
            Logger.w("GetProductsTask", "Error: " + response.getError());
            Logger.w("GetProductsTask", "Error: " + response.toString());
        }
        return false;
    }


    /**
     * Inserts one category and, recursively, its subtree depth first, with each child inserted
     * before its parent. Example: top-level A with child B calls processCategory(A, A, B), which
     * inserts B with super A and parent A, and then A is inserted with super A and no parent.
     */
    private Category processCategory(String superParentId, String parentId, JSONObject categoryJSON, CategoryDataSource cds) {
        Category category = null;
        try {
            String id = categoryJSON.getString("id");
            String name = categoryJSON.getString("name");
            // Gender.valueOf throws IllegalArgumentException for an unknown value; that is not
            // caught here, so it unwinds to getCatagoriesFromServer and rolls the whole tree back.
            Gender gender = Gender.valueOf(categoryJSON.getString("gender"));
            JSONArray childrenJSONArray = categoryJSON.getJSONArray("children");

            Logger.i("Categories", name + " - " + gender);


            ArrayList<Category> children = new ArrayList<Category>();

            for (int i = 0; i < childrenJSONArray.length(); i++) {
                // A child that fails to parse or insert comes back as null and is still added to
                // this list.
                children.add(processCategory(superParentId, id, childrenJSONArray.getJSONObject(i), cds));
            }

            category = new Category(superParentId, parentId, id, name, gender, children);

            boolean inserted = cds.insertCategory(category);
            if (!inserted) {
                category = null;
            }
        } catch (JSONException je) {
            // A JSONException leaves this category uninserted and returns null, while siblings and
            // ancestors are still processed.
            je.printStackTrace();
        }

        return category;
    }


    /**
     * Returns true when there are no actions or the upload succeeds, and false on a null or failed
     * response.
     */
    private boolean sendActionsToServer(String userId) {

        boolean success = true;
        ActionDataSource ads = new ActionDataSource(context);

        ads.open();
        ArrayList<Action> actions = ads.getListOfActions(ActionType.getListOfUserActions());
        // Closed before the network call and reopened only to record the sent state.
        ads.close();

        // With no actions no request is made at all.
        if (actions.size() == 0) {
            Logger.e("GetProductsFromServerTask", "No Actions");
            success = true;
        } else {
            SimpleHttpResponse response = ProductApi.sendActions(userId, actions);
            if (response == null) {
                success = false;
            } else {
                if (response.isSuccess()) {
                    if (actions.size() > 0) {
                        ads.open();
                        // Actions are flagged only after a successful response, so a null or
                        // failed response leaves them to be resent on a later run.
                        ads.updateAllSentToServerState(actions);
                        ads.close();
                    }

                } else {
                    Logger.w("GetProductsTask", "Error: " + response.getError());
                    Logger.w("GetProductsTask", "Error: " + response.toString());
                    success = false;
                }

            }
        }

        return success;
    }

}
