/*
 * Stores user actions on products in the SQLite Action table and tracks which of them have been
 * sent to the server. Rows are inserted with the sent flag at 0. The list queries return only rows
 * still at 0, filtered by product id or by action type, and updateAllSentToServerState sets the
 * flag to 1. open must be called before any read or write, because every method uses the database
 * it obtains, and close releases it through the helper.
 */
package com.belvara.bijou.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.belvara.bijou.data.model.Action;
import com.belvara.bijou.data.model.ActionType;

import java.util.ArrayList;

public class ActionDataSource {

    public static final String TABLE_NAME = "Action";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_PRODUCT_ID = "productId";
    public static final String COLUMN_TIMESTAMP = "timestamp";
    public static final String COLUMN_TYPE = "type";
    /**
     * Holds 0 for unsent and 1 for sent; every list query filters on 0.
     */
    public static final String COLUMN_SENT_TO_SERVER = "sent";

    private SQLiteDatabase database;
    private SQLiteHelper dbHelper;

    /**
     * Rows get an autoincremented id, so the same product, type and timestamp can be stored more
     * than once; the product id refers to the Product table's _id.
     */
    public static final String DATABASE_CREATE = "CREATE TABLE " + TABLE_NAME +
            "(" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL" +
            ", " + COLUMN_PRODUCT_ID + " TEXT NOT NULL" +
            ", " + COLUMN_TIMESTAMP + " INTEGER NOT NULL" +
            ", " + COLUMN_TYPE + " TEXT NOT NULL" +
            ", " + COLUMN_SENT_TO_SERVER + " INTEGER NOT NULL" +
            ", FOREIGN KEY(" + COLUMN_PRODUCT_ID + ") REFERENCES Product (_id) " +
            ");";

    public ActionDataSource(Context context) {
        dbHelper = new SQLiteHelper(context);
    }

    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * ActionType.valueOf throws IllegalArgumentException when the stored type text is not the name
     * of an ActionType constant, so the stored strings must match those names.
     */
    private Action getActionFromCursor(Cursor cursor) {
        String productId = cursor.getString(cursor.getColumnIndex(COLUMN_PRODUCT_ID));
        long timestamp = cursor.getLong(cursor.getColumnIndex(COLUMN_TIMESTAMP));
        String dbType = cursor.getString(cursor.getColumnIndex(COLUMN_TYPE));

        ActionType type = ActionType.valueOf(dbType);

        Action action = new Action(productId, type, timestamp);

        return action;
    }

