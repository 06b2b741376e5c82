package com.belvara.bijou.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Base64;

import com.belvara.bijou.utils.Logger;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

/**
 * Performs REST Requests and manages Cookies.
 */
public class NetworkClient {
	/**
	 * Return values of getNetworkType.
	 */
	public final static int			CONNECTED_TO_3G		= 0;

	public final static int			CONNECTED_TO_WIFI	= 1;

	public final static int			NOT_CONNECTED		= 2;

	private static final String		REQUEST_CHAR_ENCODING		= "UTF-8";

	/**
	 * Timeouts in milliseconds: 3 s to connect, 60 s to read.
	 */
	private static final int		CONN_TIMEOUT				= 3000;
	private static final int		READ_TIMEOUT				= 60000;
	private static final String		REQUEST_GET					= "GET";
	private static final String		REQUEST_POST				= "POST";
	private static final String		REQUEST_DELETE				= "DELETE";

	private static final String		CONTENT_TYPE_JSON			= "application/json";

	/**
	 * Cookie store for the whole process. It is filled from Set-Cookie on 2xx responses and sent
	 * back as a Cookie header on every later request.
	 */
	private static CookieManager	COOKIE_MANAGER				= new CookieManager();

	private static final String		DEBUG_TAG					= NetworkClient.class.getSimpleName();

