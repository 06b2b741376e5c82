/*
 * Static helpers for two calls to the shop service: registering a device's push id with its
 * enabled notification types, and fetching the FAQs. Each returns the NetworkClient response,
 * which also carries non-2xx statuses. It returns null when the body can't be built or the request
 * throws.
 */
package com.belvara.bijou.network;

import com.belvara.bijou.data.model.Notifier;
import com.belvara.bijou.utils.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GenericApi {

	public static SimpleHttpResponse registerForPushNotifications(String installationID, String gcmRegistrationId, ArrayList<Notifier.NotificationType> activeNotificationTypes) {
		SimpleHttpResponse response = null;

		JSONObject jsonParam = new JSONObject();
		try {
			// The body is {pushId, network, allowed}, where allowed holds each type's value(); an
			// empty list sends an empty array.
			jsonParam.put("pushId", gcmRegistrationId);
			jsonParam.put("network", "gcm");
			JSONArray allowedArray = new JSONArray();
			for( Notifier.NotificationType type : activeNotificationTypes ){
				allowedArray.put(type.value());
			}
			jsonParam.put("allowed", allowedArray);
			Logger.i("GenericApi", "registerForPushNotifications Request:\n" + jsonParam.toString(2));
		} catch (JSONException e1) {
			return null;
		}

		String url = "https://api.shop.example/the-edit/" + installationID + "/notifications/settings/";
		try {
			response = NetworkClient.makePostRequest(url, jsonParam);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}

	public static SimpleHttpResponse fetchFAQs() {
		SimpleHttpResponse response = null;
		String url = "https://api.shop.example/the-edit/faqs/";
		try {
			response = NetworkClient.makeGetRequest(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}

}
