/*
 * Keeps curated lists in a SQLite table, with product ids held in one CSV text column and the
 * created and expiry times stored as integers. Instance methods need open first, except
 * getUnreadCount, which opens and closes the helper itself. Reads convert rows through
 * getCuratedListFromCursor. Both the listing and the unread count skip any list whose expiry time
 * is not after the current time from Utils. Because of that, an update that stores expiry 0 hides
 * the list.
 */
package com.belvara.bijou.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.belvara.bijou.data.model.CuratedList;
import com.belvara.bijou.utils.Utils;

import java.util.ArrayList;

public class CuratedListDataSource {

	// Database fields
	private SQLiteDatabase database;
	private SQLiteHelper dbHelper;

	public static final String TABLE_NAME = "CuratedList";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_TITLE = "title";
	public static final String COLUMN_DESC = "description";
	public static final String COLUMN_AUTHOR = "author";
	public static final String COLUMN_IMAGE_URL = "imageUrl";
	public static final String COLUMN_PRODUCT_IDS = "productIds";
	public static final String COLUMN_CREATED_TIME = "createdTime";
	public static final String COLUMN_EXPIRY_TIME = "expiryTime";
	public static final String COLUMN_IS_READ = "isRead";

	/**
	 * isRead defaults to 1, meaning read, only when an insert leaves it out. insertCuratedList
	 * always supplies it.
	 */
	public static final String DATABASE_CREATE = "create table " + TABLE_NAME
			+ "(" + COLUMN_ID + " TEXT NOT NULL PRIMARY KEY, " + COLUMN_TITLE
			+ " TEXT NOT NULL, " + COLUMN_DESC + " TEXT NOT NULL, "
			+ COLUMN_AUTHOR + " TEXT NOT NULL, " + COLUMN_IMAGE_URL
			+ " TEXT NOT NULL, " + COLUMN_PRODUCT_IDS + " TEXT NOT NULL, "
			+ COLUMN_EXPIRY_TIME + " INTEGER NOT NULL, " + COLUMN_CREATED_TIME
			+ " INTEGER NOT NULL, " + COLUMN_IS_READ
			+ " INTEGER DEFAULT 1 );";

