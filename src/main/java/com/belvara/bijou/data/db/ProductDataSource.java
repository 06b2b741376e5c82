package com.belvara.bijou.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.belvara.bijou.data.model.Category;
import com.belvara.bijou.data.model.Filter;
import com.belvara.bijou.data.model.Gender;
import com.belvara.bijou.data.model.Price;
import com.belvara.bijou.data.model.Product;
import com.belvara.bijou.data.model.ProductSizeStock;
import com.belvara.bijou.data.model.Size;
import com.belvara.bijou.data.model.SizeGroup;
import com.belvara.bijou.data.model.StockLevel;
import com.belvara.bijou.utils.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

/**
 * Reads and writes the Product table. Build it from a Context and call open() before any query, or
 * pass an open database; with the second constructor dbHelper stays null, so open() and close()
 * must not be called.
 */
public class ProductDataSource {
    private static final String TAG = "ProductDataSource";
    /**
     * Joins list values into one TEXT column. String.split reads it as a regex, but '@' and '-'
     * outside a character class match literally. A value that contains this sequence comes back as
     * extra items.
     */
    private static final String CSV_DELIMINTER = "@@@---@@@";

    private SQLiteHelper dbHelper;
    private SQLiteDatabase database;

    // Database fields
    public static final String TABLE_NAME = "Product";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_SKU = "sku";
    public static final String COLUMN_URL = "url";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_CATEGORY_ID = "categoryId";
    public static final String COLUMN_MAIN_IMAGE = "mainImage";
    public static final String COLUMN_IMAGES = "images";
    public static final String COLUMN_SHORT_DESC = "shortDesc";
    public static final String COLUMN_LONG_DESC = "longDesc";
    public static final String COLUMN_SUPPLIER_ID = "supplierId";
    public static final String COLUMN_BRAND_ID = "brandId";
    @Deprecated
    public static final String COLUMN_SIZES_CSV = "sizesCSV"; // No longer in use. See COLUMN_SIZE_GROUPS_CSV below
    public static final String COLUMN_SIZE_GROUPS_CSV = "sizeGroups";
    public static final String COLUMN_PRICE = "price";
    public static final String COLUMN_PRICE_UNIT = "priceUnit";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_GENDER = "gender";
    public static final String COLUMN_USER_SELECTED_SIZE_INDEX = "userSizeIndex";
    public static final String COLUMN_COLOR = "color";

    // Database creation SQL statement
    public static final String DATABASE_CREATE = "create table "
            + TABLE_NAME + "(" +
            COLUMN_ID + " TEXT NOT NULL PRIMARY KEY, " +
            COLUMN_SKU + " TEXT NOT NULL, " +
            COLUMN_URL + " TEXT NOT NULL, " +
            COLUMN_TITLE + " TEXT NOT NULL, " +
            COLUMN_CATEGORY_ID + " TEXT NOT NULL, " +
            COLUMN_MAIN_IMAGE + " TEXT NOT NULL, " +
            COLUMN_IMAGES + " TEXT NOT NULL, " +
            COLUMN_SHORT_DESC + " TEXT NOT NULL, " +
            COLUMN_LONG_DESC + " TEXT NOT NULL, " +
            COLUMN_SUPPLIER_ID + " TEXT NOT NULL, " +
            COLUMN_BRAND_ID + " TEXT NOT NULL, " +
            COLUMN_SIZES_CSV + " TEXT NOT NULL, " + // No longer in use, kept for older users who currently have it
            COLUMN_SIZE_GROUPS_CSV + " TEXT NOT NULL, " +
            COLUMN_PRICE + " REAL NOT NULL, " +
            COLUMN_PRICE_UNIT + " TEXT NOT NULL, " +
            COLUMN_STATUS + " INTEGER NOT NULL, " +
            COLUMN_GENDER + " TEXT NOT NULL, " +
            COLUMN_COLOR + " TEXT NOT NULL, " +
            COLUMN_USER_SELECTED_SIZE_INDEX + " INTEGER NOT NULL " +
            ");";

    /**
     * Create an instance of this data source from a context
     *
     * @param context
     */
    public ProductDataSource(Context context) {
        // Nothing is opened here, so database stays null until open().
        dbHelper = new SQLiteHelper(context);
    }

    /**
     * Create an instance of this data source from an already opened database
     *
     * @param databaseFile the database
     */
    public ProductDataSource(SQLiteDatabase databaseFile) {
        // The caller keeps ownership of this database and closes it.
        database = databaseFile;
    }

