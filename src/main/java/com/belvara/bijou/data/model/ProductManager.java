/*
 * Keeps one app-wide manager that caches suppliers, brands and top-level categories from the local
 * database and owns the single CardAdapter of products. Products reach the adapter through
 * getMoreProducts: a background read of products matching the stored Filter, a server fetch only
 * when that read comes back empty, then a second read, with updateAdapter either creating the
 * adapter or appending to it. Progress and errors go out as local broadcasts on one action, told
 * apart by a boolean or error extra. Other methods queue background database writes for actions,
 * statuses, sizes and curated lists, or load wishlist, bag and curated lists for a listener.
 */
package com.belvara.bijou.data.model;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;

import com.belvara.bijou.OnLoadBagListener;
import com.belvara.bijou.OnLoadCuratedListsListener;
import com.belvara.bijou.OnLoadWishlistListener;
import com.belvara.bijou.OnTaskCompleteListener;
import com.belvara.bijou.adapters.CardAdapter;
import com.belvara.bijou.asynctasks.GetCuratedProductsFromServerTask;
import com.belvara.bijou.asynctasks.GetProductsFromServerTask;
import com.belvara.bijou.asynctasks.GetShoppingBagTask;
import com.belvara.bijou.asynctasks.GetWishlistTask;
import com.belvara.bijou.data.db.ActionDataSource;
import com.belvara.bijou.data.db.BrandDataSource;
import com.belvara.bijou.data.db.CategoryDataSource;
import com.belvara.bijou.data.db.CuratedListDataSource;
import com.belvara.bijou.data.db.ProductDataSource;
import com.belvara.bijou.data.db.SupplierDataSource;
import com.belvara.bijou.network.NetworkClient;
import com.belvara.bijou.utils.Constants;
import com.belvara.bijou.utils.Logger;
import com.belvara.bijou.utils.Prefs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

//
//    Singleton class for managing products, the card adapter and related data.
//
public class ProductManager {

    /**
     * Set once in the constructor; getInstance passes the application context, so the singleton
     * does not hold on to an Activity.
     */
    private Context context = null;
    /**
     * Every broadcast is sent with ACTION_PRODUCT_MANAGER_MESSAGE, and the INTENT_* keys are
     * extras on it. A receiver checks which extra is present to tell errors, empty results,
     * adapter creation, adapter updates and curated-list refreshes apart.
     */
    public static final String INTENT_ERROR = "com.belvara.bijou.data.model.ProductQueueManager.INTENT_ERROR";
    public static final String INTENT_ERROR_MESSAGE = "com.belvara.bijou.data.model.ProductQueueManager.INTENT_ERROR_MESSAGE";
    public static final String ACTION_PRODUCT_MANAGER_ERROR = "com.belvara.bijou.data.model.ProductQueueManager.ACTION_PRODUCT_MANAGER_ERROR";
    public static final String ACTION_PRODUCT_MANAGER_MESSAGE = "com.belvara.bijou.data.model.ProductQueueManager.ACTION_PRODUCT_MANAGER_MESSAGE";
    public static final String INTENT_NO_PRODUCTS = "com.belvara.bijou.data.model.ProductQueueManager.INTENT_NO_PRODUCTS";
    public static final String INTENT_ADAPTER_UPDATED = "com.belvara.bijou.data.model.ProductQueueManager.INTENT_ADAPTER_UPDATED";
    public static final String INTENT_GET_ADAPTER = "com.belvara.bijou.data.model.ProductQueueManager.INTENT_GET_ADAPTER";
    public static final String INTENT_GET_CURATED_LIST = "com.belvara.bijou.data.model.ProductQueueManager.INTENT_GET_CURATED_LIST";
    public static final String ACTION_CURATED_LIST_MESSAGE = "com.belvara.bijou.data.model.ProductQueueManager.ACTION_CURATED_LIST_MESSAGE";
    /**
     * Stays null until the first non-empty batch of products arrives in updateAdapter. After that
     * the same instance is kept and only appended to or cleared.
     */
    private CardAdapter cardAdapter;
    /**
     * Volatile, so the unlocked null check in getInstance cannot see a half-built instance.
     */
    private static volatile ProductManager INSTANCE;
    /**
     * Keyed by supplier ID. Reloading from the database overwrites entries with the same ID and
     * leaves any others in place.
     */
    private HashMap<String,Supplier> suppliers = new HashMap<String, Supplier>();
    private HashMap<String,Brand> brands = new HashMap<String, Brand>();
    private Set<Category> topLevelCategories = new HashSet<>();
    /**
     * Static flag shared by every caller of getProductsFromServer. While it is true, further
     * server fetch requests are dropped.
     */
    public static boolean IS_GET_PRODUCTS_TASK_RUNNING = false;
    /**
     * Static flag that keeps two getMoreProducts chains from running at once. It is set at the
     * start of a chain and cleared in its callbacks.
     */
    public static boolean IS_LOCKED = false;


