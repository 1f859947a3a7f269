/*
 * Keeps two SQLite tables in purchase.db: history, with one row per order id, and purchased, with
 * one row per product id holding a count. updatePurchase writes the order and then recounts that
 * product's orders whose stored state is PURCHASED. The query methods return raw cursors over all
 * rows. The database is opened for writing in the constructor and stays open until close, and only
 * updatePurchase is synchronized.
 */
package com.ixtenix.talkingfriends.billing;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Local record of the orders (history) and of how many of each product were bought (purchased).
 */
public class PurchaseDatabase {

	private static final String DATABASE_NAME = "purchase.db";
	private static final int DATABASE_VERSION = 1;

	private static final String HISTORY_TABLE = "history";
	private static final String PURCHASED_TABLE = "purchased";

	/**
	 * Cursors from the query methods return columns in this order, so index 0 is always _id.
	 */
	private static final String[] HISTORY_COLUMNS = {"_id", "productId", "state", "purchaseTime", "developerPayload"};
	private static final String[] PURCHASED_COLUMNS = {"_id", "quantity"};

	private final DatabaseHelper helper;
	private final SQLiteDatabase db;

	public PurchaseDatabase(Context context) {
		helper = new DatabaseHelper(context);
		db = helper.getWritableDatabase();
	}

	public void close() {
		helper.close();
	}

	/**
	 * The caller owns the returned cursor and must close it.
	 */
	public Cursor queryAllHistoryItems() {
		return db.query(HISTORY_TABLE, HISTORY_COLUMNS, null, null, null, null, null);
	}

	public Cursor queryAllPurchasedItems() {
		return db.query(PURCHASED_TABLE, PURCHASED_COLUMNS, null, null, null, null, null);
	}

	/**
	 * Records the order and recounts the purchased orders of its product.
	 *
	 * @return how many of the product are bought
	 */
	public synchronized int updatePurchase(String orderId, String productId, PurchaseState state, long purchaseTime,
			String developerPayload) {
		ContentValues order = new ContentValues();
		order.put("_id", orderId);
		order.put("productId", productId);
		// The state is stored by ordinal and read back by PurchaseState.valueOf(int), so
		// reordering the enum constants changes what stored rows mean.
		order.put("state", state.ordinal());
		order.put("purchaseTime", purchaseTime);
		order.put("developerPayload", developerPayload);
		// replace inserts, or overwrites the row with the same _id. An order reported again, for
		// example PURCHASED and later CANCELED, replaces its row instead of adding one.
		db.replace(HISTORY_TABLE, null, order);

		int quantity = 0;
		// Counts over every stored order of the product. Orders A and B PURCHASED and C CANCELED
		// give 2.
		Cursor cursor = db.query(HISTORY_TABLE, new String[]{"state"}, "productId=?", new String[]{productId}, null, null, null);
		try {
			while (cursor.moveToNext()) {
				if (PurchaseState.valueOf(cursor.getInt(0)) == PurchaseState.PURCHASED) {
					quantity++;
				}
			}
		} finally {
			cursor.close();
		}

		// A count of zero writes nothing to purchased, and the method then returns 0.
		if (quantity > 0) {
			ContentValues purchased = new ContentValues();
			purchased.put("_id", productId);
			purchased.put("quantity", quantity);
			db.replace(PURCHASED_TABLE, null, purchased);
		}
		return quantity;
	}

	/**
	 * onCreate runs only when purchase.db does not exist yet.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// The TEXT primary keys on _id are what let the replace calls above overwrite a row
			// instead of adding a second one.
			db.execSQL("CREATE TABLE " + HISTORY_TABLE + " (_id TEXT PRIMARY KEY, productId TEXT, state INTEGER,"
					+ " purchaseTime INTEGER, developerPayload TEXT)");
			db.execSQL("CREATE TABLE " + PURCHASED_TABLE + " (_id TEXT PRIMARY KEY, quantity INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