    /**
     * Open the database connection
     *
     * @throws SQLException
     */
    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Close the database connection
     */
    public void close() {
        dbHelper.close();
    }

    /**
     * Begin a transaction on this database
     */
    public void beginTransaction() {
        database.beginTransaction();
    }

    /**
     * Note this must be called after @beginTransaction() is called
     * <p/>
     * Marks the current transaction as successful. If it is not marked, the changes will be reverted.
     */
    public void setTransactionSuccessful() {
        database.setTransactionSuccessful();
    }

    /**
     * Ends the transaction. It looks at the @setTransactionSuccessful() flag to determine to commit or revert the transaction
     */
    public void endTransaction() {
        database.endTransaction();
    }

    /**
     * Converts an array list of strings into one single CSV string
     *
     * @param arrayList
     * @return
     */
    private String stringsToCSV(ArrayList<String> arrayList) {
        // A null or empty list gives "", which still satisfies the NOT NULL columns.
        String combinedString = "";

        if (arrayList != null && arrayList.size() != 0) {
            StringBuilder buffer = new StringBuilder();

            for (String value : arrayList) {
                buffer.append(value).append(CSV_DELIMINTER);
            }
            // Drops the trailing delimiter, so ["a", "b"] becomes "a@@@---@@@b".
            combinedString = buffer.toString().substring(0, buffer.length() - CSV_DELIMINTER.length());
        }

        return combinedString;
    }

    /**
     * Converts an array list of SizeGroup objects into one single CSV string
     *
     * @param arrayList an array list of SizeGroup objects
     * @return the CSV string representation of the array list
     */
    private String sizegroupsToCSV(ArrayList<SizeGroup> arrayList) {
        // The round trip through getProductFromCursor only works while SizeGroup.toString()
        // returns the constant name that SizeGroup.valueOf expects.
        String combinedString = "";

        if (arrayList != null && arrayList.size() != 0) {
            StringBuilder buffer = new StringBuilder();

            for (SizeGroup value : arrayList) {
                buffer.append(value.toString()).append(CSV_DELIMINTER);
            }
            combinedString = buffer.toString().substring(0, buffer.length() - CSV_DELIMINTER.length());
        }

        return combinedString;
    }

    /**
     * Converts something like "shirts@@@---@@@pants" to base ["shirts", "pants"]
     *
     * @param value
     * @return
     */
    private ArrayList<String> toArraylist(String value) {
        // "" splits to [""], so an empty image list reads back as one empty string. split also
        // drops trailing empty items, and a null value throws.
        String[] arrayOfString = value.split(CSV_DELIMINTER);
        ArrayList<String> base = new ArrayList<>();
        Collections.addAll(base, arrayOfString);
        return base;
    }