	/**
	 * Fetches the active network type
	 * 
	 * @return Returns the int representation of the network that is or is not
	 *         active (0 = GPRS, 1 = WiFi, 2 = Not Active)
	 */
	public static int getNetworkType(Context applicationContext) {

		ConnectivityManager conMan = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (netInfo == null || netInfo.getState() != NetworkInfo.State.CONNECTED) {
			// fall back to WiFi when there is no connected mobile network
			NetworkInfo wifiInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (wifiInfo != null) {
				netInfo = wifiInfo;
			}
		}
		// Returns NOT_CONNECTED when neither network exists or the chosen one is not in the
		// CONNECTED state.
		if (netInfo != null) {
			NetworkInfo.State networkState = netInfo.getState();

			if (networkState == NetworkInfo.State.CONNECTED) {
				if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
					return CONNECTED_TO_3G;
				} else if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
					return CONNECTED_TO_WIFI;
				}
			}
		}
		return NOT_CONNECTED;
	}

	/**
	 * Checks for connectivity
	 * 
	 * @return returns a boolen indicating that the device is connected
	 */
	public static boolean isConnected(Context applicationContext) {
		ConnectivityManager cm = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// A network that is still connecting counts as connected.
		boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
		return isConnected;
	}

	/**
	 * Performs a request to a URL using the HTTP GET method
	 * 
	 * @param uri
	 *            The URL to request
	 * @return The response from the URL
	 * @throws IOException
	 *             thrown if anything goes wrong
	 */
	public static SimpleHttpResponse makeGetRequest(String uri) throws IOException {
		URL url = new URL(uri);
		HttpsURLConnection conn = getConnection(url, REQUEST_GET, null);
		conn.connect();
		return getResponseFromConnection(conn);
	}

	/**
	 * Sends form parameters to a URL using the HTTP POST method
	 * 
	 * @param uri
	 *            The URL to send the parameters to
	 * @return The response the server responds with
	 * @throws IOException
	 */
	public static SimpleHttpResponse makePostRequest(String uri, List<NameValuePair> params) throws IOException {
		URL url = new URL(uri);
		HttpsURLConnection conn = getConnection(url, REQUEST_POST, null);
		// The body is written and its stream closed before the response is read.
		OutputStream os = conn.getOutputStream();
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, REQUEST_CHAR_ENCODING));
		try {
			writer.write(getQuery(params));
			writer.flush();
			writer.close();
			os.close();
		} catch (IOException e) {
			conn.disconnect();
			throw e;
		}
		conn.connect();
		return getResponseFromConnection(conn);
	}

	/**
	 * Sends a JSON String to a URL using the HTTP POST method
	 * 
	 * @param uri
	 *            The URL to send the JSON String to
	 * @return The response the server responds with
	 * @throws IOException
	 */
	public static SimpleHttpResponse makePostRequest(String uri, JSONObject jsonParam) throws IOException {
		URL url = new URL(uri);
		HttpsURLConnection conn = getConnection(url, REQUEST_POST, CONTENT_TYPE_JSON);
		OutputStream os = conn.getOutputStream();
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, REQUEST_CHAR_ENCODING));
		try {
			writer.write(jsonParam.toString());
			writer.flush();
			writer.close();
			os.close();
		} catch (IOException e) {
			conn.disconnect();
			throw e;
		}
		conn.connect();
		return getResponseFromConnection(conn);
	}
	
	/**
	 * Performs a request to a URL using the HTTP DELETE method; no body is sent
	 * 
	 * @param uri
	 *            The URL to request
	 * @return The response the server responds with
	 * @throws IOException
	 */
	public static SimpleHttpResponse makeDeleteRequest(String uri, JSONObject jsonParam) throws IOException {
		URL url = new URL(uri);
		HttpsURLConnection conn = getConnection(url, REQUEST_DELETE, CONTENT_TYPE_JSON);
		conn.connect();
		return getResponseFromConnection(conn);
	}

	/**
	 * Generates the HttpURLConnNection to perform the request
	 */
	private static HttpsURLConnection getConnection(URL url, String connectionMethod, String contentType) throws IOException {
		// Each call installs a new accept-all manager as the default CookieHandler for the whole
		// JVM. The Cookie header itself comes from COOKIE_MANAGER.
		CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
		HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
		setConnectionParams(conn, connectionMethod, contentType);
		return conn;
	}

	/**
	 * Sets the parameters of the HttpURLConnection instance created by a
	 * request
	 */
	private static void setConnectionParams(HttpsURLConnection conn, String connectionMethod, String contentType) throws ProtocolException {
		String encodedAuthorization = Base64.encodeToString("android:YOUR_API_PASSWORD".getBytes(), Base64.NO_WRAP);

		// Every request carries HTTP Basic credentials, Base64-encoded.
		conn.setRequestProperty("Authorization", "Basic " + encodedAuthorization);
		conn.setReadTimeout(READ_TIMEOUT);
		conn.setConnectTimeout(CONN_TIMEOUT);
		conn.setRequestMethod(connectionMethod);
		conn.setDoInput(true);
		// This setter is static, so it applies to every HttpURLConnection in the process.
		HttpsURLConnection.setFollowRedirects(true);

		if (connectionMethod.equals(REQUEST_POST)) {
			// A chunk length of 0 picks the default size, so the body streams without a
			// Content-Length. This must be set before the output stream is opened.
			conn.setChunkedStreamingMode(0);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
		}
		if (contentType != null) {
			conn.setRequestProperty("Content-Type", contentType);
		}

		if (COOKIE_MANAGER.getCookieStore().getCookies().size() > 0) {
			// Stored cookies are joined with "; ", each written by HttpCookie.toString.
			conn.setRequestProperty("Cookie", TextUtils.join("; ", COOKIE_MANAGER.getCookieStore().getCookies()));
			Logger.w("Cookie-Sending", COOKIE_MANAGER.getCookieStore().getCookies().size() + " cookie(s)");
		}
	}

	/**
	 * Perform the actual request after performing the setup on our
	 * HttpsURLConnection, normally call setConnectionParams before calling
	 * this
	 */
	private static SimpleHttpResponse getResponseFromConnection(HttpsURLConnection conn) throws IOException {
		InputStream is = null;
		try {
			SimpleHttpResponse ret = null;
			Logger.i(DEBUG_TAG, "Request URL: " + conn.getURL().toString());
			int response = conn.getResponseCode();
			Logger.i(DEBUG_TAG, "The response is: " + response + " - " + conn.getResponseMessage());
			// Only 2xx responses are read from the input stream and have their cookies stored.
			// Other statuses read the error stream, which can be null.
			if (response >= 200 && response < 300) {
				is = conn.getInputStream();
				// check for cookies
				List<String> cookiesHeader = conn.getHeaderFields().get("Set-Cookie");
				if (cookiesHeader != null) {
					for (String cookie : cookiesHeader) {
						Logger.w("Cookies-Revieced", "" + HttpCookie.parse(cookie).get(0).getName());
						// Only the first cookie parsed from each header is kept. A null URI stores
						// it independent of the host.
						COOKIE_MANAGER.getCookieStore().add(null, HttpCookie.parse(cookie).get(0));
					}
				}
			} else {
				is = conn.getErrorStream();
			}
			// A null stream gives an empty body instead of an exception.
			ret = new SimpleHttpResponse(response, toByteArray(is));
			conn.disconnect();
			return ret;
		} finally {
			if (is != null) {
				is.close();
			}
		}
	}

	/**
	 * Converts a list of name value pair parameters into a String to be used
	 * for a POST request.
	 * 
	 * @param params
	 *            The parameters to POST
	 * @return The query String that may be used by the OutputStream of the
	 *         URLConnection.
	 * @throws UnsupportedEncodingException
	 *             Thrown if the String could not be compiled
	 */
	private static String getQuery(List<NameValuePair> params) throws UnsupportedEncodingException {
		// Pairs are URL-encoded and joined with "&". For example, ("a b", "x&y") becomes
		// "a+b=x%26y". An empty list gives "".
		StringBuilder result = new StringBuilder();
		boolean first = true;
		for (NameValuePair pair : params) {
			if (first)
				first = false;
			else
				result.append("&");
			result.append(URLEncoder.encode(pair.getName(), REQUEST_CHAR_ENCODING));
			result.append("=");
			result.append(URLEncoder.encode(pair.getValue(), REQUEST_CHAR_ENCODING));
		}
		return result.toString();
	}

	/**
	 * Reads one byte at a time until end of stream. A null stream gives an empty array.
	 */
	private static byte[] toByteArray(InputStream is) throws IOException {
		byte[] ret = null;
		if (is == null) {
			ret = new byte[0];
		} else {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int next = is.read();
			while (next != -1) {
				baos.write(next);
				next = is.read();
			}
			ret = baos.toByteArray();
		}
		return ret;
	}
}
