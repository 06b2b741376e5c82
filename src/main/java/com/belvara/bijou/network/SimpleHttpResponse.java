/*
 * Holds an HTTP status code with the raw response body bytes and offers views over them: a 2xx
 * success test, a SHA-256 digest, and parsing of the body as JSON. toString decodes the bytes with
 * the platform default charset, and toJSONObject and toJSONArray parse that string, so getError
 * depends on the same decoding. A parse failure is printed and gives a null result instead of an
 * exception.
 */
package com.belvara.bijou.network;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SimpleHttpResponse {

    private int statusCode = -1;
    private byte[] response = null;

    public SimpleHttpResponse(int statusCode, byte[] response) {
        this.statusCode = statusCode;
        this.response = response;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public byte[] getResponse() {
        return response;
    }

    public void setResponse(byte[] response) {
        this.response = response;
    }

    public boolean isSuccess() {
        // Half-open range: 200 and 299 count as success, 199 and 300 do not.
        return statusCode >= 200 && statusCode < 300;
    }

    public String getHash() {
        String hash = "";

        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(response);
            // The 32 digest bytes are decoded as characters with the default charset, not
            // hex-encoded, so the string can hold unprintable characters.
            hash = new String(md.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return hash;
    }

    public String getError() {
        JSONObject obj = toJSONObject();
        String error;
        if (obj != null) {
            // optString gives an empty string when the key is absent, so each path returns a
            // non-null string.
            error = obj.optString("error");
        } else {
            error = "";
        }
        return error;
    }

    @Override
    public String toString() {
        String jsonString = new String(response);
        return jsonString;
    }

    public JSONObject toJSONObject() {
        JSONObject jsonObject = null;
        if (response == null) {
            jsonObject = null;
        } else {
            try {
                jsonObject = new JSONObject(toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonObject;
    }

    public JSONArray toJSONArray() {
        JSONArray jsonArray = null;
        if (response == null) {
            jsonArray = null;
        } else {
            try {
                jsonArray = new JSONArray(toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonArray;
    }
}