    /**
     * Gets the product from a cursor at its current position
     *
     * @param cursor
     * @return
     */
    private Product getProductFromCursor(Cursor cursor) {
        String id;
        String sku;
        String url;
        String title;
        String categoryId;
        String mainImage;
        ArrayList<String> imageURLs;
        String shortDesc;
        String longDesc;
        String supplierId;
        String brandId;
        ArrayList<ProductSizeStock> sizes;
        ArrayList<SizeGroup> sizeGroups;
        Price price;
        int status;
        Gender gender;
        String color;

        int userSelectedSizeIndex;

        // This id links the row to its size stock rows below.
        id = cursor.getString(cursor.getColumnIndex(COLUMN_ID));
        sku = cursor.getString(cursor.getColumnIndex(COLUMN_SKU));
        url = cursor.getString(cursor.getColumnIndex(COLUMN_URL));
        title = cursor.getString(cursor.getColumnIndex(COLUMN_TITLE));
        categoryId = cursor.getString(cursor.getColumnIndex(COLUMN_CATEGORY_ID));
        mainImage = cursor.getString(cursor.getColumnIndex(COLUMN_MAIN_IMAGE));

        String imageMainCsv = cursor.getString(cursor.getColumnIndex(COLUMN_IMAGES));
        imageURLs = toArraylist(imageMainCsv);

        shortDesc = cursor.getString(cursor.getColumnIndex(COLUMN_SHORT_DESC));
        longDesc = cursor.getString(cursor.getColumnIndex(COLUMN_LONG_DESC));
        supplierId = cursor.getString(cursor.getColumnIndex(COLUMN_SUPPLIER_ID));
        brandId = cursor.getString(cursor.getColumnIndex(COLUMN_BRAND_ID));
        color = cursor.getString(cursor.getColumnIndex(COLUMN_COLOR));

        // Get price
        String rawPrice = cursor.getString(cursor.getColumnIndex(COLUMN_PRICE));
        String unit = cursor.getString(cursor.getColumnIndex(COLUMN_PRICE_UNIT));
        price = new Price(unit, rawPrice);

        status = cursor.getInt(cursor.getColumnIndex(COLUMN_STATUS));
        userSelectedSizeIndex = cursor.getInt(cursor.getColumnIndex(COLUMN_USER_SELECTED_SIZE_INDEX));

        String sizeGroupsCSV = cursor.getString(cursor.getColumnIndex(COLUMN_SIZE_GROUPS_CSV));
        if (sizeGroupsCSV == null) {
            sizeGroupsCSV = ""; // The size groups value may be missing
        }
        String[] sizeGroupsArray = sizeGroupsCSV.split(CSV_DELIMINTER);
        sizeGroups = new ArrayList<>(sizeGroupsArray.length);
        for (String sizeGroupName : sizeGroupsArray) {
            // Skips the " " placeholder and the single empty item that an empty string splits
            // into. Any other name must be an exact SizeGroup constant, or valueOf throws
            // IllegalArgumentException.
            if (!sizeGroupName.equals(" ") && !sizeGroupName.isEmpty()) { // " " represents null
                sizeGroups.add(SizeGroup.valueOf(sizeGroupName));
            }
        }

        // The stored gender must be an exact Gender constant name, or valueOf throws.
        gender = Gender.valueOf(cursor.getString(cursor.getColumnIndex(COLUMN_GENDER)));

        sizes = new ArrayList<>();
        String colsize[] = new String[]{
                ProductSizeStockDataSource.COLUMN_ID,
                ProductSizeStockDataSource.COLUMN_SIZE,
                ProductSizeStockDataSource.COLUMN_STOCK_LEVEL
        };
        // Uses this data source's database, so it must already be open. Ordering by _id keeps the
        // sizes in ascending row id order.
        Cursor cursor2 = database.query(ProductSizeStockDataSource.TABLE_NAME,
                colsize,
                ProductSizeStockDataSource.COLUMN_PRODUCT_ID + "= ?",
                new String[]{id},
                null, null,
                ProductSizeStockDataSource.COLUMN_ID + " ASC");

        try {
            if (cursor2 != null && cursor2.moveToFirst()) {
                do {
                    long Id = cursor2.getLong(cursor2.getColumnIndex(ProductSizeStockDataSource.COLUMN_ID));
                    String size = cursor2.getString(cursor2.getColumnIndex(ProductSizeStockDataSource.COLUMN_SIZE));
                    String level = cursor2.getString(cursor2.getColumnIndex(ProductSizeStockDataSource.COLUMN_STOCK_LEVEL));

                    // The stored stock level must be an exact StockLevel constant name, or valueOf
                    // throws.
                    sizes.add(new ProductSizeStock(Id, id, new Size(size), StockLevel.valueOf(level)));
                } while (cursor2.moveToNext());
            }
        } finally {
            if (cursor2 != null) {
                cursor2.close();
            }
        }
        return new Product(id,
                sku,
                url,
                title,
                categoryId,
                mainImage,
                imageURLs,
                shortDesc,
                longDesc,
                supplierId,
                brandId,
                sizes,
                sizeGroups,
                price,
                status,
                gender,
                userSelectedSizeIndex,
                color);
    }