    /**
     * Read from preferences only when the instance is first created. The value -1 means no size
     * has been stored.
     */
    public static int CARD_WIDTH = -1;

    public static int CARD_HEIGHT = -1;

    public interface OnFetchProductsCardAdapter {
        void onLoaded(CardAdapter cardAdapter);
        void onWait();
        void onError(BijouError error);
        void onEmpty();
    }


    //
    //      Public methods for accessing product manager.
    //

    public static ProductManager getInstance(Context context) {
        // Double-checked locking: the outer check avoids taking the class lock once the instance
        // exists, and the inner check stops two threads that both saw null from each building an
        // instance.
        if (INSTANCE==null) {
            synchronized (ProductManager.class) {
                if (INSTANCE==null) {
                    INSTANCE = new ProductManager(context.getApplicationContext());
                    // The card dimensions are loaded with the instance, so a later change to these
                    // preferences is only picked up by writing the static fields directly.
                    CARD_HEIGHT = Prefs.getIntFromPref(context, "CARD_HEIGHT1",-1);
                    CARD_WIDTH = Prefs.getIntFromPref(context, "CARD_WIDTH1",-1);
                }
            }
        }

        return INSTANCE;
    }


    //
    //      Private constructor disallows external instantiation
    //      The context here most likely be an application context.
    //

    private ProductManager(Context context) {
        // Fails fast because every data source and broadcast below needs a context.
        if (context==null) {
            throw new RuntimeException("Context cannot be null");
        } else {
            this.context = context;
        }

        // These three loads run synchronously on the thread that first calls getInstance, so the
        // caches are filled before any getter can be used.
        updateSuppliersFromDb();
        updateBrandsFromDb();
        updateTopLevelCatsFromDb();
    }


    //
    //      Retrieves the suppliers from the database and puts them in the supplier map by ID.
    //

    public void updateSuppliersFromDb() {
        SupplierDataSource sds = new SupplierDataSource(context);
        // The data source is closed right after the list is read, before the map is filled, so the
        // connection is held only for the query.
        sds.open();
        ArrayList <Supplier> suppliers = sds.getListOfSuppliers();
        sds.close();
        for (Supplier supplier : suppliers) {
            this.suppliers.put(supplier.getId(), supplier);
        }
    }


    //
    //      Retrieves the brands from the database and puts them in the brands map by ID.
    //

    public void updateBrandsFromDb() {
        BrandDataSource bds = new BrandDataSource(context);
        bds.open();
        ArrayList <Brand> brands = bds.getListOfBrands();
        bds.close();
        for (Brand brand : brands) {
            this.brands.put(brand.getId(), brand);
        }
    }


    //
    //      Retrieves the top-level categories from the database and sets them in the manager.
    //

    public void updateTopLevelCatsFromDb() {
        CategoryDataSource cds = new CategoryDataSource(context);
        cds.open();
        // The data source stays open across the loop because each top-level category needs a
        // second query for its sub-categories. Only this one level of children is attached.
        ArrayList<Category> categories = cds.getListOfTopLevelCatagories();
        for (Category category : categories) {
            ArrayList<Category> children = cds.getListOfSubCatagories(category.getId());
            category.setChildren(children);
            // Categories are added to the set without clearing it first, so calling this again
            // adds to what is already cached.
            topLevelCategories.add(category);
        }
        cds.close();
    }


