/*
 * Downloads curated product lists, stores them and their products in the local database, and tells
 * the listener only whether the sync succeeded. A saved hash lets the task skip all parsing and
 * writing when the server's hash matches the last one stored. Lists are written in one
 * transaction, then the products of the inserted lists are written in a second pass with their
 * size-stock rows. The hash is saved only after both passes finish without throwing. Status codes
 * 400 and 500 map to specific errors; every other failure keeps the default unknown error.
 */
package com.belvara.bijou.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import com.belvara.bijou.OnTaskCompleteListener;
import com.belvara.bijou.data.db.CuratedListDataSource;
import com.belvara.bijou.data.db.ProductDataSource;
import com.belvara.bijou.data.db.ProductSizeStockDataSource;
import com.belvara.bijou.data.model.BijouError;
import com.belvara.bijou.data.model.CuratedList;
import com.belvara.bijou.data.model.Product;
import com.belvara.bijou.data.model.ProductSizeStock;
import com.belvara.bijou.data.model.User;
import com.belvara.bijou.network.ProductApi;
import com.belvara.bijou.network.SimpleHttpResponse;
import com.belvara.bijou.utils.Logger;
import com.belvara.bijou.utils.Prefs;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetCuratedProductsFromServerTask extends AsyncTask<Integer, Void, ArrayList<CuratedList>> {

	public static String RESULT_KEY = "listOfProducts";

	private Context context;
	private OnTaskCompleteListener onTaskCompleteListener;
	/**
	 * Kept as the unknown error unless a 400 or 500 status replaces it, so exceptions and missing
	 * responses report this value.
	 */
	private BijouError error = BijouError.UNKNOWN_ERROR;
	private String errorMessage = null;

	public GetCuratedProductsFromServerTask(Context context, OnTaskCompleteListener onTaskCompleteListener) {
		this.context = context;
		this.onTaskCompleteListener = onTaskCompleteListener;
	}

	@Override
	protected ArrayList<CuratedList> doInBackground(Integer... params) {
		// Any exception while reading the user id or syncing is swallowed and becomes a null
		// result, which triggers the error callback.
		ArrayList<CuratedList> result = null;
		try {
			String userId = User.getUserId(context);
			result = getCuratedListsFromServer(userId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	protected void onPostExecute(ArrayList<CuratedList> result) {
		if (onTaskCompleteListener != null) {
			if (result != null) {
				// Any non-null result counts as success, including an empty list when nothing
				// changed; the listener receives null rather than the lists.
				onTaskCompleteListener.onComplete(null);
			} else {
				onTaskCompleteListener.onError(error, errorMessage == null ? "" : errorMessage);
			}
		}
	}

	private void loadImage(Product product) {
	}

	private ArrayList<CuratedList> getCuratedListsFromServer(String userId) {
		ArrayList<CuratedList> listOfLists = new ArrayList<CuratedList>();
		SimpleHttpResponse response = ProductApi.getCuratedProductLists(userId);

		if (response == null) {
			// error occurred
			return null;
		}
		// get the hash that was received during the last request
		String currentHash = Prefs.getStringFromPref(context, "CurListHash", "");

		// if the request was successful
		if (response.isSuccess()) {

			// if the hash received in the response is the same as that saved previously
			// we do nothing
			if (currentHash.equals(response.getHash())) {
				// Matching hashes skip all work and return the empty list, which onPostExecute
				// treats as success.
				Logger.i("HASHES", "CurListHash is the same");
			} else {
				// otherwise the hash is different so we need to process the request
				JSONObject responseObject = response.toJSONObject();
				if (responseObject == null) {
					// A successful response that doesn't parse as a JSON object also counts as
					// success, and because the hash is left unsaved the next run processes again.
					return listOfLists;
				}

				Logger.i("GetProducts", responseObject.toString());
				// transform {"curatedLists":[{...},{...}]}
				// into ArrayList of CuratedList objects
				JSONArray curatedListArray = responseObject.optJSONArray("curatedLists");

				// When the "curatedLists" key is missing, nothing is written and the hash is not
				// saved, yet an empty success list is still returned.
				if (curatedListArray != null) {
					Logger.i("GetCuratedProductsFromServerTask", "number of lists returned = " + curatedListArray.length());

					// The set relies on Product equality to merge products shared by several
					// lists, so each is inserted only once.
					Set<Product> productSet = new HashSet<Product>();

					CuratedListDataSource clds = new CuratedListDataSource(context);
					try {
						clds.open();
						clds.beginTransaction();
						for (int i = 0; i < curatedListArray.length(); i++) {
							// A malformed entry is skipped on its own, and the transaction is
							// still committed for the remaining lists.
							try {
								JSONObject curatedListJSON = curatedListArray.getJSONObject(i);
								JSONArray productJSONArray = curatedListJSON.getJSONArray("products");
								ArrayList<String> productIds = new ArrayList<String>();
								ArrayList<Product> productList = new ArrayList<Product>();
								for (int ii = 0; ii < productJSONArray.length(); ii++) {
									Product product = new Product(productJSONArray.getJSONObject(ii));
									productList.add(product);
									productIds.add(product.getId());
								}

								String id = curatedListJSON.getString("listUuid");
								String title = curatedListJSON.getString("title");
								String author = curatedListJSON.optString("author");
								String description = curatedListJSON.optString("description");
								String coverImageURL = curatedListJSON.optString("image_url");
								long expiryDate = curatedListJSON.optLong("expires");
								long startDate = curatedListJSON.optLong("created");

								Logger.i("CuratedList", "Description: " + description + "  -  " + "Author: " + author);

								// optString gives the text "null" for a JSON null value, so that
								// and a null string both become an empty cover URL.
								if (coverImageURL == null || coverImageURL.equals("null")) {
									coverImageURL = "";
								}

								CuratedList cl = new CuratedList(id, title, author, description, coverImageURL, productIds, false, expiryDate, startDate);

								Logger.i("CuratedList", "Description: " + cl.getDescription() + "  -  " + "Author: " + cl.getAuthor());

								// A list that the data source does not report as inserted is left
								// out of the result, and its products are not stored.
								if (clds.insertCuratedList(cl)) {
									listOfLists.add(cl);
									productSet.addAll(productList);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						// Reached even when entries were skipped; a failure outside the per-entry
						// catch returns null, and ending the transaction without marking it
						// successful rolls back.
						clds.setTransactionSuccessful();
					} catch (Exception e) {
						e.printStackTrace();
						return null;
					} finally {
						clds.endTransaction();
						clds.close();
					}

					// Products are written in a separate step after the list transaction. An
					// exception here ends the loop and is reported as an error, and the hash below
					// is not saved.
					ProductDataSource pds = new ProductDataSource(context);
					ProductSizeStockDataSource pssds = new ProductSizeStockDataSource(context);

					try {
						pds.open();
						pssds.open();
						for (Product product : productSet) {
							// Size-stock rows are written only for products whose own insert
							// succeeded.
							if (pds.insertProduct(product)) {
								for (ProductSizeStock productSizeStock : product.getProductSizeStocks()) {
									pssds.insert(productSizeStock);
								}
								loadImage(product);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						return null;
					} finally {
						pds.close();
						pssds.close();
					}

					// Written last, so any earlier early return leaves the old hash in place and
					// forces a full reprocess next time.
					Prefs.saveStringToPref(context, "CurListHash", response.getHash());
				}
			}
		} else {
			Logger.w("GetCuratedProductsFromServerTask", "getProductsFromServer Error: " + response.toString());
			if (response.getStatusCode() == 400) {
				error = BijouError.CLIENT_REQUEST_ISSUE;
			} else if (response.getStatusCode() == 500) {
				error = BijouError.SERVER_ISSUE;
			}
			errorMessage = response.toString();
			return null;
		}

		return listOfLists;
	}

}
