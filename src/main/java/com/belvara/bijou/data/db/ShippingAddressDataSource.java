/*
 * Stores and reads a user's shipping addresses in the ShippingAddresses table of the shared
 * database. A caller constructs it with a Context, calls open to fetch the writable database, runs
 * inserts, queries or deletes, and then calls close. Every data method uses the database field, so
 * each one fails until open has run. The transaction methods forward to that same database,
 * letting a caller group several writes.
 */
package com.belvara.bijou.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.belvara.bijou.data.model.Address;

import java.util.ArrayList;

public class ShippingAddressDataSource {
    public static final String TABLE_NAME = "ShippingAddresses";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_USER_ID = "userId";
    public static final String COLUMN_FULL_NAME = "name";
    public static final String COLUMN_STREET = "street";
    public static final String COLUMN_CITY = "city";
    public static final String COLUMN_COUNTY = "county";
    public static final String COLUMN_POSTCODE = "postcode";

    public static final String DATABASE_CREATE =
            "create table " + TABLE_NAME + "(" +
                    COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                    COLUMN_USER_ID + " TEXT NOT NULL, " +
                    COLUMN_FULL_NAME + " TEXT NOT NULL, " +
                    COLUMN_STREET + " TEXT NOT NULL, " +
                    COLUMN_CITY + " TEXT NOT NULL, " +
                    COLUMN_COUNTY + " TEXT NOT NULL, " +
                    COLUMN_POSTCODE + " TEXT NOT NULL );";

    //A reference to the SQLiteDatabase which allows you to create and read a database
    private SQLiteDatabase database;

    //You do not need to call dbHelper.getWritableDatabase() yourself. This is done by .open();
    private SQLiteHelper dbHelper;

    public ShippingAddressDataSource(Context context) {
        dbHelper = new SQLiteHelper(context);
    }

    /**
     * Must run before any other data method, because database stays null until it is assigned
     * here.
     */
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

    /**
     * Maps the cursor's current row to an Address, passing the row id as the address id; the name
     * column is read but not placed in the result.
     */
    private Address getShippingAddressFromCursor(Cursor cursor) {
        int addressId = cursor.getInt(cursor.getColumnIndex(COLUMN_ID));
        cursor.getString(cursor.getColumnIndex(COLUMN_FULL_NAME));
        String street = cursor.getString(cursor.getColumnIndex(COLUMN_STREET));
        String city = cursor.getString(cursor.getColumnIndex(COLUMN_CITY));
        String county = cursor.getString(cursor.getColumnIndex(COLUMN_COUNTY));
        String postcode = cursor.getString(cursor.getColumnIndex(COLUMN_POSTCODE));

        Address shippingAddress = new Address(addressId, street, city, county, postcode);

        return shippingAddress;
    }

    public long insertShippingAddress(Address shippingAddress, String userId) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_USER_ID, userId);
        // A single space fills the NOT NULL name column.
        values.put(COLUMN_FULL_NAME, " ");
        values.put(COLUMN_STREET, shippingAddress.getStreet());
        values.put(COLUMN_CITY, shippingAddress.getCity());
        values.put(COLUMN_COUNTY, shippingAddress.getCounty());
        values.put(COLUMN_POSTCODE, shippingAddress.getPostcode());

        // With CONFLICT_IGNORE, a row that breaks a constraint is skipped and -1 is returned
        // instead of an exception; otherwise the new autoincremented _id comes back.
        long insertId = database.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        return insertId;
    }

    public ArrayList<Address> getListOfAllShippingAddresses(String userId) {
        ArrayList<Address> shippingAddresses = new ArrayList<>();

        // Selects every column for the given user with no ORDER BY; an unknown user yields an
        // empty list, never null.
        Cursor cursor = database.query(TABLE_NAME, null, COLUMN_USER_ID + " = ?", new String[] {userId}, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                Address shippingAddress = getShippingAddressFromCursor(cursor);
                shippingAddresses.add(shippingAddress);
            } while (cursor.moveToNext());
        }

        // Make sure to close the cursor
        cursor.close();

        return shippingAddresses;
    }

    public boolean deleteShippingAddress(long addressId) {
        // _id is the primary key, so at most one row matches, and true means the address existed
        // and was removed.
        int rowsAffected = database.delete(TABLE_NAME, COLUMN_ID + " = ?", new String[] {addressId+""});
        return rowsAffected == 1;
    }

    public boolean deleteShippingAddresses(String userId) {
        // Removes every address of the user; returns false when the user had none.
        int rowsAffected = database.delete(TABLE_NAME, COLUMN_USER_ID + " = ?", new String[] {userId });
        return rowsAffected > 0;
    }

}
