/*
 * Builds the product, catalogue and stock requests sent to the shop service. Per-installation
 * calls put the installation id in the path. The product query and the action log post JSON
 * bodies, while the catalogue lists and stock checks are plain GETs. The first five methods return
 * null when the JSON cannot be built or the request throws. The last three instead return a 404
 * with an empty body, so their result is never null.
 */
package com.belvara.bijou.network;

import com.belvara.bijou.data.model.Action;
import com.belvara.bijou.data.model.Filter;
import com.belvara.bijou.utils.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductApi {

	public static SimpleHttpResponse getListOfProducts(String installationId, int numberOfItems,
			Filter filter, ArrayList<String> excludedIds) {

		SimpleHttpResponse response = null;

		JSONObject jsonParam = new JSONObject();
		try {
			JSONObject filterJSON = filter.toJSON();
			// The excluded ids go into the filter as a "not" array only when there is at least
			// one. For example, ["a","b"] gives filters.not = ["a","b"], while an empty list
			// leaves the filter unchanged.
			if(excludedIds.size()>0){
				JSONArray excludedArray = new JSONArray();
				for(int i=0; i<excludedIds.size(); i++){
					excludedArray.put(excludedIds.get(i));
				}
				filterJSON.put("not", excludedArray);
			}
			jsonParam.put("n", numberOfItems);
			jsonParam.put("filters", filterJSON);

			Logger.i("ProductApi", "getListOfProducts Request:\n" + jsonParam.toString(2));
		} catch (JSONException e1) {
			return null;
		}

		String url = "https://api.shop.example/the-edit/" + installationId + "/products";
		try {
			response = NetworkClient.makePostRequest(url, jsonParam);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}

	public static SimpleHttpResponse sendActions(String installationId, ArrayList<Action> actions) {

		JSONObject jsonParam = new JSONObject();
		JSONArray actionsJSON = new JSONArray();
		SimpleHttpResponse response = null;
		try {
			// Each action's toJSON is appended in list order; an empty list still posts
			// {"actions": []}.
			for(int i=0; i<actions.size(); i++){
				actionsJSON.put(actions.get(i).toJSON());
			}

			jsonParam.put("actions", actionsJSON);

			Logger.i("ProductApi", "sendActions Request:\n" + jsonParam.toString(2));
		} catch (JSONException e1) {
			return null;
		}
		String url = "https://api.shop.example/the-edit/" + installationId + "/actions";
		try {
			response = NetworkClient.makePostRequest(url, jsonParam);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}

	public static SimpleHttpResponse getListOfSuppliers() {
		SimpleHttpResponse response = null;
		String url = "https://api.shop.example/the-edit/suppliers/";
		try {
			response = NetworkClient.makeGetRequest(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}

	public static SimpleHttpResponse getListOfBrands() {
		SimpleHttpResponse response = null;
		String url = "https://api.shop.example/the-edit/brands/";
		try {
			response = NetworkClient.makeGetRequest(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}

	public static SimpleHttpResponse getListOfCategories() {
		SimpleHttpResponse response = null;
		String url = "https://api.shop.example/the-edit/categories/";
		try {
			response = NetworkClient.makeGetRequest(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}

	public static SimpleHttpResponse getCuratedProductLists(String installationId) {
		SimpleHttpResponse response = null;
		// The POST carries an empty JSON object as its body.
		JSONObject jsonParam = new JSONObject();
		String url = "https://api.shop.example/the-edit/" + installationId + "/curated-lists/";
		try {
			response = NetworkClient.makePostRequest(url, jsonParam);
		} catch (Exception e) {
			e.printStackTrace();
			// A thrown request is reported as a 404 with an empty body, so callers handle it like
			// a missing resource rather than a null.
			response = new SimpleHttpResponse(404, "".getBytes());
		}
		return response;
	}

	public static SimpleHttpResponse getShoppingBagStockLevel(String installationId) {
		SimpleHttpResponse response = null;
		// A GET per installation; the same 404 fallback applies when it throws.
		String url = "https://api.shop.example/the-edit/" + installationId + "/shoppingbag/";
		try {
			response = NetworkClient.makeGetRequest(url);
		} catch (Exception e) {
			e.printStackTrace();
			response = new SimpleHttpResponse(404, "".getBytes());
		}
		return response;
	}

	public static SimpleHttpResponse getProductStockLevel(String productId) {
		SimpleHttpResponse response = null;
		// The product id is appended to the path as given, with no encoding.
		String url = "https://api.shop.example/the-edit/stock/" + productId;
		try {
			response = NetworkClient.makeGetRequest(url);
		} catch (Exception e) {
			e.printStackTrace();
			response = new SimpleHttpResponse(404, "".getBytes());
		}
		return response;
	}
}
