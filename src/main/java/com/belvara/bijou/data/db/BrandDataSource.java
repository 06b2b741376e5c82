/*
 * Stores brands in the SQLite Brand table, keyed by their text id, and reads them back as Brand
 * objects. Callers call open, may wrap several inserts or deletes in beginTransaction,
 * setTransactionSuccessful and endTransaction, and then close. Reads go through
 * getBrandFromCursor, which maps the integer active column to a boolean.
 */
package com.belvara.bijou.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.belvara.bijou.data.model.Brand;

import java.util.ArrayList;

public class BrandDataSource {

    public static final String TABLE_NAME = "Brand";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_IMAGE_URL = "imageUrl";
    public static final String COLUMN_IS_ACTIVE = "isActive";

    private SQLiteDatabase database;
    private SQLiteHelper dbHelper;

    /**
     * The brand id is the text primary key, which is what lets insertBrand ignore a second row
     * with the same id.
     */
    public static final String DATABASE_CREATE = "create table " + TABLE_NAME
            + "(" + COLUMN_ID + " TEXT NOT NULL PRIMARY KEY"
            + ", " + COLUMN_NAME + " TEXT NOT NULL"
            + ", " + COLUMN_IMAGE_URL + " TEXT NOT NULL"
            + ", " + COLUMN_IS_ACTIVE + " INTEGER NOT NULL"
            + " );";

    public BrandDataSource(Context context) {
        dbHelper = new SQLiteHelper(context);
    }

    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * These wrappers expose the database's transaction so callers can batch writes; endTransaction
     * commits only if setTransactionSuccessful was called after beginTransaction, otherwise the
     * writes are rolled back.
     */
    public void beginTransaction() {
        database.beginTransaction();
    }

    public void setTransactionSuccessful() {
        database.setTransactionSuccessful();
    }

    public void endTransaction() {
        database.endTransaction();
    }

    /**
     * Only a stored 1 counts as active; 0 or any other integer gives false.
     */
    private Brand getBrandFromCursor(Cursor cursor) {

        String id = cursor.getString(cursor.getColumnIndex(COLUMN_ID));
        String name = cursor.getString(cursor.getColumnIndex(COLUMN_NAME));
        String imageUrl = cursor.getString(cursor.getColumnIndex(COLUMN_IMAGE_URL));
        int isActiveInt = cursor.getInt(cursor.getColumnIndex(COLUMN_IS_ACTIVE));
        boolean isActive = (isActiveInt == 1);

        Brand brand = new Brand(id, name, imageUrl, isActive);

        return brand;
    }

    /**
     * With CONFLICT_IGNORE an existing brand with the same id is left unchanged, and the -1 result
     * makes this return false, so changed names or image URLs are not written by this call.
     */
    public boolean insertBrand(Brand brand) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, brand.getId());
        values.put(COLUMN_NAME, brand.getName());
        values.put(COLUMN_IMAGE_URL, brand.getImageUrl());
        values.put(COLUMN_IS_ACTIVE, brand.isActive() ? 1 : 0);
        long result = database.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        return result != -1;
    }

    /**
     * Writes only the active flag; returns true only when exactly one row with that id was
     * updated, so an unknown id gives false.
     */
    public boolean updateBrandActiveState(Brand brand) {

        ContentValues values = new ContentValues();
        values.put(COLUMN_IS_ACTIVE, brand.isActive() ? 1 : 0);
        int rowsUpdated = database.update(TABLE_NAME, values, COLUMN_ID + " = ?", new String[]{brand.getId()});

        return rowsUpdated == 1;
    }

    /**
     * The finally block closes the cursor even if reading the row throws; returns null when no
     * brand has this id.
     */
    public Brand getBrand(String brandId) {

        Cursor cursor =
                database.query(TABLE_NAME, null, COLUMN_ID + "= ?", new String[]{brandId}, null, null, null);

        Brand brand = null;

        try {
            if (cursor.moveToFirst()) {
                brand = getBrandFromCursor(cursor);
            }
        } finally {
            cursor.close();
        }

        return brand;
    }

    /**
     * Returns every brand, sorted by name ascending; an empty table gives an empty list.
     */
    public ArrayList<Brand> getListOfBrands() {

        ArrayList<Brand> listOfBrands = new ArrayList<>();

        Cursor cursor = database.query(TABLE_NAME, null, null, null, null, null, COLUMN_NAME + " ASC");

        if (cursor.moveToFirst()) {

            do {
                listOfBrands.add(getBrandFromCursor(cursor));
            } while (cursor.moveToNext());
        }

        cursor.close();

        return listOfBrands;
    }

    /**
     * Builds one placeholder per id. Ids with no row are simply missing from the result, and the
     * order is whatever SQLite returns.
     */
    public ArrayList<Brand> getListOfBrands(String[] brandIds) {

        ArrayList<Brand> listOfBrands = new ArrayList<>();

        Cursor cursor = database.query(TABLE_NAME, null,
                COLUMN_ID + " IN (" + SQLiteHelper.makePlaceholders(brandIds.length) + ")", brandIds, null, null, null);

        if (cursor.moveToFirst()) {

            do {
                listOfBrands.add(getBrandFromCursor(cursor));
            } while (cursor.moveToNext());
        }

        cursor.close();

        return listOfBrands;
    }

    public boolean deleteBrand(String itemId) {
        int deletedCount = database.delete(TABLE_NAME, COLUMN_ID + "=?", new String[]{itemId});
        return deletedCount == 1;
    }

    /**
     * Returns true if at least one row was deleted, so calling it on an already empty table
     * returns false.
     */
    public boolean deleteAllBrands() {
        return (database.delete(TABLE_NAME, null, null) > 0);
    }
}
