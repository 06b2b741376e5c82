/*
 * Holds one catalog product and its per-size stock, built from a server JSON object, from an
 * Android Parcel, or from explicit values. The JSON constructor reads most fields with getString
 * and getJSONArray, so a missing key throws JSONException, while size groups may be absent. The
 * Parcel constructor and writeToParcel must keep the same field order, because Parcel reads are
 * positional. The ProductSizeStock list drives both the user's size choice, kept as an index into
 * that list, and the summary from getOverallStockStatus. Equality and hashing use only the id.
 */
package com.belvara.bijou.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.belvara.bijou.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Product implements Parcelable
{
    /**
     * Summary values returned by getOverallStockStatus.
     */
    public static final int STOCK_OK = 0;
    public static final int STOCK_LOW = 1;
    public static final int STOCK_OUT = 2;

    /**
     * Values for status; setStatus stores any int without checking it against these.
     */
    public static final int STATUS_NONE = 0;
    public static final int STATUS_WISHLIST = 1;
    public static final int STATUS_WISHLIST_SELECTED = 2;
    public static final int STATUS_IN_BAG = 3;
    public static final int STATUS_PURCHASED = 4;
    public static final int STATUS_UNWANTED = -1;

    /**
     * Recreates a Product through the Parcel constructor, which reads fields in the order
     * writeToParcel writes them.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public Product createFromParcel(Parcel in) {
            return new Product(in);
        }

        @Override
        public Product[] newArray(int size) {
            return new Product[size];
        }
    };

    private String id;
    private String sku;
    private String productUrl;
    private String title;
    private String categoryId;
    private String mainImage;
    private ArrayList<String> imageURLs = new ArrayList<>();
    private String shortDesc;
    private String longDesc;
    private String supplierId;
    private String brandId;
    private String color;

    private ArrayList<ProductSizeStock> productSizeStocks;
    private ArrayList<SizeGroup> sizeGroups;

    private Price price;

    /**
     * Starts as STATUS_NONE; the values-based and Parcel constructors overwrite it, the JSON
     * constructor does not.
     */
    private int status = STATUS_NONE;

    /**
     * Position in productSizeStocks of the chosen size; -1 means no choice, and
     * getUserSelectedSize then returns null.
     */
    private int userSelectedSizeIndex = -1;

    private Gender gender;

    /**
     * Stores every argument as given, list references included, so later changes to the caller's
     * lists show through this product.
     */
    public Product(String id, String sku, String productUrl, String title, String categoryId, String mainImage, ArrayList<String> imageURLs, String shortDesc, String longDesc, String supplierId, String brandId, ArrayList<ProductSizeStock> productSizeStocks,
                   ArrayList<SizeGroup> sizeGroups, Price price, int status, Gender gender, int userSelectedSizeIndex, String color) {
        this.id = id;
        this.sku = sku;
        this.productUrl = productUrl;
        this.title = title;
        this.categoryId = categoryId;
        this.mainImage = mainImage;
        this.imageURLs = imageURLs;
        this.shortDesc = shortDesc;
        this.longDesc = longDesc;
        this.supplierId = supplierId;
        this.brandId = brandId;
        this.productSizeStocks = productSizeStocks;
        this.sizeGroups = sizeGroups;
        this.price = price;
        this.status = status;
        this.gender = gender;
        this.color = color;
        this.userSelectedSizeIndex = userSelectedSizeIndex;
    }

    public Product(Parcel in) {
        this.id = in.readString();
        this.sku = in.readString();
        this.productUrl = in.readString();
        this.title = in.readString();
        this.categoryId = in.readString();
        this.mainImage = in.readString();
        // readStringList fills the list created by the field initializer, which has already run
        // when this body starts.
        in.readStringList(this.imageURLs);
        this.shortDesc = in.readString();
        this.longDesc = in.readString();
        this.supplierId = in.readString();
        this.brandId = in.readString();
        this.productSizeStocks = in.readArrayList(ProductSizeStock.class.getClassLoader());
        this.sizeGroups = in.readArrayList(Size.class.getClassLoader());
        this.price = in.readParcelable(Price.class.getClassLoader());
        this.status = in.readInt();
        // gender was written as its toString text, so valueOf only succeeds if that text is a
        // constant name.
        this.gender = Gender.valueOf(in.readString());
        this.userSelectedSizeIndex = in.readInt();
        this.color = in.readString();
    }

    /**
     * Example: a stock array with one entry {size: "M", stock: "low"} gives one ProductSizeStock
     * and preselects index 0; a stock value other than ok, low or out makes StockLevel.valueOf
     * throw IllegalArgumentException.
     */
    public Product(JSONObject productJSON) throws JSONException {
        id = productJSON.getString("productUuid");
        sku = productJSON.getString("supplierProductId");
        productUrl = productJSON.getString("productUrl");
        title = productJSON.getString("title");
        categoryId = productJSON.getString("category");

        shortDesc = productJSON.getString("shortDescription");
        longDesc = productJSON.getString("longDescription");

        supplierId = productJSON.getString("supplier");

        brandId = productJSON.getString("brand");
        color = productJSON.getString("colour");

        setMainImage(productJSON.getString("mainImage"));

        imageURLs = new ArrayList<>();

        JSONArray imagesArray = productJSON.getJSONArray("allImages");

        // Empty strings are skipped, so imageURLs can be shorter than the JSON array.
        for (int i = 0; i < imagesArray.length(); i++) {
            String url = imagesArray.getString(i);
            if (!url.isEmpty()) {
                imageURLs.add(url);
            }
        }

        sizeGroups = new ArrayList<>();

        try
        {
            // optJSONArray gives null when the key is absent and the loop then fails on length();
            // the catch leaves sizeGroups empty, or holding the groups parsed before an unknown
            // name.
            JSONArray sizesGroupsJSON = productJSON.optJSONArray("sizeFamilies");

            for (int i = 0; i < sizesGroupsJSON.length(); i++) {
                sizeGroups.add(SizeGroup.valueOf(sizesGroupsJSON.optString(i)));
            }
        } catch (Exception e) { } // optional data

        productSizeStocks = new ArrayList<>();

        JSONArray sizesJSON = productJSON.getJSONArray("stock");

        for (int i = 0; i < sizesJSON.length(); i++) {
            JSONObject object = sizesJSON.getJSONObject(i);

            String size = object.getString("size");
            String level = object.getString("stock");

            // Each entry carries this product's id, which is why id is read before the stock
            // array.
            ProductSizeStock productSizeStock = new ProductSizeStock(id, new Size(size), StockLevel.valueOf(level));

            productSizeStocks.add(productSizeStock);
        }

        // Sizes are ordered before any index is set, so a selection index refers to the sorted
        // list.
        Utils.sortSizes(productSizeStocks);
        // With exactly one size the choice is made for the user.
        if (productSizeStocks.size() == 1) {
            setUserSizeIndex(0);;
        }

        gender = Gender.valueOf(productJSON.getString("gender"));
        price = new Price(productJSON.getString("price"));
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getSku() {
        return sku;
    }

    public String getProductUrl() {
        return productUrl;
    }

    public String getCategoryId()
    {
        return categoryId;
    }

    public String getMainImage() {
        return mainImage;
    }

    public void setMainImage(String mainImage) {
        this.mainImage = mainImage;
    }

    public ArrayList<String> getImageURLs() {
        return imageURLs;
    }

    public String getShortDesc() {
        return shortDesc;
    }

    public String getLongDesc() {
        return longDesc;
    }

    public String getSupplierId() {
        return supplierId;
    }

    public String getBrandId() {
        return brandId;
    }

    public ArrayList<ProductSizeStock> getProductSizeStocks() {
        return productSizeStocks;
    }

    /**
     * Replaces the list and selects its only entry when it has exactly one; otherwise the previous
     * index is kept.
     */
    public void setProductSizeStocks(ArrayList<ProductSizeStock> productSizeStocks) {
        this.productSizeStocks = productSizeStocks;
        if (productSizeStocks.size() == 1)
        {
            userSelectedSizeIndex = 0;
        }
    }

    public ArrayList<SizeGroup> getSizeGroups() {
        return sizeGroups;
    }

    public Price getPrice() {
        return price;
    }

    public int getStatus() {
        return status;
    }

    public Gender getGender() {
        return gender;
    }

    /**
     * An empty size list returns a new entry with an empty size and ok stock, so callers get a
     * value without any selection; otherwise the chosen entry, or null when the index is negative.
     */
    public ProductSizeStock getUserSelectedSize()
    {
        if (productSizeStocks.size() == 0)
        {
            return new ProductSizeStock(id, new Size(""), StockLevel.ok);
        }
        else
        {
            if (userSelectedSizeIndex >= 0)
            {
                return productSizeStocks.get(userSelectedSizeIndex);
            }
            else
            {
                return null;
            }
        }
    }

    public int getUserSelectedSizeIndex() {
        return userSelectedSizeIndex;
    }

    /**
     * Reduces the per-size levels to STOCK_OK, STOCK_LOW or STOCK_OUT.
     */
    public int getOverallStockStatus() {

        int numberOfSizes = productSizeStocks.size();

        // Also taken by an empty list. Any low size returns STOCK_LOW at once; otherwise outs are
        // counted. Example: 5 sizes with 3 out gives 3 >= 3, STOCK_LOW; 2 out gives STOCK_OK; 0
        // sizes gives 0 == 0, STOCK_OUT. With 2 sizes the second test is at least 0 >= 0, so the
        // result is STOCK_LOW or STOCK_OUT.
        if (numberOfSizes != 1)
        {
            int numberOfOutOfStock = 0;

            for (ProductSizeStock productSizeStock : productSizeStocks)
            {
                if (productSizeStock.getStockLevel().equals(StockLevel.low))
                {
                    return STOCK_LOW;
                }
                else if (productSizeStock.getStockLevel().equals(StockLevel.out))
                {
                    numberOfOutOfStock++;
                }
            }

            int overallStockStatus = STOCK_OK;

            if (numberOfOutOfStock == numberOfSizes)
            {
                overallStockStatus = STOCK_OUT;
            }
            else if (numberOfOutOfStock >= numberOfSizes - 2)
            {
                overallStockStatus = STOCK_LOW;
            }

            return overallStockStatus;
        }
        else
        {
            // A single size maps its level directly: out to STOCK_OUT, low to STOCK_LOW, ok to
            // STOCK_OK.
            int overallStockStatus = STOCK_OK;

            ProductSizeStock productSizeStock = productSizeStocks.get(0);

            if (productSizeStock.getStockLevel().equals(StockLevel.out))
            {
                overallStockStatus = STOCK_OUT;
            }
            else if (productSizeStock.getStockLevel().equals(StockLevel.low))
            {
                overallStockStatus = STOCK_LOW;
            }

            return overallStockStatus;
        }
    }

    public String getColor() {
        return color;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes fields in exactly the order the Parcel constructor reads them; changing one side
     * without the other misreads every later field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.sku);
        dest.writeString(this.productUrl);
        dest.writeString(this.title);
        dest.writeString(this.categoryId);
        dest.writeString(this.mainImage);
        dest.writeStringList(this.imageURLs);
        dest.writeString(this.shortDesc);
        dest.writeString(this.longDesc);
        dest.writeString(this.supplierId);
        dest.writeString(this.brandId);
        dest.writeList(this.productSizeStocks);
        dest.writeList(this.sizeGroups);
        dest.writeParcelable(this.price, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        dest.writeInt(this.status);
        // gender must be non-null here, since toString is called on it.
        dest.writeString(this.gender.toString());
        dest.writeInt(this.userSelectedSizeIndex);
        dest.writeString(this.color);
    }

    public void setUserSizeIndex(int index) {
        userSelectedSizeIndex = index;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * True only for STATUS_WISHLIST_SELECTED, not for plain STATUS_WISHLIST.
     */
    public boolean isSelected() {
        return status == STATUS_WISHLIST_SELECTED;
    }

    public boolean isInBag() {
        return status == STATUS_IN_BAG;
    }

    /**
     * Products with the same id are equal whatever their status, chosen size or price, matching
     * hashCode below.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj != null && (obj instanceof Product)) {
            Product product = (Product) obj;
            return id.equals(product.getId());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