    public synchronized CardAdapter getCardAdapter() {
        CardAdapter adapter = null;

        // If the card adapter already exists, remove the products that no longer match
        // the filter and return it; otherwise start loading products and return null.
        if (cardAdapter!=null) {

            // The loop walks this copy while removing from the list returned by getProductList, so
            // removal does not disturb the iteration. For example, with products A, B and C where
            // B fails the filter, the loop visits all three and only B is removed.
            ArrayList<Product> products = new ArrayList<>(cardAdapter.getProductList());
            ArrayList<Product> origProds = cardAdapter.getProductList();
            
            for (Product product: products) {
                // doesMatchFilter reads the stored filter again for each product, so a filter
                // saved through setFilter takes effect the next time the adapter is fetched here.
                boolean doesMatchFilter = doesMatchFilter(product);

                if(!doesMatchFilter){
                    origProds.remove(product);
                }
            }

            adapter = cardAdapter;

        } else {
            // The caller gets null on this path and learns that the adapter is ready from the
            // INTENT_GET_ADAPTER broadcast sent when the first batch arrives.
            getMoreProducts();
        }
        return adapter;
    }


    //
    //      Counts the products in the database matching the current filter and
    //      returns the count through the callback.
    //

    public synchronized void getRemainingProductsCountForFilter(final GetIntegerValueCallback callback) {

            // The count runs off the main thread, and onPostExecute delivers it on the main
            // thread. The method lock covers only creating and starting the task.
            AsyncTask<Void,Void,Integer> getCount = new AsyncTask<Void, Void, Integer>() {
                @Override
                protected Integer doInBackground(Void... params) {

                    Filter filter = getFilter();
                    ProductDataSource pds = new ProductDataSource(context);
                    pds.open();
                    // The exclusion list is null, so the count covers every stored product
                    // matching the filter, including those already shown in the adapter.
                    int count = pds.getCountOfFilteredProducts(filter, null);
                    pds.close();

                    return count;
                }

                @Override
                protected void onPostExecute(Integer count) {
                    callback.onValueReturned(count);
                }

            }.execute();
    }


    /**
     * Runs inside doInBackground and takes the manager's lock for the whole query, so main-thread
     * calls to synchronized methods wait until the query finishes.
     */
    private synchronized ArrayList<Product> getProductsFromDbSync() {
        ArrayList<Product> productsToExclude = null;
        // Products already in the adapter are passed as exclusions, so each call returns the next
        // batch rather than repeating cards. An empty adapter excludes nothing.
        if (cardAdapter!=null&&!cardAdapter.isEmpty()) {
            productsToExclude = cardAdapter.getProductList();
        }

        // Get a filter from the retrieve() method.
        Filter filter = getFilter();
        ProductDataSource pds = new ProductDataSource(context);
        pds.open();
        ArrayList<Product> products = pds.getListOfFilteredProducts(filter, productsToExclude);
        pds.close();

        Logger.i("ProductManager", "getProductsFromDB - products retrieved from DB = " + products.size());

        return products;
    }

    
    // Retrieves in the background the products from the DB matching the current filter,
    // excluding the products already in the card adapter.

    private synchronized void getProductsFromDbAsync(final OnTaskCompleteListener onTaskCompleteListener) {

        AsyncTask<Void,Void,ArrayList<Product>> getProducts = new AsyncTask<Void, Void, ArrayList<Product>>(){

            @Override
            protected ArrayList<Product> doInBackground(Void... params) {
                return getProductsFromDbSync();
            }

            @Override
            protected void onPostExecute(ArrayList<Product> products) {
                if (onTaskCompleteListener!=null) {
                    // Null and empty results both go to onError with null arguments, so a caller
                    // cannot tell an empty result from a failure.
                    if (products!=null&&products.size()>0) {
                        Bundle b = new Bundle();
                        b.putParcelableArrayList(Constants.INTENT_PRODUCT, products);
                        onTaskCompleteListener.onComplete(b);
                    } else {
                        // FIXME: Differentiate empty from error
                        onTaskCompleteListener.onError(null,null);
                    }

                }

            }

        };
        getProducts.execute();
    }


    //
    //      Fetches products matching the filter from the server.

