/*
 * Records orders in a SQLite table with an autoincrement id, the order id, a product id string
 * joined by a separator, and a timestamp. Reading a row rebuilds its full product list through a
 * ProductDataSource created from the saved context, so each row read runs a separate product
 * query. open must be called before the other instance methods.
 */
package com.belvara.bijou.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.belvara.bijou.data.model.OrderHistory;
import com.belvara.bijou.data.model.Product;
import com.belvara.bijou.utils.Constants;

import java.util.ArrayList;

public class OrderHistoryDataSource {

	// Database fields
	private SQLiteDatabase database;
	private SQLiteHelper dbHelper;
	private Context context;

	public static final String TABLE_NAME = "OrderHistory";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_ORDER_ID = "orderId";
	public static final String COLUMN_PRODUCT_IDS = "productIds";
	public static final String COLUMN_TIMESTAMP = "timeStamp";

	/**
	 * The timestamp column is TEXT, even though rows are read back with getLong.
	 */
	public static final String DATABASE_CREATE = "create table " + TABLE_NAME
			+ "(" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
			+ COLUMN_ORDER_ID + " TEXT NOT NULL, " + COLUMN_PRODUCT_IDS
			+ " TEXT NOT NULL, " + COLUMN_TIMESTAMP + " TEXT NOT NULL );";

	public OrderHistoryDataSource(Context context) {
		this.context = context;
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

	private OrderHistory getOrderHistoryFromCursor(Cursor cursor) {
		long id = cursor.getLong(cursor.getColumnIndex(COLUMN_ID));
		String orderId = cursor.getString(cursor
				.getColumnIndex(COLUMN_ORDER_ID));
		String productIds = cursor.getString(cursor
				.getColumnIndex(COLUMN_PRODUCT_IDS));
		// getLong converts the TEXT timestamp to a number as the row is read.
		long timeStamp = cursor.getLong(cursor
				.getColumnIndex(COLUMN_TIMESTAMP));

		// String.split treats SEPARATOR as a regular expression.
		String[] idsArray = productIds.split(Constants.SEPARATOR);
		// get list of products based on product Ids
		ProductDataSource productDataSource = new ProductDataSource(context);
		productDataSource.open();
		ArrayList<Product> products = productDataSource
				.getListOfProducts(idsArray);
		productDataSource.close();
		
		OrderHistory orderHistory = new OrderHistory(id, orderId, products,
				timeStamp);
		return orderHistory;
	}

	public boolean insertOrderHistory(OrderHistory orderHistory) {

		ContentValues values = new ContentValues();
		values.put(COLUMN_ORDER_ID, orderHistory.getOrderId());
		values.put(COLUMN_PRODUCT_IDS, orderHistory.getProductIds());
		values.put(COLUMN_TIMESTAMP, orderHistory.getTimeStamp());

		// _id is left out so SQLite assigns the next autoincrement value. insert returns -1 on
		// failure.
		return database.insert(TABLE_NAME, null, values) != -1;
	}

	public ArrayList<OrderHistory> getListOfAllOrderHistories() {
		ArrayList<OrderHistory> list = new ArrayList<OrderHistory>();

		// Sorting is on a TEXT column, so in descending order "999" ranks above "1000" when the
		// digit counts differ.
		Cursor cursor = database.query(TABLE_NAME, null, null, null, null,
				null, COLUMN_TIMESTAMP + " DESC");

		if (cursor.moveToFirst()) {
			do {
				OrderHistory OrderHistory = getOrderHistoryFromCursor(cursor);
				list.add(OrderHistory);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return list;
	}

	/**
	 * orderNumber is matched against the autoincrement _id, not the orderId column.
	 */
	public boolean deleteOrderHistory(long orderNumber) {

		int affectedRows = database.delete(TABLE_NAME, COLUMN_ID + " = ?",
				new String[] { orderNumber + "" });
		return affectedRows == 1;
	}

	/**
	 * Removes every row in the table and returns true only if at least one row existed.
	 */
	public boolean deleteAllOrderHistories(String userId) {

		int affectedRows = database.delete(TABLE_NAME, null, null);
		return affectedRows > 0;
	}

}
