/*
 * Saves and loads a user's payment cards in the Cards table; each row holds the last four digits,
 * the digit count, the expiry month and year, and a billing address. It follows the same open,
 * use, close sequence as the other data sources, with open assigning the writable database that
 * every method needs. Cards come in either as a UserCard or as a Stripe Card plus its billing
 * address. They are read back as UserCard objects whose Address is rebuilt from the same row.
 */
package com.belvara.bijou.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.belvara.bijou.data.model.Address;
import com.belvara.bijou.data.model.UserCard;
import com.stripe.android.model.Card;

import java.util.ArrayList;

public class UserCardDataSource {
    public static final String TABLE_NAME = "Cards";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_USER_ID = "userId";
    public static final String COLUMN_LAST_4 = "last4";
    public static final String COLUMN_CARD_DIGITS = "cardDigits";
    public static final String COLUMN_EXP_M = "expM";
    public static final String COLUMN_EXP_Y = "expY";
    public static final String COLUMN_FULL_NAME = "name";
    public static final String COLUMN_STREET = "street";
    public static final String COLUMN_CITY = "city";
    public static final String COLUMN_COUNTY = "county";
    public static final String COLUMN_POSTCODE = "postcode";

    /**
     * Only the last four digits and the digit count are kept, not the full number; expM and expY
     * are TEXT columns, while the code writes and reads them as ints.
     */
    public static final String DATABASE_CREATE =
            "create table " + TABLE_NAME + "(" +
                    COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                    COLUMN_USER_ID + " TEXT NOT NULL, " +
                    COLUMN_LAST_4 + " TEXT NOT NULL, " +
                    COLUMN_CARD_DIGITS + " INTEGER NOT NULL, " +
                    COLUMN_EXP_M + " TEXT NOT NULL, " +
                    COLUMN_EXP_Y + " TEXT NOT NULL, " +
                    COLUMN_FULL_NAME + " TEXT NOT NULL, " +
                    COLUMN_STREET + " TEXT NOT NULL, " +
                    COLUMN_CITY + " TEXT NOT NULL, " +
                    COLUMN_COUNTY + " TEXT NOT NULL, " +
                    COLUMN_POSTCODE + " TEXT NOT NULL );";

    //A reference to the SQLiteDatabase which allows you to create and read a database
    private SQLiteDatabase database;

    //You do not need to call dbHelper.getWritableDatabase() yourself. This is done by .open();
    private SQLiteHelper dbHelper;

    public UserCardDataSource(Context context) {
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

    /**
     * Rebuilds a UserCard from the current row; the billing Address takes the card row's _id as
     * its id, and the name column is read but not used. expM and expY are read with getInt, which
     * converts the text stored in those columns.
     */
    private UserCard getCardFromCursor(Cursor cursor) {
        int cardId = cursor.getInt(cursor.getColumnIndex(COLUMN_ID));
        String userId = cursor.getString(cursor.getColumnIndex(COLUMN_USER_ID));
        String last4 = cursor.getString(cursor.getColumnIndex(COLUMN_LAST_4));
        int cardDigits = cursor.getInt(cursor.getColumnIndex(COLUMN_CARD_DIGITS));
        int expM = cursor.getInt(cursor.getColumnIndex(COLUMN_EXP_M));
        int expY = cursor.getInt(cursor.getColumnIndex(COLUMN_EXP_Y));
        cursor.getString(cursor.getColumnIndex(COLUMN_FULL_NAME));
        String street = cursor.getString(cursor.getColumnIndex(COLUMN_STREET));
        String city = cursor.getString(cursor.getColumnIndex(COLUMN_CITY));
        String county = cursor.getString(cursor.getColumnIndex(COLUMN_COUNTY));
        String postcode = cursor.getString(cursor.getColumnIndex(COLUMN_POSTCODE));

        Address billingAddress = new Address(cardId, street, city, county, postcode);
        UserCard userCard = new UserCard(billingAddress, last4, cardDigits, expM, expY, userId);

        return userCard;
    }

    public boolean insertCard(UserCard userCard) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_USER_ID, userCard.getUserId());
        values.put(COLUMN_LAST_4, userCard.getLast4());
        values.put(COLUMN_CARD_DIGITS, userCard.getNumberOfCardDigits());
        values.put(COLUMN_EXP_M, userCard.getExpM());
        values.put(COLUMN_EXP_Y, userCard.getExpY());
        Address billingAddress = userCard.getBillingAddress();
        // The NOT NULL name column gets a single space.
        values.put(COLUMN_FULL_NAME, " ");
        values.put(COLUMN_STREET, billingAddress.getStreet());
        values.put(COLUMN_CITY, billingAddress.getCity());
        values.put(COLUMN_COUNTY, billingAddress.getCounty());
        values.put(COLUMN_POSTCODE, billingAddress.getPostcode());

        // A plain insert returns -1 if the row cannot be written, for example when a NOT NULL
        // column receives null; the boolean only reports whether a row was added.
        long cardId = database.insert(TABLE_NAME, null, values);
        return cardId != -1;
    }

    /**
     * Builds the row from a Stripe Card, taking last4 and the expiry month and year from it and
     * the digit count from the caller. It inserts under CONFLICT_IGNORE, so a row that breaks a
     * constraint is skipped and false is returned.
     */
    public boolean insertCard(Address billingAddress, Card card, int numberOfDigits, String userId) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_USER_ID, userId);
        values.put(COLUMN_LAST_4, card.getLast4());
        values.put(COLUMN_CARD_DIGITS, numberOfDigits);
        values.put(COLUMN_EXP_M, card.getExpMonth());
        values.put(COLUMN_EXP_Y, card.getExpYear());
        values.put(COLUMN_FULL_NAME, " ");
        values.put(COLUMN_STREET, billingAddress.getStreet());
        values.put(COLUMN_CITY, billingAddress.getCity());
        values.put(COLUMN_COUNTY, billingAddress.getCounty());
        values.put(COLUMN_POSTCODE, billingAddress.getPostcode());

        long cardId = database.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        return cardId != -1;
    }

    /**
     * Returns all cards stored for the user, in no set order, or an empty list when there are
     * none.
     */
    public ArrayList<UserCard> getListOfAllCards(String userId) {
        ArrayList<UserCard> userCards = new ArrayList<>();

        Cursor cursor = database.query(TABLE_NAME, null, COLUMN_USER_ID + " = ?", new String[] {userId}, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                UserCard userCard = getCardFromCursor(cursor);
                userCards.add(userCard);
            } while (cursor.moveToNext());
        }

        // Make sure to close the cursor
        cursor.close();

        return userCards;
    }

    /**
     * Cards are matched by last four digits and user, not by _id, and the method returns true only
     * when exactly one row was removed. If the user has two cards ending in the same digits, both
     * are deleted and false is returned.
     */
    public boolean deleteCard(String last4, String userId) {
        int rowsAffected = database.delete(TABLE_NAME, COLUMN_LAST_4 + " = ? AND " + COLUMN_USER_ID + " = ?", new String[] {last4, userId });
        return rowsAffected == 1;
    }

    /**
     * Removes all cards for the user; returns false when none existed.
     */
    public boolean deleteAllCards(String userId) {
        int rowsAffected = database.delete(TABLE_NAME, COLUMN_USER_ID + " = ?", new String[] {userId });
        return rowsAffected > 0;
    }
}