    public synchronized void getProductsFromServer(final OnTaskCompleteListener onTaskCompleteListener) {

        Logger.i("ProductQueueManager","getProductsFromServer");

        // When a fetch is already running, the call returns without invoking the listener at all.
        // A caller that waits for a callback gets none.
        if(ProductManager.IS_GET_PRODUCTS_TASK_RUNNING){

            Logger.i("ProductQueueManager","task already running");

        }else if(!NetworkClient.isConnected(context)){

            Logger.i("ProductQueueManager","not online");
            // The offline path calls the listener without the null check used in the task
            // callbacks, so this method expects a non-null listener.
            onTaskCompleteListener.onError(BijouError.NO_CONNECTION,"No Connection");

        }else {

            // The filter is read here, on the calling thread, before the task starts. A filter
            // saved while the task is running does not change this fetch.
            Filter filter = getFilter();
            IS_GET_PRODUCTS_TASK_RUNNING = true;
            GetProductsFromServerTask getProductsFromServerTask = new GetProductsFromServerTask(context, filter, new OnTaskCompleteListener() {
                @Override
                public void onError(BijouError error, String message) {
                    // The running flag is cleared before the caller is notified in both outcomes,
                    // so a listener may start another fetch straight away.
                    ProductManager.IS_GET_PRODUCTS_TASK_RUNNING = false;
                    Logger.i("ProductQueueManager","Task error");
                    if(onTaskCompleteListener!=null) {
                        onTaskCompleteListener.onError(error, message);
                    }
                }

                @Override
                public void onComplete(Bundle b) {
                    ProductManager.IS_GET_PRODUCTS_TASK_RUNNING = false;
                    Logger.i("ProductQueueManager","task finished");
                    if(onTaskCompleteListener!=null){
                        onTaskCompleteListener.onComplete(b);
                    }
                }
            });

            getProductsFromServerTask.execute();
            Logger.i("ProductQueueManager","task running");
        }
    }


    public synchronized void refreshAdapter() {
        if (cardAdapter!=null) {
            // The adapter object is kept. The next batch then goes through updateAdapter's append
            // branch and sends INTENT_ADAPTER_UPDATED, not INTENT_GET_ADAPTER.
            cardAdapter.clear();
        }
    }


    public synchronized void getMoreProducts() {
        // A call made while a chain is in progress is ignored without a broadcast. The caller
        // relies on the broadcasts from the running chain.
        if (IS_LOCKED) {
            Logger.i("ProductManager", "IS_LOCKED");
            return;
        }
        IS_LOCKED = true;

        // Load the products matching the filter from the DB. If there are none, fetch
        // products from the server and then load them from the DB.

        AsyncTask<Void, Void, ArrayList<Product>> getProducts = new AsyncTask<Void, Void, ArrayList<Product>>() {
            @Override
            protected ArrayList<Product> doInBackground(Void... params) {
                return getProductsFromDbSync();
            }

            @Override
            protected void onPostExecute(ArrayList<Product> products) {

                if (products != null && !products.isEmpty()) {

                    // When the database already has matching products, the server is not
                    // contacted.
                    updateAdapter(products);

                    ProductManager.IS_LOCKED = false;

                } else {

                    // Called from onPostExecute, so the server fetch starts on the main thread,
                    // which getProductsFromServer's connectivity check and task start rely on.
                    getProductsFromServer(new OnTaskCompleteListener() {


                        @Override
                        public void onError(BijouError error, String message) {
                            // Server failures reach the UI as an ACTION_PRODUCT_MANAGER_MESSAGE
                            // broadcast carrying INTENT_ERROR, since no listener is passed to
                            // getMoreProducts.
                            ProductManager.this.sendErrorMessage(error, message);
                            ProductManager.IS_LOCKED = false;
                        }

                        @Override
                        public void onComplete(Bundle b) {
                            // The server results are not used directly. The task is expected to
                            // have stored them, and the products are read back from the database
                            // with the current filter and exclusions applied.
                            getProductsFromDbAsync(new OnTaskCompleteListener() {
                                @Override
                                public void onError(BijouError error, String message) {
                                    Logger.i("ProductQueueManager","task returned no products");
                                    ProductManager.this.sendNoProductsMessage();
                                }

                                @Override
                                public void onComplete(Bundle b) {


                                    ArrayList<Product> products = b.getParcelableArrayList(Constants.INTENT_PRODUCT);
                                    Logger.i("ProductQueueManager", "task returned " + products.size() + " products");

                                    ProductManager.this.updateAdapter(products);
                                }
                            });

                            // The lock is released as soon as the second database read has been
                            // started, not when its products arrive. Another getMoreProducts call
                            // can therefore begin while that read is still pending.
                            ProductManager.IS_LOCKED = false;
                        }
                    });

                }
            }
        };
        getProducts.execute();
    }


