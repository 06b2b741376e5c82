/*
 * Stores Category rows in a SQLite table defined by DATABASE_CREATE, converting each row into a
 * Category and back. open must run before any insert, update, query, delete or transaction call,
 * since they all use the database field it sets. close releases the helper. Every query builds its
 * objects through getCategoryFromCursor, which supplies a default gender. The transaction methods
 * pass straight through to the open database, so callers can group several inserts into one
 * commit.
 */
package com.belvara.bijou.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.belvara.bijou.data.model.Category;
import com.belvara.bijou.data.model.Gender;

import java.util.ArrayList;

public class CategoryDataSource {

	// Database fields
	private SQLiteDatabase database;
	private SQLiteHelper dbHelper;

	public static final String TABLE_NAME = "Category";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_PARENT_ID = "parentId";
	public static final String COLUMN_SUPER_ID = "superId";
	public static final String COLUMN_GENDER = "gender";

	public static final String DATABASE_CREATE = "create table "
			+ TABLE_NAME
			+ "("
			+ COLUMN_ID
			+ " TEXT NOT NULL PRIMARY KEY, "
			+ COLUMN_NAME
			+ " TEXT NOT NULL, "
			+ COLUMN_PARENT_ID
			+ " TEXT, "
			+ COLUMN_SUPER_ID
			+ " TEXT, "
			+ COLUMN_GENDER
			+ " TEXT"
			+ " );";

	public CategoryDataSource(Context context) {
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

	private Category getCategoryFromCursor(Cursor cursor) {
		String categoryId = cursor.getString(cursor.getColumnIndex(COLUMN_ID));
		String name = cursor.getString(cursor.getColumnIndex(COLUMN_NAME));
		String parentId = cursor.getString(cursor
				.getColumnIndex(COLUMN_PARENT_ID));
		String superId = cursor.getString(cursor
				.getColumnIndex(COLUMN_SUPER_ID));
		String genderStr = cursor.getString(cursor.getColumnIndex(COLUMN_GENDER));
		// A null or empty gender column falls back to women. Any other text must match a Gender
		// constant name exactly, or valueOf throws IllegalArgumentException.
		Gender gender = Gender.women;
		if(genderStr!=null && !genderStr.equals("")){
			gender = Gender.valueOf(genderStr);
		}
		
		Category category = new Category(superId, parentId, categoryId, name,gender);
		return category;
	}

	public boolean insertCategory(Category category) {

		ContentValues values = new ContentValues();
		values.put(COLUMN_ID, category.getId());
		values.put(COLUMN_NAME, category.getName());
		values.put(COLUMN_PARENT_ID, category.getParentId());
		values.put(COLUMN_SUPER_ID, category.getSuperId());
		// getGender must not be null, or toString throws. The stored text is read back with
		// Gender.valueOf, so what toString returns must be a constant name.
		values.put(COLUMN_GENDER, category.getGender().toString());
		// an existing row with the same id is kept
		return database.insertWithOnConflict(TABLE_NAME, null, values,
				SQLiteDatabase.CONFLICT_IGNORE) != -1;
	}

	/**
	 * Rewrites every column except the id on the row whose id matches. It returns true only when
	 * exactly one row changed, so an unknown id gives false and nothing is inserted.
	 */
	public boolean updateCategoryActiveState(Category category) {

		ContentValues values = new ContentValues();
		values.put(COLUMN_NAME, category.getName());
		values.put(COLUMN_PARENT_ID, category.getParentId());
		values.put(COLUMN_SUPER_ID, category.getSuperId());
		values.put(COLUMN_GENDER, category.getGender().toString());
		int affectedRows = database.update(TABLE_NAME, values, COLUMN_ID
				+ " = ?", new String[] { category.getId() });

		return affectedRows == 1;

	}

	/**
	 * Returns null when no row has that id. The finally block closes the cursor even if the
	 * conversion throws, for example on an unknown gender text.
	 */
	public Category getCategory(String categoryId) {
		Category category = null;

		Cursor cursor = database.query(TABLE_NAME, null, COLUMN_ID + "= ?",
				new String[] { categoryId }, null, null, null);
		try {
			if (cursor.moveToFirst()) {
				category = getCategoryFromCursor(cursor);
			}
		} finally {
			cursor.close();
		}
		return category;
	}

	/**
	 * Sorts by the TEXT id column, so the order is textual: "10" comes before "9".
	 */
	public ArrayList<Category> getListOfCatagories() {
		ArrayList<Category> list = new ArrayList<Category>();

		Cursor cursor = database.query(TABLE_NAME, null, null, null, null,
				null, COLUMN_ID + " ASC");

		if (cursor.moveToFirst()) {
			do {
				Category category = getCategoryFromCursor(cursor);
				list.add(category);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return list;
	}
	
	public ArrayList<Category> getListOfSubCatagories(String parentCategoryId) {
		ArrayList<Category> list = new ArrayList<Category>();

		// A row whose parentId is NULL never matches "= ?" in SQL. Those top-level rows come only
		// from getListOfTopLevelCatagories.
		Cursor cursor = database.query(TABLE_NAME, null, COLUMN_PARENT_ID + " = ?",
				new String[] {parentCategoryId}, null,
				null, COLUMN_ID + " ASC");

		if (cursor.moveToFirst()) {
			do {
				Category category = getCategoryFromCursor(cursor);
				list.add(category);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return list;
	}
	
	public ArrayList<Category> getListOfTopLevelCatagories() {
		ArrayList<Category> list = new ArrayList<Category>();

		// No ORDER BY is given, so the row order is whatever SQLite returns.
		Cursor cursor = database.query(TABLE_NAME, null, COLUMN_PARENT_ID + " IS NULL",
				null, null,
				null, null);

		if (cursor.moveToFirst()) {
			do {
				Category category = getCategoryFromCursor(cursor);
				list.add(category);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return list;
	}

	public ArrayList<Category> getListOfCatagories(String[] categoryIds) {
		ArrayList<Category> list = new ArrayList<Category>();

		// one placeholder per id
		StringBuilder placeholders = new StringBuilder();
		// For three ids this builds "?,?,?", giving "_id IN (?,?,?)" with each id bound as its own
		// argument. Results are not in the order of the ids, and an id with no row is simply
		// absent.
		for (int i = 0; i < categoryIds.length; i++) {
			if (i > 0) {
				placeholders.append(",");
			}
			placeholders.append("?");
		}

		Cursor cursor = database.query(TABLE_NAME, null, COLUMN_ID + " IN ("
				+ placeholders + ")", categoryIds, null, null, null);

		if (cursor.moveToFirst()) {
			do {
				Category category = getCategoryFromCursor(cursor);
				list.add(category);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return list;
	}

	public boolean deleteCategory(String categoryId) {

		int affectedRows = database.delete(TABLE_NAME, COLUMN_ID + "=?",
				new String[] { categoryId });
		// True only when exactly one row with that id was removed.
		return affectedRows == 1;
	}

	public boolean deleteAllCatagories() {

		int affectedRows = database.delete(TABLE_NAME, null,	null);
		// True only if at least one row was deleted, so clearing an already empty table reports
		// false.
		return affectedRows > 0;
	}
}
