/*
 * Models a titled, authored list of products with its product ids, a read flag, and creation and
 * expiry times. Ids arrive either as a list or as one string joined by Constants.SEPARATOR, and
 * getProductIdsCSV joins them back the same way. The product objects are attached later through
 * setProductList, and once they are there getCoverImageURL falls back to the first product's
 * image. The whole state, loaded products included, travels as a Parcel.
 */
package com.belvara.bijou.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.belvara.bijou.utils.Constants;

import java.util.ArrayList;

public class CuratedList implements Parcelable {

    private String id;
    private String title;
    private String author;
    private String description;
    private boolean isRead;

    private String coverImageURL; // empty if not provided
    private ArrayList<String> productIds;
    private long expiryTime;
    private long createdTime;
    /**
     * Null after either constructor until setProductList is called.
     */
    private ArrayList<Product> productList;

    public CuratedList(String id, String title, String author, String description, String coverImageURL, ArrayList<String> productIds, boolean isRead, long expiryTime, long createdTime) {
        this.id = id;
        this.title = title;
        this.author = author;
        this.description = description;
        this.coverImageURL = coverImageURL;
        this.productIds = productIds;
        this.expiryTime = expiryTime;
        this.createdTime = createdTime;
        this.isRead = isRead;
    }

    /**
     * Same as the list constructor, but splits productIds on Constants.SEPARATOR, which
     * String.split treats as a regular expression and which drops trailing empty entries.
     */
    public CuratedList(String id, String title, String author, String description, String coverImageURL, String productIds, boolean isRead, long expiryTime, long createdTime) {
        this.id = id;
        this.title = title;
        this.author = author;
        this.description = description;
        this.coverImageURL = coverImageURL;
        this.productIds = toArrayList(productIds);
        this.expiryTime = expiryTime;
        this.createdTime = createdTime;
        this.isRead = isRead;
    }

	/*-- accessors --*/

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getAuthor() {
        return author;
    }

    public String getDescription() {
        return description;
    }

    public String getCoverImageURL() {
        // When no cover was given and products are loaded, the first product's main image is
        // copied into the field, so later calls keep returning it even if the product list
        // changes.
        if (coverImageURL.equals("") && productList != null && productList.size() > 0) {
            this.coverImageURL = productList.get(0).getMainImage();
        }

        return coverImageURL;
    }

    public ArrayList<String> getProductIdsList() {
        return productIds;
    }

    public String[] getProductIdsArray() {
        String[] productIdsArray = new String[productIds.size()];

        for (int i = 0; i < productIds.size(); i++) {
            productIdsArray[i] = productIds.get(i);
        }

        return productIdsArray;
    }

    public ArrayList<Product> getProductList() {
        return productList;
    }

    public long getExpiryTime() {
        return expiryTime;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public boolean isRead() {
        return this.isRead;
    }

    public void setIsRead(boolean isRead) {
        this.isRead = isRead;

    }

    public void removeProductId(String productId) {
        // Removes only the first matching id and does nothing if the id is absent.
        this.productIds.remove(productId);
    }

    public String getProductIdsCSV() {
        if (productIds.size() == 0) {
            return "";
        }

        // Each id is followed by the separator, and the last separator is then cut off; with ids a
        // and b and a separator S, the buffer holds "aSbS" and the result is "aSb".
        StringBuffer buffer = new StringBuffer();
        for (String id : productIds) {
            buffer.append(id);
            buffer.append(Constants.SEPARATOR);
        }

        return buffer.toString().substring(0, buffer.length() - Constants.SEPARATOR.length());
    }

    private ArrayList<String> toArrayList(String pIds) {
        ArrayList<String> productIds = new ArrayList<String>();
        String[] ids = pIds.split(Constants.SEPARATOR);

        for (int i = 0; i < ids.length; i++) {
            productIds.add(ids[i]);
        }

        return productIds;
    }

	/*-- mutators --*/

    public void setProductList(ArrayList<Product> productList) {
        this.productList = productList;
    }
    public void setExpiryTime(long expiryTime) {
        this.expiryTime = expiryTime;
    }
    public void setCoverImageURL(String url) {
        this.coverImageURL = url;
    }

	/*-- parcelable implementation --*/

    public static final Creator CREATOR = new Creator() {
        public CuratedList createFromParcel(Parcel in) {
            return new CuratedList(in);
        }

        public CuratedList[] newArray(int size) {
            return new CuratedList[size];
        }
    };

    /**
     * Reads fields in the exact order writeToParcel writes them; isRead comes back from the 1 or 0
     * int, and products are rebuilt with Product's class loader.
     */
    public CuratedList(Parcel in){
        id = in.readString();
        title = in.readString();
        author = in.readString();
        description = in.readString();
        coverImageURL = in.readString();
        productIds = in.readArrayList(String.class.getClassLoader());
        isRead = in.readInt() == 1;
        expiryTime = in.readLong();
        createdTime = in.readLong();
        productList = in.readArrayList(Product.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(author);
        dest.writeString(description);
        dest.writeString(coverImageURL);
        dest.writeList(productIds);
        dest.writeInt(isRead == true ? 1 : 0);
        dest.writeLong(expiryTime);
        dest.writeLong(createdTime);
        dest.writeList(productList);
    }

}