    private synchronized void updateAdapter(final ArrayList<Product> products) {
        // The first batch builds the adapter and sends INTENT_GET_ADAPTER so the screen can attach
        // it. Each later batch is appended and sends INTENT_ADAPTER_UPDATED, because the screen
        // already holds that adapter.
        if (cardAdapter==null) {
            Logger.i("ProductManager", "setUpAdapter - adapter is null");
            cardAdapter = new CardAdapter(products, context, LayoutInflater.from(context));
            Logger.i("ProductManager", "setUpAdapter - total size of adapter is " + cardAdapter.getCount() + " products");
            sendGetAdapterMessage();
        } else {

            Logger.i("ProductManager", "setUpAdapter - total size before adding is " + cardAdapter.getCount() + " products");
            Logger.i("ProductManager", "setUpAdapter - added " + products.size() + " products");
            cardAdapter.addAllProducts(products);
            // Appending alone does not redraw the list; notifyDataSetChanged tells the attached
            // view to rebind.
            cardAdapter.notifyDataSetChanged();
            sendAdapterUpdatedMessage();
            Logger.i("ProductManager", "setUpAdapter - total size is after adding is " + cardAdapter.getCount() + " products");
        }
    }


    public synchronized void sendGetAdapterMessage() {

        Intent successMessage = new Intent(ACTION_PRODUCT_MANAGER_MESSAGE);
        successMessage.putExtra(INTENT_GET_ADAPTER, true);
        sendMessage(successMessage);
    }

    public synchronized void sendAdapterUpdatedMessage() {

        Intent successMessage = new Intent(ACTION_PRODUCT_MANAGER_MESSAGE);
        successMessage.putExtra(INTENT_ADAPTER_UPDATED, true);
        sendMessage(successMessage);
    }

    public synchronized void sendNoProductsMessage() {

        Intent failureMessage = new Intent(ACTION_PRODUCT_MANAGER_MESSAGE);
        failureMessage.putExtra(INTENT_NO_PRODUCTS, true);
        sendMessage(failureMessage);

    }

    public synchronized void sendErrorMessage(BijouError error, String errorMessage) {
        Intent errorMessageIntent = new Intent(ACTION_PRODUCT_MANAGER_MESSAGE);
        // A null error is sent as UNKNOWN_ERROR, so receivers always find an error value under
        // INTENT_ERROR.
        errorMessageIntent.putExtra(INTENT_ERROR, error == null ? BijouError.UNKNOWN_ERROR : error);
        errorMessageIntent.putExtra(INTENT_ERROR_MESSAGE, errorMessage);
        sendMessage(errorMessageIntent);
    }