    /**
     * Insert a new product to the database. If the Product already exists the existing row is kept
     *
     * @param product the new Product to insert to the database
     * @return whether the insertion was successful of not
     */
    public boolean insertProduct(Product product) {
        ContentValues values = new ContentValues();

        values.put(COLUMN_ID, product.getId());
        values.put(COLUMN_SKU, product.getSku());
        values.put(COLUMN_URL, product.getProductUrl());
        values.put(COLUMN_TITLE, product.getTitle());
        values.put(COLUMN_CATEGORY_ID, product.getCategoryId());
        values.put(COLUMN_MAIN_IMAGE, product.getMainImage());
        values.put(COLUMN_IMAGES, stringsToCSV(product.getImageURLs()));
        values.put(COLUMN_SHORT_DESC, product.getShortDesc());
        values.put(COLUMN_LONG_DESC, product.getLongDesc());
        values.put(COLUMN_SUPPLIER_ID, product.getSupplierId());
        values.put(COLUMN_BRAND_ID, product.getBrandId());
        values.put(COLUMN_COLOR, product.getColor());
        values.put(COLUMN_SIZE_GROUPS_CSV, sizegroupsToCSV(product.getSizeGroups()));
        // The raw price goes into a REAL column and is read back as a string in
        // getProductFromCursor.
        values.put(COLUMN_PRICE, product.getPrice().getRawValue());
        values.put(COLUMN_PRICE_UNIT, product.getPrice().getUnit());
        values.put(COLUMN_STATUS, product.getStatus());
        values.put(COLUMN_GENDER, product.getGender().toString());
        values.put(COLUMN_USER_SELECTED_SIZE_INDEX, product.getUserSelectedSizeIndex());

        // Keep this around for the legacy schema ( to satisfy NOT NULL Constraint)
        values.put(COLUMN_SIZES_CSV, " ");

        // With CONFLICT_IGNORE, a row that already has this _id is left unchanged rather than
        // replaced.
        long updateId = database.insertWithOnConflict(TABLE_NAME,
                null,
                values,
                SQLiteDatabase.CONFLICT_IGNORE);
        return updateId != -1;
    }

    /**
     * Get a Product that corresponds to the product id
     *
     * @param productId the product id of the expected Product
     * @return a product that corresponds to the product id
     */
    public Product getProduct(String productId) {

        Product product = null;

        Cursor cursor = database.query(TABLE_NAME,
                null,
                COLUMN_ID + "= ?",
                new String[]{productId},
                null, null, null);
        if (cursor.moveToFirst()) {
            product = getProductFromCursor(cursor);
        }
        cursor.close();

        return product;
    }

