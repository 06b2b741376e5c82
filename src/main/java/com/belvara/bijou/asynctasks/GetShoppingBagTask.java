/*
 * Reads the shopping-bag products from the local database on a background thread and hands them to
 * the listener as a parcelable list under RESULT_KEY.
 */
package com.belvara.bijou.asynctasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.belvara.bijou.OnTaskCompleteListener;
import com.belvara.bijou.data.db.ProductDataSource;
import com.belvara.bijou.data.model.BijouError;
import com.belvara.bijou.data.model.Product;

import java.util.ArrayList;

/**
 * Gets the current list of shopping bag items in the database.
 */
public class GetShoppingBagTask extends AsyncTask<Integer, Void, ArrayList<Product>> {

    public static String RESULT_KEY = "listOfProducts";
    private OnTaskCompleteListener onTaskCompleteListener;
    private Context context;
    /**
     * Never changed from UNKNOWN_ERROR; it is reported only if getShoppingBag returns null.
     */
    private BijouError error = BijouError.UNKNOWN_ERROR;

    public GetShoppingBagTask(Context context, OnTaskCompleteListener onTaskCompleteListener) {
        this.context = context;
        this.onTaskCompleteListener = onTaskCompleteListener;
    }

    @Override
    protected ArrayList<Product> doInBackground(Integer... params) {

        // Replaced by the database result below, so an empty bag reaches the listener as an empty
        // list, not as an error.
        ArrayList<Product> products = new ArrayList<>();

        ProductDataSource pds = new ProductDataSource(context);
        pds.open();

        products = pds.getShoppingBag();

        pds.close();

        return products;
    }


    @Override
    protected void onPostExecute(ArrayList<Product> result) {


        // With a null listener the result is dropped.
        if (onTaskCompleteListener != null) {
            // Assign success or error
            if (result != null) {
                Bundle bundle = new Bundle();
                bundle.putParcelableArrayList(RESULT_KEY, result);
                onTaskCompleteListener.onComplete(bundle);
            } else {
                onTaskCompleteListener.onError(error, "");
            }
        }

    }


}