    private synchronized void sendMessage(Intent intent) {
        // LocalBroadcastManager delivers only to receivers registered inside this app's process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }


    public synchronized void removeItemFromAdapter() {
        if (cardAdapter!=null) {
            // Removes the item at index 0 of the adapter and nothing else. Nothing happens when
            // the adapter has not been created.
            cardAdapter.remove(0);
        }
    }


    //
    //      Store the action on the product in the database.

    public synchronized void performActionOnProduct(final Action action) {

        // The write is queued on the serial AsyncTask executor with no completion callback. A read
        // started later through execute() runs after it on that executor.
        AsyncTask<Void,Void,Void> updateProductController = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                ActionDataSource ads = new ActionDataSource(context);
                ads.open();
                ads.insertAction(action);
                ads.close();
                return null;
            }
        };
        updateProductController.execute();

    }


    //
    //      Removes an action on a product from the database.
    //

    public synchronized void removeActionOnProduct(final Action action) {

        AsyncTask<Void,Void,Void> updateProductController = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Delete the action from the database
                ActionDataSource ads = new ActionDataSource(context);
                ads.open();
                ads.deleteAction(action);
                ads.close();
                return null;
            }
        };
        updateProductController.execute();
    }


    public synchronized void performActionsOnProducts(final ArrayList<Action> actions) {

        AsyncTask<Void,Void,Void> updateProductsController = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // One open and close covers the whole list, not one per action.
                ActionDataSource ads = new ActionDataSource(context);
                ads.open();
                for (Action action : actions) {
                    ads.insertAction(action);
                }
                ads.close();
                return null;
            }
        };
        updateProductsController.execute();
    }


    public synchronized Supplier getSupplier(String supplierId) {
        // Returns null for an ID not loaded from the database or added through addSupplier.
        return suppliers.get(supplierId);
    }

    public synchronized void addSupplier(Supplier supplier) {
        suppliers.put(supplier.getId(), supplier);
    }

    public synchronized Brand getBrand(String brandId) {
        return brands.get(brandId);
    }

    public synchronized void addBrand(Brand brand) {
        brands.put(brand.getId(),brand);
    }

    /**
     * Linear scan of the set. The categoryId must not be null, because equals is called on it.
     * Returns null when no top-level category has that ID.
     */
    public synchronized Category getTopLevelCategory(String categoryId) {
        Category category = null;
        for (Category c : topLevelCategories) {
            if (categoryId.equals(c.getId())) {
                category = c;
                break;
            }
        }
        return category;
    }

    public synchronized void addTopLevelCategory(Category category) {
        topLevelCategories.add(category);
    }


    public synchronized Set<Category> getTopLevelCategories() {
        // Returns the manager's own set, so callers that change it change the cached categories.
        return topLevelCategories;
    }


    public synchronized void setTopLevelCategories(Set<Category> topLevelCategories) {
        this.topLevelCategories = topLevelCategories;
    }


    public synchronized Category getCategory(String categoryId) {
        Category category = null;
        // The text before the first dot names the top-level category. For "3.12", category "3" is
        // looked up and its children are scanned for an exact "3.12". Only direct children are
        // searched.
        String topLevelId = categoryId.split("\\.")[0];
        Category topLevelCategory = getTopLevelCategory(topLevelId);
        ArrayList<Category> children = topLevelCategory.getChildren();
        for (Category c: children) {
            if (c.getId().equals(categoryId)) {
                category = c;
                break;
            }
        }
        return category;
    }


    public synchronized void setProductStatus(Product product, int status) {
        // The in-memory product changes at once; the database write follows on a background task.
        // IDs and values are copied into final locals so the anonymous task can capture them.
        product.setStatus(status);
        final int s = status;
        final String productId = product.getId();
        
        AsyncTask<Void,Void,Void> updateStatusController = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                ProductDataSource pds = new ProductDataSource(context);
                pds.open();
                pds.updateStatus(productId, s);
                pds.close();
                return null;
            }
        };
        updateStatusController.execute();
        
    }


    public synchronized void updateProductStatus(Product product, int status) {
        // Same steps as setProductStatus: the status is set in memory now and written to the
        // database later.
        product.setStatus(status);
        final int s = status;
        final String productId = product.getId();

        AsyncTask<Void,Void,Void> updateStatusController = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                ProductDataSource pds = new ProductDataSource(context);
                pds.open();
                pds.updateStatus(productId, s);
                pds.close();
                return null;
            }
        };
        updateStatusController.execute();
    }


    public synchronized void updateProductStatusFromOldStatus(Product product, int status, int oldStatus) {
        product.setStatus(status);
        final int s = status;
        final int os = oldStatus;
        final String productId = product.getId();

        AsyncTask<Void,Void,Void> updateStatusController = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                ProductDataSource pds = new ProductDataSource(context);
                pds.open();
                // Both the new and the old status are passed to the data source, which decides how
                // the old value limits the update.
                pds.updateStatusFromOldStatus(productId, s, os);
                pds.close();
                return null;
            }
        };
        updateStatusController.execute();
    }


    public synchronized void setProductUserSelectedSizeIndex(Product product, int userSelectedSizeIndex) {
        // The index is stored on the product at once and written for its ID in the background.
        product.setUserSizeIndex(userSelectedSizeIndex);
        final int index = userSelectedSizeIndex;
        final String productId = product.getId();

        AsyncTask<Void,Void,Void> updateStatusController = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                ProductDataSource pds = new ProductDataSource(context);
                pds.open();
                pds.updateUserSelectedSizeIndex(productId, index);
                pds.close();
                return null;
            }
        };
        updateStatusController.execute();
    }


    public synchronized void setFilter(Filter filter) {
        // A null filter is ignored, and the previously stored filter stays in effect.
        if(filter!=null) {
            filter.store(context);
        }
    }


    public synchronized Filter getFilter() {
        // Reads the stored filter again on every call instead of caching it, so each reader sees
        // the latest setFilter.
        return Filter.retrieve(context);
    }


    /**
     * The five criteria are combined with AND, and each one that is null or empty in the filter
     * matches every product. For example, with brands {b1}, gender null and no categories or size
     * groups, a product of brand b2 fails only on the brand test and is rejected.
     */
    public boolean doesMatchFilter(Product product){
        if(product==null){
            return false;
        }

        boolean matchPrice = false;
        boolean matchGender = false;
        boolean matchCategory = false;
        boolean matchBrand = false;
        boolean matchSizeGrouping = false;

        Price productPrice = product.getPrice();
        Filter filter = getFilter();
        Set<Category> categories = filter.getGenderSpecificCategories();
        // prices[0] is used as the lower bound and prices[1] as the upper bound.
        int prices[] = filter.getPriceRange();
        Gender gender = filter.getGender();
        Set<String> brandIds = filter.getBrandIds();
        Set<SizeGroup> filerSizeGroups = filter.getSizeGrouping();
        ArrayList<SizeGroup> productSizeGroups = product.getSizeGroups();

        // Both price bounds are inclusive, as in the DB query (BETWEEN). With a range of 10 to 50,
        // a price of 10, 30 or 50 matches.
        if(productPrice.getValue().doubleValue() >= prices[0] && productPrice.getValue().doubleValue() <= prices[1]){
            matchPrice = true;
        }

        if(gender!=null) {
            // Unisex products match either gender, as in the DB query.
            if (gender.equals(product.getGender()) || Gender.unisex.equals(product.getGender())) {
                matchGender = true;
            }
        } else {
            matchGender=true;
        }

        if(brandIds==null || brandIds.size()==0){
            matchBrand = true;
        } else {
            matchBrand = brandIds.contains(product.getBrandId());
        }

        if(categories!=null && categories.size()!=0) {
            for (Category category : categories) {
                // Compares the product's category ID with each category in the filter's set. A
                // product matches when any one of them is equal.
                if (product.getCategoryId().equals(category.getId())) {
                    matchCategory = true;
                    break;
                }
            }
        } else {
            matchCategory = true;
        }

        // A product with the NA size group has no sizes to go by and always matches, as in the DB query.
        if(filerSizeGroups==null || filerSizeGroups.size()==0 || productSizeGroups.contains(SizeGroup.NA)) {
            matchSizeGrouping = true;
        } else {
            for(SizeGroup productSizeGroup : productSizeGroups) {
                // One shared size group is enough. For example, product groups [S, M] against
                // filter groups {M, L} match through M.
                if(filerSizeGroups.contains(productSizeGroup)) {
                    matchSizeGrouping = true;
                    break;
                }
            }
        }

        return matchPrice && matchCategory && matchGender && matchBrand && matchSizeGrouping;
    }

    public void getWishlist(final OnLoadWishlistListener onLoadWishlistListener) {
        if (onLoadWishlistListener==null) {
            return;
        }

        // The raw task listener is wrapped so the caller gets a typed wishlist map, and a missing
        // bundle or key is reported as UNKNOWN_ERROR.
        GetWishlistTask getWishlistTask = new GetWishlistTask(context, new OnTaskCompleteListener() {
            @Override
            public void onError(BijouError error, String errorMessage) {
                onLoadWishlistListener.onError(error);
            }

            @Override
            public void onComplete(Bundle b) {
                if (b!=null&&b.containsKey(GetWishlistTask.RESULT_KEY)) {
                    HashMap<Category, ArrayList<Product>> wishList = (HashMap<Category, ArrayList<Product>>) b.getSerializable(GetWishlistTask.RESULT_KEY);
                    onLoadWishlistListener.onComplete(wishList);
                } else {
                    onLoadWishlistListener.onError(BijouError.UNKNOWN_ERROR);
                }
            }
        });

        // THREAD_POOL_EXECUTOR lets this load run alongside tasks on the serial executor instead
        // of waiting behind them.
        getWishlistTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void getShoppingBag(final OnLoadBagListener onLoadBagListener) {
        if (onLoadBagListener==null) {
            return;
        }

        GetShoppingBagTask getShoppingBagTask = new GetShoppingBagTask(context, new OnTaskCompleteListener() {
            @Override
            public void onError(BijouError error, String errorMessage) {
                onLoadBagListener.onError(error);
            }

            @Override
            public void onComplete(Bundle b) {
                if (b!=null&&b.containsKey(GetShoppingBagTask.RESULT_KEY)) {
                    ArrayList<Product> products = b.getParcelableArrayList(GetShoppingBagTask.RESULT_KEY);
                    onLoadBagListener.onComplete(products);
                } else {
                    onLoadBagListener.onError(BijouError.UNKNOWN_ERROR);
                }
            }
        });

        getShoppingBagTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void getShoppingBagCount(final OnTaskCompleteListener onTaskCompleteListener) {
        AsyncTask<Void,Void,Integer> getShoppingBagCount = new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                ProductDataSource pds = new ProductDataSource(context);
                pds.open();
                // The count is taken by loading the whole bag and using its size. It is returned
                // in the bundle under the key "count".
                int count = pds.getShoppingBag().size();
                pds.close();
                return count;
            }

            @Override
            protected void onPostExecute(Integer count) {
                Bundle b = new Bundle();
                b.putInt("count",count);
                onTaskCompleteListener.onComplete(b);
            }
        };
        getShoppingBagCount.execute();
    }

    public void getCuratedLists(boolean shouldFetchNewLists, final OnLoadCuratedListsListener onLoadCuratedListsListener) {
        // The listener receives what is already stored. Each list's product IDs are turned into
        // Product objects in the same background pass, with one open data source for all lists.
        new AsyncTask<Void,Void,ArrayList<CuratedList>>() {
            @Override
            protected ArrayList<CuratedList> doInBackground(Void... params) {
                CuratedListDataSource clds = new CuratedListDataSource(context);
                clds.open();
                ArrayList<CuratedList> curatedLists = clds.getListOfCuratedLists();
                clds.close();

                ProductDataSource pds = new ProductDataSource(context);
                pds.open();
                for (CuratedList curatedList : curatedLists) {

                    String[] productIds = curatedList.getProductIdsArray();
                    ArrayList<Product> productList = pds.getListOfProducts(productIds);
                    curatedList.setProductList(productList);
                }
                pds.close();

                return curatedLists;
            }

            @Override
            protected void onPostExecute(ArrayList<CuratedList> curatedLists) {
                if (onLoadCuratedListsListener!=null) {
                    onLoadCuratedListsListener.onComplete(curatedLists);
                }
            }
        }.execute();

        // The server fetch runs on the serial executor, so it starts after the local read above.
        // New lists are announced through the INTENT_GET_CURATED_LIST broadcast, not through this
        // listener.
        if (shouldFetchNewLists) {
            fetchCuratedList(false);
        }
    }


    public void fetchCuratedList(boolean runInParallel) {
        GetCuratedProductsFromServerTask curatedTask = new GetCuratedProductsFromServerTask(context, new OnTaskCompleteListener() {
            @Override
            public void onError(BijouError error, String message) {
                sendErrorMessage(error, message);
            }

            @Override
            public void onComplete(Bundle b) {
                sendGetUpdatedListMessage();
            }
        });

        // Parallel execution uses the thread pool; otherwise the task waits its turn on the serial
        // executor behind earlier tasks.
        if (runInParallel){
            curatedTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        }else{
            curatedTask.execute();
        }

    }

    public synchronized void sendGetUpdatedListMessage() {

        Intent successMessage = new Intent(ACTION_PRODUCT_MANAGER_MESSAGE);
        successMessage.putExtra(INTENT_GET_CURATED_LIST, true);
        sendMessage(successMessage);

    }

    public synchronized void sendGetUpdatedListError() {

        Intent successMessage = new Intent(ACTION_PRODUCT_MANAGER_MESSAGE);
        // Uses the INTENT_ERROR key with a boolean value, while sendErrorMessage puts an error
        // value under the same key.
        successMessage.putExtra(INTENT_ERROR, false);
        sendMessage(successMessage);

    }

    public void updateCuratedList(final CuratedList curatedList) {
        new AsyncTask<Void,Void,Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                CuratedListDataSource clds = new CuratedListDataSource(context);
                clds.open();
                clds.updateCuratedList(curatedList);
                clds.close();
                return null;
            }
        }.execute();
    }

    public void deleteCuratedList(final CuratedList curatedList) {
        new AsyncTask<Void,Void,Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                CuratedListDataSource clds = new CuratedListDataSource(context);
                clds.open();
                // Deletion goes by the list's ID only; the rest of the object is not used.
                clds.deleteCuratedList(curatedList.getId());
                clds.close();
                return null;
            }
        }.execute();
    }

    /**
     * Used by getRemainingProductsCountForFilter, which calls it from onPostExecute on the main
     * thread.
     */
    public interface GetIntegerValueCallback {
        public void onValueReturned(int value);
    }
}
