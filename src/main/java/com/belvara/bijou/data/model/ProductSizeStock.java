/*
 * Pairs one size of a product with its stock level, carrying the owning product's id and a numeric
 * id. Product builds these from its JSON stock array with the three-argument constructor, which
 * leaves the numeric id at 0; the four-argument constructor sets it. It passes between Android
 * components as a Parcelable, the Parcel constructor reading fields in the order writeToParcel
 * writes them.
 */
package com.belvara.bijou.data.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ProductSizeStock implements Parcelable
{
    public static final Creator CREATOR = new Creator() {
        @Override
        public ProductSizeStock createFromParcel(Parcel in) {
            return new ProductSizeStock(in);
        }

        @Override
        public ProductSizeStock[] newArray(int size) {
            return new ProductSizeStock[size];
        }
    };

    private long id;
    private String productId;
    private Size size ;
    private StockLevel stockLevel;

    public ProductSizeStock(long id, String productId, Size size, StockLevel stockLevel) {
        this.id = id;
        this.productId = productId;
        this.size = size;
        this.stockLevel = stockLevel;
    }

    public ProductSizeStock(String productId, Size size, StockLevel stockLevel) {
        this.productId = productId;
        this.size = size;
        this.stockLevel = stockLevel;
    }

    public ProductSizeStock(Parcel in) {
        id = in.readLong();
        productId = in.readString();
        size = in.readParcelable(Size.class.getClassLoader());
        // The level is written as its name, since StockLevel declares no toString of its own, and
        // read back by valueOf.
        stockLevel = StockLevel.valueOf(in.readString());
    }

    public long getId() {
        return id;
    }

    public String getProductId() {
        return productId;
    }

    public Size getSize() {
        return size;
    }

    public StockLevel getStockLevel() {
        return stockLevel;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(productId);
        dest.writeParcelable(size, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        dest.writeString(stockLevel.toString());
    }
}
