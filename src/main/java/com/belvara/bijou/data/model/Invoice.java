/*
 * Collects a checkout's buyer details, addresses, amounts and products through setters, then turns
 * them into the order request body with toJSON. toJSON leans on getProductsAsJSON, addressToJSON,
 * amount and orEmpty so that nulls become empty strings or zero amounts. The same fields travel
 * between screens as a Parcelable: writeToParcel and the private Parcel constructor must list the
 * fields in the same order, and the orderId is set once payment has produced one.
 */
package com.belvara.bijou.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

/**
 * An order as sent to the server, and after payment the order id it was given. The CVC is not
 * parcelled, so it never travels in an Intent or saved state.
 */
public class Invoice implements Parcelable {

    public static final Creator<Invoice> CREATOR = new Creator<Invoice>() {
        @Override
        public Invoice createFromParcel(Parcel in) {
            return new Invoice(in);
        }

        @Override
        public Invoice[] newArray(int size) {
            return new Invoice[size];
        }
    };

    private String name;
    private String email;
    private boolean storeShippingAddress;
    private Address billingAddress;
    private Address shippingAddress;
    private BigDecimal shippingAmount;
    private BigDecimal total;
    private String cvc;
    private ArrayList<Product> products = new ArrayList<>();
    private String orderId;

    public Invoice() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; adding or moving a field in
     * one without the other shifts every later read. The cvc is not read, so it stays null and
     * toJSON then sends it as an empty string.
     */
    @SuppressWarnings("unchecked")
    private Invoice(Parcel in) {
        name = in.readString();
        email = in.readString();
        // The flag travels as 1 or 0; any other int reads as false.
        storeShippingAddress = in.readInt() == 1;
        billingAddress = in.readParcelable(Address.class.getClassLoader());
        shippingAddress = in.readParcelable(Address.class.getClassLoader());
        shippingAmount = (BigDecimal) in.readSerializable();
        total = (BigDecimal) in.readSerializable();
        // readArrayList returns a raw list, which is why the constructor suppresses unchecked
        // warnings; the Product class loader lets each element be rebuilt.
        products = in.readArrayList(Product.class.getClassLoader());
        orderId = in.readString();
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Never null: "" when no email was set.
     */
    public String getEmail() {
        return orEmpty(email);
    }

    public void setStoreShippingAddress(boolean storeShippingAddress) {
        this.storeShippingAddress = storeShippingAddress;
    }

    public void setBillingAddress(Address billingAddress) {
        this.billingAddress = billingAddress;
    }

    public Address getBillingAddress() {
        return billingAddress;
    }

    public void setShippingAddress(Address shippingAddress) {
        this.shippingAddress = shippingAddress;
    }

    public Address getShippingAddress() {
        return shippingAddress;
    }

    public void setShippingAmount(BigDecimal shippingAmount) {
        this.shippingAmount = shippingAmount;
    }

    public void setTotal(BigDecimal total) {
        this.total = total;
    }

    public BigDecimal getTotal() {
        return total;
    }

    public void setCVC(String cvc) {
        this.cvc = cvc;
    }

    /**
     * The list is kept as given, not copied, so later changes by the caller show up in the invoice
     * and in toJSON.
     */
    public void setProducts(ArrayList<Product> products) {
        this.products = products;
    }

    public ArrayList<Product> getProducts() {
        return products;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getOrderId() {
        return orderId;
    }

    /**
     * The "order" object of POST /{iid}/orders/. A null address leaves its key out; null texts are
     * sent as "".
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("name", orEmpty(name));
        json.put("email", orEmpty(email));
        json.put("storeShippingAddress", storeShippingAddress);
        if (billingAddress != null) {
            json.put("billingAddress", addressToJSON(billingAddress));
        }
        if (shippingAddress != null) {
            json.put("shippingAddress", addressToJSON(shippingAddress));
        }
        // Amounts are sent as fixed two-decimal strings; an unset shipping amount or total goes
        // out as "0.00" rather than failing.
        json.put("shippingAmount", amount(shippingAmount));
        json.put("total", amount(total));
        json.put("cvc", orEmpty(cvc));
        json.put("products", getProductsAsJSON());
        return json;
    }

    /**
     * One {"productUuid","size","price"} object per product; size is the chosen size, "" if none.
     */
    public JSONArray getProductsAsJSON() throws JSONException {
        JSONArray array = new JSONArray();
        // A null product list yields an empty array instead of a NullPointerException.
        if (products == null) {
            return array;
        }
        for (Product product : products) {
            ProductSizeStock size = product.getUserSelectedSize();
            JSONObject json = new JSONObject();
            json.put("productUuid", product.getId());
            // A product without a chosen size is still sent, with size ""; otherwise the size's
            // own toString is the value.
            json.put("size", size == null ? "" : size.getSize().toString());
            // Each product must have a price, since getPrice().getValue() is dereferenced without
            // a check.
            json.put("price", amount(product.getPrice().getValue()));
            array.put(json);
        }
        return array;
    }

    private static JSONObject addressToJSON(Address address) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("street", orEmpty(address.getStreet()));
        json.put("city", orEmpty(address.getCity()));
        json.put("county", orEmpty(address.getCounty()));
        json.put("postcode", orEmpty(address.getPostcode()));
        return json;
    }

    /**
     * Two decimals, no grouping, e.g. "45.00"; null counts as zero.
     */
    private static String amount(BigDecimal value) {
        // Rounds half up to two places: 12.345 gives "12.35", 45 gives "45.00" and null gives
        // "0.00"; toPlainString keeps the result free of exponent notation.
        return (value == null ? BigDecimal.ZERO : value).setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    private static String orEmpty(String text) {
        return text == null ? "" : text;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(email);
        dest.writeInt(storeShippingAddress ? 1 : 0);
        dest.writeParcelable(billingAddress, flags);
        dest.writeParcelable(shippingAddress, flags);
        dest.writeSerializable(shippingAmount);
        dest.writeSerializable(total);
        // Paired with readArrayList in the Parcel constructor; a null list round-trips as null,
        // which getProductsAsJSON tolerates.
        dest.writeList(products);
        dest.writeString(orderId);
    }
}
