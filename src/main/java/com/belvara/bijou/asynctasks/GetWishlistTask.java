/*
 * Builds the user's wishlist grouped by top-level category from the local database, off the UI
 * thread. doInBackground sorts the categories from ProductManager, asks ProductDataSource for each
 * category's wishlisted products, and keeps only non-empty groups. It also adds one combined list
 * under a null key. onPostExecute passes the map to the listener as a Serializable in a Bundle.
 */
package com.belvara.bijou.asynctasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.belvara.bijou.OnTaskCompleteListener;
import com.belvara.bijou.data.db.ProductDataSource;
import com.belvara.bijou.data.model.BijouError;
import com.belvara.bijou.data.model.Category;
import com.belvara.bijou.data.model.Product;
import com.belvara.bijou.data.model.ProductManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.SortedSet;
import java.util.TreeSet;

public class GetWishlistTask extends AsyncTask<Integer, Void, HashMap<Category, ArrayList<Product>>> {

    /**
     * Bundle key for the category-to-products map sent to the listener.
     */
    public static String RESULT_KEY = "listOfProducts";

    private BijouError error = BijouError.UNKNOWN_ERROR;
    private Context context;
    private OnTaskCompleteListener onTaskCompleteListener;

    public GetWishlistTask(Context context, OnTaskCompleteListener onTaskCompleteListener) {
        this.context = context;
        this.onTaskCompleteListener = onTaskCompleteListener;
    }

    @Override
    protected HashMap<Category, ArrayList<Product>> doInBackground(Integer... params) {

        HashMap<Category, ArrayList<Product>> wishList = new HashMap<>();

        // Copying into a TreeSet orders the categories by Category's natural ordering, which also
        // fixes the order of products in the combined list.
        SortedSet<Category> topLevelCategories = new TreeSet<>(ProductManager.getInstance(context).getTopLevelCategories());

        ProductDataSource pds = new ProductDataSource(context);
        pds.open();

        ArrayList<Product> allProducts = new ArrayList<>();
        for (Category category : topLevelCategories) {

            ArrayList<Product> products = pds.getWishListOfProductsByCategory(category);

            // Categories with no wishlisted products get no entry, so callers should not expect a
            // key for every top-level category.
            if (!products.isEmpty()) {
                allProducts.addAll(products);
                wishList.put(category, products);
            }
        }

        if (!allProducts.isEmpty()) {
            // The null key (allowed by HashMap) holds every wishlisted product in category order;
            // with 2 products in the first category and 3 in the second it maps to a list of 5. It
            // is added only when at least one product was found, so an empty wishlist yields an
            // empty map, not null.
            wishList.put(null, allProducts);
        }

        pds.close();

        return wishList;
    }

    @Override
    protected void onPostExecute(HashMap<Category, ArrayList<Product>> result) {

        if (onTaskCompleteListener != null) {
            if (result != null) {
                Bundle bundle = new Bundle();
                bundle.putSerializable(RESULT_KEY, result);
                onTaskCompleteListener.onComplete(bundle);
            } else {
                onTaskCompleteListener.onError(error, "");
            }
        }
    }

}
