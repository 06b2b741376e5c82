/*
 * Keeps suppliers, keyed by a text id, in the Supplier table and turns rows back into Supplier
 * objects. After construction with a Context, open must run before any query or write, since all
 * of them use the database it assigns; close releases the helper. Lookups go by one id, by a set
 * of ids through an IN clause built with SQLiteHelper.makePlaceholders, or over the whole table.
 */
package com.belvara.bijou.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.belvara.bijou.data.model.Supplier;

import java.util.ArrayList;

public class SupplierDataSource {
    public static final String TABLE_NAME = "Supplier";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_NAME = "name";

    /**
     * The id is supplied by the caller as text rather than generated, so inserts depend on each
     * supplier id being unique.
     */
    public static final String DATABASE_CREATE =
            "create table " + TABLE_NAME + "(" +
                    COLUMN_ID + " TEXT NOT NULL PRIMARY KEY, " +
                    COLUMN_NAME + " TEXT NOT NULL );";

    //A reference to the SQLiteDatabase which allows you to create and read a database
    private SQLiteDatabase database;

    //You do not need to call dbHelper.getWritableDatabase() yourself. This is done by .open();
    private SQLiteHelper dbHelper;

    public SupplierDataSource(Context context) {
        dbHelper = new SQLiteHelper(context);
    }

    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    public void beginTransaction() {
        database.beginTransaction();
    }

    public void setTransactionSuccessful() {
        database.setTransactionSuccessful();
    }

    public void endTransaction() {
        database.endTransaction();
    }

    private Supplier getSupplierFromCursor(Cursor cursor) {
        String supplierId = cursor.getString(cursor.getColumnIndex(COLUMN_ID));
        String name = cursor.getString(cursor.getColumnIndex(COLUMN_NAME));

        Supplier supplier = new Supplier(supplierId, name);
        return supplier;
    }

    public boolean insertSupplier(Supplier supplier) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, supplier.getId());
        values.put(COLUMN_NAME, supplier.getName());
        // Under CONFLICT_IGNORE an id already present is skipped, so the stored name is left as it
        // is and false is returned; true means a new row was written.
        long newSupplier = database.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        return newSupplier != -1;
    }

    /**
     * Returns the supplier with this id, or null when no row matches.
     */
    public Supplier getSupplier(String supplierId) {
        Cursor cursor = database.query(TABLE_NAME, null, COLUMN_ID + "= ?", new String[] {supplierId}, null, null, null);
        Supplier supplier = null;
        if (cursor.moveToFirst()) {
            supplier = getSupplierFromCursor(cursor);
        }

        // Make sure to close the cursor
        cursor.close();

        return supplier;
    }

    public ArrayList<Supplier> getListOfSuppliers() {
        ArrayList<Supplier> suppliers = new ArrayList<>();

        Cursor cursor = database.query(TABLE_NAME, null, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                Supplier supplier = getSupplierFromCursor(cursor);
                suppliers.add(supplier);
            } while (cursor.moveToNext());
        }

        // Make sure to close the cursor
        cursor.close();

        return suppliers;
    }

    /**
     * Null or empty ids return an empty list before any query, because makePlaceholders throws for
     * zero. For three ids the clause becomes "_id IN (?,?,?)" with the ids bound in order. Ids
     * with no row are simply absent, a repeated id yields one supplier, and without ORDER BY the
     * result order need not follow the order of ids.
     */
    public ArrayList<Supplier> getListOfSuppliers(String[] ids) {
        ArrayList<Supplier> suppliers = new ArrayList<>();
        if (ids == null || ids.length == 0) {
            return suppliers;
        }

        // one placeholder per id
        Cursor cursor = database.query(TABLE_NAME, null, COLUMN_ID + " IN (" + SQLiteHelper.makePlaceholders(ids.length) + ")", ids, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                Supplier supplier = getSupplierFromCursor(cursor);
                suppliers.add(supplier);
            } while (cursor.moveToNext());
        }

        // Make sure to close the cursor
        cursor.close();

        return suppliers;
    }

    /**
     * _id is the primary key, so true means the one matching supplier was deleted.
     */
    public boolean deleteSupplier(String supplierId) {
        int rowsAffected = database.delete(TABLE_NAME, COLUMN_ID + "=?", new String[] {supplierId});
        return rowsAffected == 1;
    }

    /**
     * Empties the table; returns false when it was already empty.
     */
    public boolean deleteAllSuppliers() {
        int rowsAffected = database.delete(TABLE_NAME, null, null);
        return rowsAffected > 0;
    }

}
