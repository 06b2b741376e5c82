/*
 * Represents one user action on a product, stamped with a time in milliseconds, and carries it in
 * two forms: JSON for sending, which uses the type's wire string, and an Android Parcel, which
 * uses the enum constant name. Both forms hold the same three fields, but their keys and type
 * encoding differ, so one form cannot be read as the other.
 */
package com.belvara.bijou.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.belvara.bijou.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class Action implements Parcelable{

    private String productId;
    private ActionType type;
    private long timestamp;

    public Action(String productId, ActionType type, long timestamp){
        this.productId = productId;
        this.type = type;
        this.timestamp = timestamp;
    }

    /**
     * Creates an action whose timestamp is taken from the current system time
     */
    public Action(String productId, ActionType type){
        this.productId = productId;
        this.type = type;
        this.timestamp = Utils.getCurrentTimeInMilliseconds();
    }

    public String getProductId() {
        return productId;
    }

    public ActionType getType() {
        return type;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Keys are productUuid, action and dateTime; for example SWIPE_RIGHT at 1000 becomes
     * productUuid set to the id, action "rightSwipe" and dateTime 1000.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();

        json.put("productUuid", productId);
        json.put("action", type.getValue());
        json.put("dateTime", timestamp);

        return json;
    }


    /*-----Parcelable Implementation-----*/
    public static final Creator CREATOR = new Creator() {
        public Action createFromParcel(Parcel in) {
            return new Action(in);
        }

        public Action[] newArray(int size) {
            return new Action[size];
        }
    };

    /**
     * Reads the fields in the exact order writeToParcel writes them; the type comes back through
     * valueOf on the constant name, which throws IllegalArgumentException when the name matches no
     * ActionType constant.
     */
    public Action(Parcel in){
        productId = in.readString();
        type = ActionType.valueOf(in.readString());
        timestamp = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(productId);
        dest.writeString(type.toString());
        dest.writeLong(timestamp);
    }
    /*-----Parcelable Implementation-----*/
}
