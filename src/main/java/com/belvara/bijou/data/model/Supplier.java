/*
 * Holds a shop's id and name, taken either directly or from the server JSON fields "id" and
 * "name", where a missing field becomes an empty string, and passes them between components as a
 * Parcelable.
 */
package com.belvara.bijou.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * A shop that sells the products. Built from the server JSON ("id", "name") or a DB row.
 */
public class Supplier implements Parcelable {

    public static final Creator<Supplier> CREATOR = new Creator<Supplier>() {
        @Override
        public Supplier createFromParcel(Parcel in) {
            // Reads id, then name, the same order writeToParcel writes them; changing the order on
            // either side alone would swap the two fields.
            return new Supplier(in.readString(), in.readString());
        }

        @Override
        public Supplier[] newArray(int size) {
            return new Supplier[size];
        }
    };

    private String id;
    private String name;

    public Supplier(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public Supplier(JSONObject json) {
        this(json.optString("id"), json.optString("name"));
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
    }
}