    /**
     * Returns false only when SQLite reports -1 for a failed insert.
     */
    public boolean insertAction(Action action) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_PRODUCT_ID, action.getProductId());
        values.put(COLUMN_TIMESTAMP, action.getTimestamp());
        values.put(COLUMN_TYPE, action.getType().toString());
        values.put(COLUMN_SENT_TO_SERVER, 0);
        long result = database.insert(TABLE_NAME, null, values);
        return result != -1;
    }

    /**
     * Matches on product and type regardless of sent state or timestamp and returns the first row
     * found, or null when there is none.
     */
    public Action getAction(String productId, String actionType) {
        Cursor cursor =
                database.query(TABLE_NAME, null, COLUMN_PRODUCT_ID + "= ? AND " + COLUMN_TYPE + " = ?", new String[]{productId, actionType}, null,
                        null, null);

        Action action = null;

        if (cursor.moveToFirst()) {
            action = getActionFromCursor(cursor);
        }
        cursor.close();
        return action;
    }

    public ArrayList<Action> getListOfActions() {

        ArrayList<Action> listOfActions = new ArrayList<>();
        String selection = COLUMN_SENT_TO_SERVER + " = 0";

        Cursor cursor = database.query(TABLE_NAME, null, selection, null, null, null, null);

        if (cursor.moveToFirst()) {
            do {
                listOfActions.add(getActionFromCursor(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();

        return listOfActions;
    }

    /**
     * The distinct query yields each unsent product id once, even when a product has several
     * unsent actions.
     */
    public ArrayList<String> getListOfProductIds() {

        ArrayList<String> listOfProductIds = new ArrayList<>();
        String selection = COLUMN_SENT_TO_SERVER + " = 0";

        Cursor cursor = database.query(true, TABLE_NAME, new String[]{COLUMN_PRODUCT_ID}, selection, null,
                null, null, null, null);

        if (cursor.moveToFirst()) {
            do {
                listOfProductIds.add(cursor.getString(0));
            } while (cursor.moveToNext());
        }
        cursor.close();

        return listOfProductIds;
    }

    /**
     * selectionArgs holds product ids, and one placeholder is generated per id, so the array
     * length and the IN list always match.
     */
    public ArrayList<Action> getListOfActions(String[] selectionArgs) {

        ArrayList<Action> listOfActions = new ArrayList<>();
        String selection = COLUMN_SENT_TO_SERVER + " = 0 AND " + COLUMN_PRODUCT_ID + " IN ("
                + SQLiteHelper.makePlaceholders(selectionArgs.length) + ")";

        Cursor cursor = database.query(TABLE_NAME, null, selection, selectionArgs, null, null, null);

        if (cursor.moveToFirst()) {
            do {
                listOfActions.add(getActionFromCursor(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();

        return listOfActions;
    }

    /**
     * Converts each type with toString, then returns the unsent actions of those types, oldest
     * timestamp first.
     */
    public ArrayList<Action> getListOfActions(ArrayList<ActionType> listOfActionTypes) {
        String[] selectionArgs = new String[listOfActionTypes.size()];

        for (int i = 0; i < listOfActionTypes.size(); ++i) {
            selectionArgs[i] = listOfActionTypes.get(i).toString();
        }

        ArrayList<Action> listOfActions = new ArrayList<>();
        String selection =
                COLUMN_SENT_TO_SERVER + " = 0 AND " + COLUMN_TYPE + " IN (" + SQLiteHelper.makePlaceholders(selectionArgs.length) + ")";

        Cursor cursor =
                database.query(TABLE_NAME, null, selection, selectionArgs, null, null, COLUMN_TIMESTAMP + " ASC");

        if (cursor.moveToFirst()) {
            do {
                listOfActions.add(getActionFromCursor(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();

        return listOfActions;
    }

    /**
     * Deletes every row with this product and type, whatever its timestamp or sent flag; with two
     * matching rows both are deleted, but the method returns false because it expects exactly one.
     */
    public boolean deleteAction(Action action) {
        int rowsAffected = database.delete(TABLE_NAME, COLUMN_PRODUCT_ID + " = ? AND " + COLUMN_TYPE + " = ?",
                new String[]{action.getProductId(), action.getType().toString()});

        return rowsAffected == 1;
    }

    /**
     * Returns false only if an exception is thrown, which rolls back all deletes. The per-row
     * results of deleteAction are ignored.
     */
    public boolean deleteAllActions(ArrayList<Action> listOfActionsToDelete) {

        database.beginTransaction();

        try {
            for (Action action : listOfActionsToDelete) {
                deleteAction(action);
            }

            database.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Matching on the timestamp as well limits the update to that exact action, not every action
     * of the same product and type.
     */
    private void updateSentToServer(Action action) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_SENT_TO_SERVER, 1);
        database.update(TABLE_NAME, values, COLUMN_PRODUCT_ID + " = ? AND " + COLUMN_TYPE + " = ? AND " + COLUMN_TIMESTAMP + " = ?",
                new String[]{action.getProductId(), action.getType().toString(), String.valueOf(action.getTimestamp())});
    }

    /**
     * All flags are set in one transaction, so an exception leaves every row unsent and the method
     * returns false.
     */
    public boolean updateAllSentToServerState(ArrayList<Action> action) {
        try {
            database.beginTransaction();
            for (Action item : action) {
                updateSentToServer(item);
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            return false;
        } finally {
            database.endTransaction();
        }
        return true;
    }
}