	public CuratedListDataSource(Context context) {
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

	private CuratedList getCuratedListFromCursor(Cursor cursor) {
		String id = cursor.getString(cursor.getColumnIndex(COLUMN_ID));
		String title = cursor.getString(cursor.getColumnIndex(COLUMN_TITLE));
		String desc = cursor.getString(cursor.getColumnIndex(COLUMN_DESC));
		String autor = cursor.getString(cursor.getColumnIndex(COLUMN_AUTHOR));
		String imageUrl = cursor.getString(cursor
				.getColumnIndex(COLUMN_IMAGE_URL));
		String productIds = cursor.getString(cursor
				.getColumnIndex(COLUMN_PRODUCT_IDS));
		long expiryTime = cursor.getLong(cursor
				.getColumnIndex(COLUMN_EXPIRY_TIME));
		long createdTime = cursor.getLong(cursor
				.getColumnIndex(COLUMN_CREATED_TIME));

		// Any stored value other than 1 reads as unread. getUnreadCount counts rows where the
		// value is 0.
		boolean isRead = cursor
				.getInt(cursor.getColumnIndex(COLUMN_IS_READ)) == 1 ? true
				: false;
		// Here author comes before description, unlike the column order. Swapping these arguments
		// would mix up the two fields.
		CuratedList curatedList = new CuratedList(id, title, autor, desc,
				imageUrl, productIds, isRead, expiryTime, createdTime);
		return curatedList;
	}

	public boolean insertCuratedList(CuratedList curatedList) {

		ContentValues values = new ContentValues();
		values.put(COLUMN_ID, curatedList.getId());
		values.put(COLUMN_TITLE, curatedList.getTitle());
		values.put(COLUMN_AUTHOR, curatedList.getAuthor());
		values.put(COLUMN_DESC, curatedList.getDescription());
		values.put(COLUMN_IMAGE_URL, curatedList.getCoverImageURL());
		values.put(COLUMN_PRODUCT_IDS, curatedList.getProductIdsCSV());
		values.put(COLUMN_EXPIRY_TIME, curatedList.getExpiryTime());
		values.put(COLUMN_CREATED_TIME, curatedList.getCreatedTime());
		values.put(COLUMN_IS_READ, curatedList.isRead());
		// an existing row with the same id is kept
		return database.insertWithOnConflict(TABLE_NAME, null, values,
				SQLiteDatabase.CONFLICT_IGNORE) != -1;
	}

	/**
	 * Overwrites all columns of the row with the matching id, including the id itself with the
	 * same value. Returns true only when exactly one row changed.
	 */
	public boolean updateCuratedList(CuratedList curatedList) {

		ContentValues values = new ContentValues();
		values.put(COLUMN_ID, curatedList.getId());
		values.put(COLUMN_TITLE, curatedList.getTitle());
		values.put(COLUMN_AUTHOR, curatedList.getAuthor());
		values.put(COLUMN_DESC, curatedList.getDescription());
		values.put(COLUMN_IMAGE_URL, curatedList.getCoverImageURL());
		values.put(COLUMN_PRODUCT_IDS, curatedList.getProductIdsCSV());
		values.put(COLUMN_CREATED_TIME, curatedList.getCreatedTime());
		values.put(COLUMN_IS_READ, curatedList.isRead());
		
		//if there are no products the expiry time is set to 0
		if(curatedList.getProductIdsList().size()>0){
			// Zero is never after the current time, so a list with no products drops out of
			// getListOfCuratedLists and getUnreadCount.
			values.put(COLUMN_EXPIRY_TIME, curatedList.getExpiryTime());
		}
		else{
			values.put(COLUMN_EXPIRY_TIME, 0);
		}
		
		
		int affectedRows = database.update(TABLE_NAME, values, COLUMN_ID
				+ " = ?", new String[] { curatedList.getId() });

		return affectedRows == 1;

	}

	public ArrayList<CuratedList> getListOfCuratedLists() {
		ArrayList<CuratedList> list = new ArrayList<CuratedList>();

		// Keeps unexpired lists, newest first by created time. The current time is bound as a
		// string, and the column's INTEGER affinity makes SQLite compare it as a number.
		Cursor cursor = database.query(TABLE_NAME, null, COLUMN_EXPIRY_TIME
				+ " > ?", new String[] { ""
				+ Utils.getCurrentTimeInMilliseconds() }, null, null,
				COLUMN_CREATED_TIME + " DESC");

		if (cursor.moveToFirst()) {
			do {
				CuratedList curatedList = getCuratedListFromCursor(cursor);
				list.add(curatedList);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return list;
	}

	public long getUnreadCount() {
		// Opens its own connection and closes the helper at the end, which also closes the
		// database the field points to. Callers must call open again before using other methods.
		open();
		// At time T the query becomes "... WHERE isRead = 0  AND expiryTime > T". Both values are
		// spliced into the SQL text and no bind arguments are used.
		String countQuery = "SELECT Count(*) FROM " + TABLE_NAME + " WHERE "
				+ COLUMN_IS_READ + " = " + 0 + "  AND " + COLUMN_EXPIRY_TIME
				+ " > " + Utils.getCurrentTimeInMilliseconds();

		long count = DatabaseUtils.longForQuery(database, countQuery, null);
		close();
		return count;
	}

	public boolean deleteCuratedList(String curatedListId) {

		int affectedRows = database.delete(TABLE_NAME, COLUMN_ID + "=?",
				new String[] { curatedListId });
		// True only when exactly one row with that id was removed.
		return affectedRows == 1;
	}

}
