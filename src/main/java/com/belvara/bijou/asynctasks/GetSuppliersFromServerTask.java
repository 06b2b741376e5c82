/*
 * Fetches the supplier list from the server in the background and replaces the locally stored
 * suppliers with it. doInBackground calls ProductApi, reads the "suppliers" JSON array, and builds
 * a Supplier for each element while writing it to SupplierDataSource inside one transaction. Any
 * failure along the way returns null. onPostExecute then runs on the UI thread and hands the
 * listener either a Bundle holding the list or the recorded error.
 */
package com.belvara.bijou.asynctasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.belvara.bijou.OnTaskCompleteListener;
import com.belvara.bijou.data.db.SupplierDataSource;
import com.belvara.bijou.data.model.BijouError;
import com.belvara.bijou.data.model.Supplier;
import com.belvara.bijou.network.ProductApi;
import com.belvara.bijou.network.SimpleHttpResponse;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetSuppliersFromServerTask extends AsyncTask<Void, Void, ArrayList<Supplier>> {

    /**
     * Bundle key under which onPostExecute stores the supplier list for the listener.
     */
    public static String RESULT_KEY = "listOfSuppliers";

    /**
     * Stays UNKNOWN_ERROR unless the response carries status 400 or 500, so a null response, a 404
     * or a JSON failure are all reported as unknown.
     */
    private BijouError error = BijouError.UNKNOWN_ERROR;
    private Context context;
    private OnTaskCompleteListener onTaskCompleteListener;

    public GetSuppliersFromServerTask(Context context, OnTaskCompleteListener onTaskCompleteListener) {
        this.context = context;
        this.onTaskCompleteListener = onTaskCompleteListener;
    }

    @Override
    protected ArrayList<Supplier> doInBackground(Void... params) {

        SimpleHttpResponse response = ProductApi.getListOfSuppliers();

        // A null result from the API call skips the status checks and leaves the error as
        // UNKNOWN_ERROR.
        if (response == null) return null;

        if (!response.isSuccess()) {

            if (response.getStatusCode() == 400) {
                error = BijouError.CLIENT_REQUEST_ISSUE;
            } else if (response.getStatusCode() == 500) {
                error = BijouError.SERVER_ISSUE;
            }

            return null;
        }

        JSONObject responseObj = response.toJSONObject();

        if (responseObj == null) {
            return null;
        }

        // optJSONArray returns null instead of throwing when the key is missing or is not an
        // array; that case returns null before any database work, so stored suppliers are kept.
        JSONArray suppliersArray = responseObj.optJSONArray("suppliers");

        if (suppliersArray == null) return null;

        ArrayList<Supplier> listOfSuppliers = new ArrayList<>();

        Supplier supplier;
        JSONObject supplierJSON;
        SupplierDataSource sds = new SupplierDataSource(context);
        sds.open();
        // Deleting and re-inserting in one transaction means the old rows come back unless every
        // element parses and inserts; a bad element at index 3 of 10 leaves the table as it was.
        sds.beginTransaction();
        try {
            sds.deleteAllSuppliers();
            for (int i = 0; i < suppliersArray.length(); i++) {
                supplierJSON = suppliersArray.getJSONObject(i);
                supplier = new Supplier(supplierJSON);
                listOfSuppliers.add(supplier);
                sds.insertSupplier(supplier);
            }
            sds.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            // The finally block still runs, and ends the transaction without it being marked
            // successful, so the delete and any inserts are rolled back.
            return null;
        } finally {
            sds.endTransaction();
            sds.close();
        }

        return listOfSuppliers;
    }

    @Override
    protected void onPostExecute(ArrayList<Supplier> result) {

        // With no listener the result is dropped; a null result reaches onError with the current
        // error and an empty message.
        if (onTaskCompleteListener != null) {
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
