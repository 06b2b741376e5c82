/*
 * Refreshes stock levels for the shopping-bag products on a background thread. It first uploads
 * pending actions and gives up if that fails, then fetches the bag's stock from the server and
 * writes each size's level inside one database transaction. When a product's selected size comes
 * back out of stock, the selection is cleared and a message is stored for that product.
 * onPostExecute passes the out-of-stock flag and the messages to the listener in a Bundle, or
 * reports an error.
 */
package com.belvara.bijou.asynctasks;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;

import com.belvara.bijou.OnTaskCompleteListener;
import com.belvara.bijou.data.db.ProductDataSource;
import com.belvara.bijou.data.db.ProductSizeStockDataSource;
import com.belvara.bijou.data.db.SQLiteHelper;
import com.belvara.bijou.data.model.Product;
import com.belvara.bijou.data.model.ProductSizeStock;
import com.belvara.bijou.data.model.Size;
import com.belvara.bijou.data.model.StockLevel;
import com.belvara.bijou.data.model.User;
import com.belvara.bijou.network.ProductApi;
import com.belvara.bijou.network.SimpleHttpResponse;
import com.belvara.bijou.utils.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 1) Send any actions to the server. If that fails for any reason, then stop.
 * 2) Get the stock levels of the items in the shopping bag using the products api
 * 3) Update the stock levels in the DB
 * 4) Clear the selected size of any product whose selected size is now out of stock.
 * The task takes at least 2 seconds once the database has been opened.
 *
 * Possible Failure states:
 * 1) Send actions fails
 * 2) Get stock info fails
 * <p/>
 */
public class GetShoppingBagStockLevelsTask extends AsyncTask<Void, Void, Boolean> {

    OnTaskCompleteListener onTaskCompleteListener;
    Context context;
    /**
     * Set once any selected size is found out of stock; read on the main thread in onPostExecute.
     */
    private boolean isItemOutOfStock;
    /**
     * Keyed by product id, with an entry for every product in the response; the message is null
     * when that product's selected size is still available.
     */
    private HashMap<String, String> outOfStockMessages = new HashMap<>();

    public GetShoppingBagStockLevelsTask(Context context, OnTaskCompleteListener onTaskCompleteListener) {
        this.context = context;
        this.onTaskCompleteListener = onTaskCompleteListener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {


        // Taken before the action upload, so the time spent sending actions counts toward the
        // minimum duration applied in the finally block.
        long startTimeStamp = Calendar.getInstance().getTimeInMillis();


        SendActionsToServerTask sendActionsToServerTask = new SendActionsToServerTask(context);
        boolean success = sendActionsToServerTask.sendActionsToServer(User.getUserId(context));

        // When cancelled, AsyncTask calls onCancelled instead of onPostExecute, so this false
        // never reaches the listener.
        if (isCancelled()) return false;

        if (!success) return false;

        SQLiteHelper dbHelper = new SQLiteHelper(context);
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        // The transaction spans the bag read, the network call and every update, so it stays open
        // while waiting on the server.
        database.beginTransaction();

        try {

            ProductDataSource pds = new ProductDataSource(database);
            ArrayList<Product> bagItems = pds.getShoppingBag();


            if (bagItems.size() == 0) {
                // Returns true before setTransactionSuccessful, but nothing has been written yet;
                // the finally block still pads the run to the minimum time.
                return true;
            }

            SimpleHttpResponse response = ProductApi.getShoppingBagStockLevel(User.getUserId(context));

            if (isCancelled()) return false;

            if (response == null || !response.isSuccess()) {
                return false;
            }

            JSONObject jsonObject = response.toJSONObject();
            if (jsonObject == null) return false;

            ProductSizeStockDataSource pssds = new ProductSizeStockDataSource(database);

            JSONArray productsArray = jsonObject.getJSONArray("products");
            for (int i = 0; i < productsArray.length(); i++) {
                JSONObject productJSON = productsArray.getJSONObject(i);
                String productId = productJSON.getString("product_uuid");
                // The product is read from the local database by the server's uuid; an exception
                // on any entry abandons the batch and rolls back every stock update.
                Product product = pds.getProduct(productId);

                Size selectedSize = null;
                ProductSizeStock selectedSizeStock = product
                        .getUserSelectedSize();
                if (selectedSizeStock != null) {
                    selectedSize = selectedSizeStock
                            .getSize();
                }

                String message = null;

                JSONArray stockingArray = productJSON.getJSONArray("stocking");
                for (int j = 0; j < stockingArray.length(); j++) {
                    JSONObject stockJSON = stockingArray.getJSONObject(j);
                    String sizeString = stockJSON.getString("size");
                    // valueOf throws for a value with no matching constant, which ends in the
                    // catch and returns false.
                    StockLevel stockLevel = StockLevel.valueOf(stockJSON.getString("stock"));
                    pssds.updateStockLevels(productId, sizeString, stockLevel);

                    // if the selected size is no longer in stock notify the user
                    if (selectedSize != null) {
                        // The selected size is matched by its toString form against the server's
                        // size string.
                        if (selectedSize.toString().equals(sizeString) &&
                                stockLevel.equals(StockLevel.out)) {
                            // clear the selected size so the user has to pick another one
                            pds.updateUserSelectedSizeIndex(productId, -1);
                            isItemOutOfStock = true;
                            message = sizeString + " is no longer available,\nplease select another size";
                        }
                    }

                }

                outOfStockMessages.put(productId, message);
            }

            database.setTransactionSuccessful();

            return true;


        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
            dbHelper.close();

            // Example: after 700 ms the thread sleeps 1300 ms, and after 2500 ms it does not
            // sleep; early returns made before the database was opened skip this delay.
            long timeTakens = Calendar.getInstance().getTimeInMillis() - startTimeStamp;

            // make the task take at least 2 seconds
            if (timeTakens < 2000) {
                try {
                    Thread.sleep(2000 - timeTakens);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean success) {


        // Unboxing needs a non-null Boolean; every path in doInBackground returns true or false.
        if (success) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("isItemOutOfStock", isItemOutOfStock);
            bundle.putSerializable("messages", outOfStockMessages);
            onTaskCompleteListener.onComplete(bundle);
        } else {
            // Failures carry no error code or message.
            onTaskCompleteListener.onError(null, null);
        }
    }

    @Override
    protected void onCancelled() {
        Logger.i("Async", "Cancelled");
        super.onCancelled();
    }
}
