package com.belvara.bijou.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.belvara.bijou.data.model.ProductSizeStock;
import com.belvara.bijou.data.model.StockLevel;

/**
 * Holds one stock row for each size of a product, keyed to Product by productId.
 * ProductDataSource.getProductFromCursor reads these rows and orders them by _id.
 */
public class ProductSizeStockDataSource {
    private SQLiteHelper dbHelper;
    private SQLiteDatabase database;

    // Database fields
    public static final String TABLE_NAME = "ProductSizeStock";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_PRODUCT_ID = "productId";
    public static final String COLUMN_SIZE = "size";
    public static final String COLUMN_STOCK_LEVEL = "stockLevel";

    // Database creation SQL statement
    public static final String DATABASE_CREATE =
            "create table " + TABLE_NAME +
                    "(" + COLUMN_ID + " INTEGER NOT NULL PRIMARY KEY, " +
                    COLUMN_PRODUCT_ID + " TEXT NOT NULL, " +
                    COLUMN_SIZE + " TEXT NOT NULL, " +
                    COLUMN_STOCK_LEVEL + " TEXT NOT NULL " +
                    ");";

    /**
     * Create an instance of this data source from a context
     *
     * @param context
     */
    public ProductSizeStockDataSource(Context context) {
        // Call open() before any other method. Nothing is opened here.
        dbHelper = new SQLiteHelper(context);
    }

    /**
     * Create an instance of this data source from an already opened database
     *
     * @param webDB the database
     */
    public ProductSizeStockDataSource(SQLiteDatabase webDB) {
        // With this constructor dbHelper is null, so open() and close() must not be called.
        database = webDB;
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
     * Inserts the stock level of one size of a product
     *
     * @param productSizeStock the size stock to insert
     * @return whether the insertion was successful or not
     */
    public boolean insert(ProductSizeStock productSizeStock) {
        // _id is left out, so SQLite assigns the INTEGER PRIMARY KEY. Nothing stops a second row
        // for the same productId and size.
        ContentValues values = new ContentValues();

        values.put(COLUMN_PRODUCT_ID, productSizeStock.getProductId());
        values.put(COLUMN_SIZE, productSizeStock.getSize().getRawValue());
        values.put(COLUMN_STOCK_LEVEL, productSizeStock.getStockLevel().toString());

        long updateId = database.insert(TABLE_NAME, null, values);

        return updateId != -1;
    }

    /**
     * Updates the stock levels of a product by size
     *
     * @param productId
     * @param size
     * @param stockLevel
     * @return whether exactly one row was updated
     */
    public boolean updateStockLevels(String productId, String size, StockLevel stockLevel) {
        ContentValues values = new ContentValues();

        values.put(COLUMN_STOCK_LEVEL, stockLevel.toString());

        int rowsAffected = database.update(TABLE_NAME,
                values,
                COLUMN_PRODUCT_ID + " = ? AND " + COLUMN_SIZE + " = ?",
                new String[]{productId, size});

        // Also false when more than one row matches productId and size, even though all of those
        // rows were updated.
        return rowsAffected == 1;
    }

}