    /**
     * Reads the legacy sizes CSV column of every product
     *
     * @return the sizes of each product, keyed by product id
     */
    public HashMap<String, ArrayList<Size>> getOldListOfProductSizes() {
        HashMap<String, ArrayList<Size>> productSizesList = new HashMap<>();
        ArrayList<Size> productSizes;
        // The two columns are passed as one projection string. They are read by position below: 0
        // is the id and 1 is the CSV.
        Cursor cursor = database.query(TABLE_NAME,
                new String[]{COLUMN_ID + ", " + COLUMN_SIZES_CSV},
                null, null, null, null, null);

        if (cursor != null && cursor.moveToFirst()) {
            do {
                String id = cursor.getString(0);
                String[] sizesArray = cursor.getString(1).split(CSV_DELIMINTER); // eg: " @@@---@@@ S @@@---@@@ M @@@---@@@ L @@@---@@@ "

                // Construct the productSizes
                productSizes = new ArrayList<>(sizesArray.length);
                for (String size : sizesArray) {
                    // Skips the " " padding around each size and the " " written by insertProduct.
                    if (!size.equals(" ") && !size.isEmpty()) { // " " represents null
                        productSizes.add(new Size(size));
                    }
                }

                //Append the new key to the map
                productSizesList.put(id, productSizes);
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }

        return productSizesList;
    }

    /**
     * Get the products with the given product ids
     *
     * @param productIds the array of productIds to fetch
     * @return ArrayList<Product> of products corresponding to the product ids
     */
    public ArrayList<Product> getListOfProducts(String[] productIds) {
        ArrayList<Product> list = new ArrayList<>();

        Cursor cursor = database.query(TABLE_NAME,
                null,
                COLUMN_ID + " IN (" + SQLiteHelper.makePlaceholders(productIds.length) + ")",
                productIds,
                null, null, null);

        if (cursor.moveToFirst()) {
            do {
                list.add(getProductFromCursor(cursor));
            } while (cursor.moveToNext());
        }

        cursor.close();

        return list;
    }

    /**
     * Returns a list of product that are in this category and whose status is not -1, 0 or 4
     *
     * @param category a category to use to get the list of wishlist / cart products
     * @return list of wishlist product in this category
     */
    public ArrayList<Product> getWishListOfProductsByCategory(Category category) {
        ArrayList<Product> wishList = new ArrayList<>();

        // LIKE with a trailing % is a prefix match: category "12" also matches "123". Any % or _
        // in the id also acts as a wildcard.
        Cursor cursor = database.query(TABLE_NAME,
                null,
                COLUMN_STATUS + " NOT IN (?,?,?)" + " AND " + COLUMN_CATEGORY_ID + " LIKE ?",
                new String[]{
                        String.valueOf(Product.STATUS_UNWANTED),
                        String.valueOf(Product.STATUS_NONE),
                        String.valueOf(Product.STATUS_PURCHASED),
                        category.getId() + "%"},
                null, null, null);

        if (cursor.moveToFirst()) {
            do {
                Product product = getProductFromCursor(cursor);
                wishList.add(product);
            } while (cursor.moveToNext());
        }

        cursor.close();

        return wishList;
    }

    /**
     * Returns the entire shopping bag of products (status 3)
     *
     * @return shopping bag of products
     */
    public ArrayList<Product> getShoppingBag() {
        ArrayList<Product> shoppingBag = new ArrayList<>();

        // Status 3 is compared against the INTEGER column, so the text argument is matched as a
        // number.
        Cursor cursor = database.query(TABLE_NAME,
                null,
                COLUMN_STATUS + " = ?",
                new String[]{String.valueOf(Product.STATUS_IN_BAG)},
                null, null, null);

        if (cursor.moveToFirst()) {
            do {
                Product product = getProductFromCursor(cursor);
                shoppingBag.add(product);
            } while (cursor.moveToNext());
        }

        cursor.close();

        return shoppingBag;
    }

    /**
     * Update a product status with any new status of the product
     * Note that the product must already exist in this database
     *
     * @param productId the product id of the product to update
     * @param status    the new status of this product
     * @return whether the update was successful or not
     */
    public boolean updateStatus(String productId, int status) {
        ContentValues values = new ContentValues();

        values.put(COLUMN_STATUS, status);

        int rowsAffected = database.update(TABLE_NAME,
                values, COLUMN_ID + " = ?",
                new String[]{productId});

        // False when no row has this id.
        return rowsAffected == 1;
    }

    /**
     * Update the status of a product with the old status as a condition.
     * If the old status does not match this call will fail
     *
     * @param productId the productId of the product to change the status of
     * @param newStatus the new status of the product
     * @param oldStatus the old status of the product to use as a safety condition
     * @return whether the product status was successfully updated or not
     */
    public boolean updateStatusFromOldStatus(String productId, int newStatus, int oldStatus) {
        ContentValues values = new ContentValues();

        values.put(COLUMN_STATUS, newStatus);

        // Acts as a compare-and-set: the row changes only if its status still equals oldStatus.
        // Because the column has INTEGER affinity, the text argument is compared as a number.
        int rowsAffected = database.update(TABLE_NAME,
                values,
                COLUMN_ID + " = ? AND " + COLUMN_STATUS + " = ?",
                new String[]{productId, oldStatus + ""});

        return rowsAffected == 1;
    }

    /**
     * Update the user's user size index by product Id
     *
     * @param productId the productId to update the userSelectedSizeIndex of the product
     * @param newIndex  the new index to use for the product
     * @return the modified product if success, otherwise null
     */
    public Product updateUserSelectedSizeIndex(String productId, int newIndex) {
        ContentValues values = new ContentValues();

        values.put(COLUMN_USER_SELECTED_SIZE_INDEX, newIndex);

        int rowsAffected = database.update(TABLE_NAME,
                values,
                COLUMN_ID + " = ?",
                new String[]{productId});

        if (rowsAffected != 1) {
            return null;
        }

        // Re-reads the row so the caller gets the stored values, including its size stock.
        return getProduct(productId);
    }

    /**
     * Gets a list of products with status 0 that match the filter
     *
     * @param filter           the filter to apply
     * @param productsToIgnore products to leave out of the result
     * @return list of new filtered products
     */
    public ArrayList<Product> getListOfFilteredProducts(Filter filter, ArrayList<Product> productsToIgnore) {
        ArrayList<Product> filteredProductsList = new ArrayList<>();

        Cursor cursor = getCursorOfFilteredProducts(filter, productsToIgnore);

        if (cursor.moveToFirst()) {
            Logger.w(TAG, "getListOfFilteredProducts() - Cursor size = " + cursor.getCount());
            do {
                filteredProductsList.add(getProductFromCursor(cursor));
            } while (cursor.moveToNext());
        }
        Logger.w(TAG, "getListOfFilteredProducts() - Cursor size = " + cursor.getCount());
        cursor.close();

        return filteredProductsList;
    }

    /**
     * Gets the count of products with status 0 that match the filter
     *
     * @param filter           the filter to apply
     * @param productsToIgnore products to leave out of the count
     * @return the total number of products that meet the parameters
     */
    public int getCountOfFilteredProducts(Filter filter, ArrayList<Product> productsToIgnore) {
        Cursor cursor = getCursorOfFilteredProducts(filter, productsToIgnore);

        int count = 0;
        if (cursor.moveToFirst()) {
            count = cursor.getCount();
        }

        cursor.close();

        return count;
    }

    /**
     * Gets the cursor of filtered products according to the filter parameters
     *
     * @param filter            the filter to apply
     * @param productsToExclude products to leave out of the result
     * @return a cursor of the filtered products
     */
    private Cursor getCursorOfFilteredProducts(Filter filter, ArrayList<Product> productsToExclude) {
        StringBuilder sqlQuery = new StringBuilder();

        // Base query to get all products with status 0
        sqlQuery.append("SELECT * FROM " + TABLE_NAME + " WHERE " + COLUMN_STATUS + " = " + Product.STATUS_NONE);

        // If an exclusion list is given, then eliminate those products
        if (productsToExclude != null && !productsToExclude.isEmpty()) {
            StringBuilder productsCSV = new StringBuilder();
            for (Product product : productsToExclude) {
                productsCSV.append(DatabaseUtils.sqlEscapeString(String.valueOf(product.getId())));
                productsCSV.append(",");
            }

            // Drops the trailing comma, so ids a and b give NOT IN ('a','b').
            sqlQuery.append(" AND " + COLUMN_ID + " NOT IN (" + productsCSV.substring(0, productsCSV.length() - 1) + ")");
        }

        if (filter != null) {
            // If the user has selected categories, append them to the query
            Set<Category> categories = filter.getGenderSpecificCategories();
            if (categories != null && categories.size() > 0) {
                sqlQuery.append(" AND " + COLUMN_CATEGORY_ID + " IN (" + filter.getCategoryIdsForDb() + ")");
            }

            // Append a price filter, if applicable
            int[] priceRange = filter.getPriceRange();
            // The check looks at getPriceRange, but the bounds come from getMinPrice and
            // getMaxPrice. BETWEEN includes both ends.
            if (priceRange != null && priceRange.length == 2) {
                sqlQuery.append(" AND " + COLUMN_PRICE + " BETWEEN " + filter.getMinPrice() + " AND " + filter.getMaxPrice());
            }

            // Append a gender filter, if applicable
            Gender gender = filter.getGender();
            if (gender != null) {
                // Unisex products always match whichever gender is chosen.
                sqlQuery.append(" AND " + COLUMN_GENDER + " IN ('" + gender.toString() + "','" + Gender.unisex + "')");
            }

            // Append a brand filter, if applicable
            Set<String> brandIds = filter.getBrandIds();
            if (brandIds != null && brandIds.size() > 0) {
                sqlQuery.append(" AND " + COLUMN_BRAND_ID + " IN (" + filter.getBrandIdsForDb() + ")");
            }

            // Append a size filter, if applicable
            Set<SizeGroup> sizeGroupings = filter.getSizeGrouping();
            if (sizeGroupings != null && sizeGroupings.size() > 0) {
                // The parentheses are required. AND binds tighter than OR, so without them a
                // matching size group alone would select rows with any status.
                sqlQuery.append(" AND (" + getSizeGroupingDBQuery(sizeGroupings) + ")");
            }

            // Append a color filter, if applicable
            Set<String> colors = filter.getColors();
            if (colors != null && colors.size() > 0) {
                sqlQuery.append(" AND " + COLUMN_COLOR + " IN (" + filter.getColorsForDb() + ")");
            }
        }

        Logger.w(TAG, "getListOfFilteredProducts() - " + sqlQuery.toString());

        return database.rawQuery(sqlQuery.toString(), null);
    }

    /**
     * Builds OR-joined substring matches on the size groups CSV. A group whose name appears inside
     * another group's name matches that group as well. Rows with the NA group always match.
     */
    private String getSizeGroupingDBQuery(Set<SizeGroup> sizeGroups) {
        StringBuilder query = new StringBuilder();

        // If a product has a NA size grouping it should display since there are no sizes to go by
        query.append(COLUMN_SIZE_GROUPS_CSV + " LIKE " + "'%" + SizeGroup.NA + "%' ");

        for (SizeGroup sizeGroup : sizeGroups) {
            query.append(" OR ").append(COLUMN_SIZE_GROUPS_CSV + " LIKE " + "'%" + sizeGroup.toString() + "%' ");
        }

        return query.toString();
    }
}
