/*
 * Refreshes one product's per-size stock levels from the server and rewrites them locally in a
 * single transaction, then gives the re-read product and a message to the listener. Only the first
 * id passed to execute is used. If the user's chosen size is now out of stock, that choice is
 * cleared and flagged. Each run lasts at least two seconds, whether it succeeds or fails.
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
import com.belvara.bijou.network.ProductApi;
import com.belvara.bijou.network.SimpleHttpResponse;
import com.belvara.bijou.utils.Logger;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetProductStockLevelsTask extends AsyncTask<String, Void, Boolean> {

	Context context;
	OnTaskCompleteListener onTaskCompleteListener;

	Product newProduct;
	String message;
	/**
	 * Set only when the user's chosen size comes back out of stock; message holds the text for
	 * either out-of-stock case.
	 */
	boolean isSizeOutOfStock;

	public GetProductStockLevelsTask(Context context, OnTaskCompleteListener onTaskCompleteListener) {
		this.context = context;
		this.onTaskCompleteListener = onTaskCompleteListener;
	}

	@Override
	protected Boolean doInBackground(String... productIds) {

		long start = Calendar.getInstance().getTimeInMillis();

		SQLiteHelper dbHelper = new SQLiteHelper(context);
		SQLiteDatabase database = dbHelper.getWritableDatabase();
		database.beginTransaction();
		try {
			SimpleHttpResponse response = ProductApi.getProductStockLevel(productIds[0]);

			if (isCancelled()) {
				return false;
			}

			if (response != null && response.isSuccess()) {
				JSONObject responseObj = response.toJSONObject();

				if (responseObj == null) {
					return false;
				}

				// Both data sources share this database, so their writes join the open transaction
				// and commit or roll back together.
				ProductDataSource productDataSource = new ProductDataSource(database);
				ProductSizeStockDataSource productSizeStockDataSource = new ProductSizeStockDataSource(database);

				String productId = responseObj.getString("product_uuid");
				newProduct = productDataSource.getProduct(productId);

				int numberOfSizesOutOfStock = 0;

				ProductSizeStock oldUserSizeStock = newProduct.getUserSelectedSize();

				Size userSelectedSize = null;

				if(oldUserSizeStock != null){
					userSelectedSize = oldUserSizeStock.getSize();
				}

				JSONArray responArray = responseObj.getJSONArray("stock_info");
				for (int i = 0; i < responArray.length(); i++) {
					JSONObject jsonObject = responArray.getJSONObject(i);
					String size = jsonObject.getString("size");
					// valueOf throws for a stock string that is not a StockLevel name; the catch
					// then returns false and rolls back the size updates already made.
					StockLevel stock = StockLevel.valueOf(jsonObject.getString("stock"));
					productSizeStockDataSource.updateStockLevels(productId, size, stock);


					if(userSelectedSize != null && userSelectedSize.toString().equals(size) && stock.equals(StockLevel.out)){
						// -1 clears the stored size choice.
						productDataSource.updateUserSelectedSizeIndex(productId, -1);
						isSizeOutOfStock = true;
						message = "Sorry, " + size + " is no longer in stock";
					}
					if (stock.equals(StockLevel.out)) {
						numberOfSizesOutOfStock++;
					}
				}


				// Replaces the single-size message when every size is out, e.g. 3 sizes all out
				// gives 3 == 3; an empty stock_info array also matches, since 0 == 0.
				if(numberOfSizesOutOfStock == responArray.length()){
					message = "Sorry, this product is no longer in stock";
				}

				database.setTransactionSuccessful();

				// Read on the same connection before endTransaction, so the product returned
				// reflects the new stock levels and any cleared size.
				newProduct = productDataSource.getProduct(productIds[0]);

				return true;

			} else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			database.endTransaction();
			dbHelper.close();

			// keep the task running for at least two seconds
			long end = Calendar.getInstance().getTimeInMillis();
			long timeTaken = end - start;
			// A run that took 500 ms sleeps 1500 ms more; this happens after the transaction has
			// ended and the result is already fixed.
			if(timeTaken < 2000){
				try {
					Thread.sleep(2000 - timeTaken);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (result) {
			Bundle bundle = new Bundle();
			bundle.putBoolean("isSizeOutOfStock", isSizeOutOfStock);
			bundle.putParcelable("product", newProduct);
			bundle.putString("message", message);
			onTaskCompleteListener.onComplete(bundle);
		} else {
			// A failure reports no error type and no message.
			onTaskCompleteListener.onError(null, null);
		}
	}

	@Override
	protected void onCancelled() {
		Logger.i("Async", "Cancelled");
		super.onCancelled();
	}
}
