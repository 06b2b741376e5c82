package com.belvara.bijou.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * A postal address (shipping or card billing). The id is the DB row id, 0 until it is stored.
 */
public class Address implements Parcelable {

    public static final Creator<Address> CREATOR = new Creator<Address>() {
        @Override
        public Address createFromParcel(Parcel in) {
            return new Address(in.readLong(), in.readString(), in.readString(), in.readString(), in.readString());
        }

        @Override
        public Address[] newArray(int size) {
            return new Address[size];
        }
    };

    private long id;
    private String street;
    private String city;
    private String county;
    private String postcode;

    public Address(long id, String street, String city, String county, String postcode) {
        this.id = id;
        this.street = street;
        this.city = city;
        this.county = county;
        this.postcode = postcode;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getStreet() {
        return street;
    }

    public String getCity() {
        return city;
    }

    public String getCounty() {
        return county;
    }

    public String getPostcode() {
        return postcode;
    }

    /**
     * One line, used as the spinner label, e.g. "1 High St, London, Greater London, N1 1AA".
     */
    @Override
    public String toString() {
        return street + ", " + city + ", " + county + ", " + postcode;
    }

    /**
     * One line per field, for the order summaries.
     */
    public String toStringFull() {
        return street + "\n" + city + "\n" + county + "\n" + postcode;
    }

    /**
     * The id is compared too: two stored rows with the same text are different addresses, so
     * removing one from a list must not remove the other.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Address)) {
            return false;
        }
        Address other = (Address) o;
        return id == other.id
                && Objects.equals(street, other.street)
                && Objects.equals(city, other.city)
                && Objects.equals(county, other.county)
                && Objects.equals(postcode, other.postcode);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, street, city, county, postcode);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(street);
        dest.writeString(city);
        dest.writeString(county);
        dest.writeString(postcode);
    }
}
