/*
 * Builds and sends order and card requests to the shop service, with the installation id in the
 * path. Each payment method wraps its order JSON in an outer "order" object and posts it. Every
 * method returns the raw NetworkClient response, or null when the JSON can't be built or the
 * request throws, so callers must check for null and also check the status code.
 */
package com.belvara.bijou.network;

import com.belvara.bijou.data.model.Invoice;
import com.belvara.bijou.utils.Logger;
import com.stripe.android.model.Token;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentApi {

	public static SimpleHttpResponse sendPaypalPaymentInfo(String paypalconfirmpayment, String installationId, Invoice invoice) {
		SimpleHttpResponse response = null;

		JSONObject jsonParam = new JSONObject();
		try {
			// This order carries only the products and the paypalconfirmpayment id, not the full
			// invoice JSON.
			JSONArray productJSONArray = invoice.getProductsAsJSON();
			JSONObject order = new JSONObject();
			order.put("products", productJSONArray);
			order.put("paymentId", paypalconfirmpayment);

			jsonParam.put("order", order);
			Logger.i("PaymentApi", "sendPaypalPaymentInfo Request:\n" + jsonParam.toString(4));
		} catch (JSONException e) {
			return null;
		}
		
		String url = "https://api.shop.example/the-edit/" + installationId + "/orders/paypal";
		try {
			response = NetworkClient.makePostRequest(url, jsonParam);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}

	public static SimpleHttpResponse deletePaymentCard(String installationId) {
		SimpleHttpResponse response = null;
		String url = "https://api.shop.example/the-edit/" + installationId + "/cards/";
		try {
			// makeDeleteRequest writes no body, so the null argument is not used.
			response = NetworkClient.makeDeleteRequest(url, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}

	public static SimpleHttpResponse makeFollowOnPayment(String installationId, Invoice invoice) {
		SimpleHttpResponse response = null;

		JSONObject jsonParam = new JSONObject();
		try {
			// Posts to the same endpoint as makeInitialPayment; this order has no cardToken, while
			// the initial payment adds one from its token.
			JSONObject order = invoice.toJSON();

			jsonParam.put("order", order);
			Logger.i("PaymentApi", "makeFollowOnPayment Request:\n" + jsonParam.toString(2));
		} catch (JSONException e) {
			return null;
		}

		String url = "https://api.shop.example/the-edit/" + installationId + "/orders/";
		try {
			response = NetworkClient.makePostRequest(url, jsonParam);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}

	public static SimpleHttpResponse makeInitialPayment(String installationID, Token token, Invoice invoice) {
		SimpleHttpResponse response = null;

		JSONObject jsonParam = new JSONObject();
		try {
			JSONObject order = invoice.toJSON();
			// The token's id is added into the invoice JSON itself, beside the other order fields.
			order.put("cardToken", token.getId());

			jsonParam.put("order", order);
			Logger.i("PaymentApi", "makeInitialPayment Request:\n" + jsonParam.toString(2));
		} catch (JSONException e) {
			return null;
		}

		String url = "https://api.shop.example/the-edit/" + installationID + "/orders/";
		try {
			response = NetworkClient.makePostRequest(url, jsonParam);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}
}
