/*
 * Keeps a SQLite queue of event payloads waiting to be sent. addEvent appends a row, and
 * loadEvents reads the oldest rows, up to one batch, in sequence order. After a send, deleteEvents
 * removes exactly those rows by their sequence numbers, and countAllEvents gives the queue length.
 * One shared instance comes from getInstance, built on the application context.
 */
package com.ixtenix.funnetworks.analytics.bigquery.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixtenix.funnetworks.analytics.bigquery.BigQueryEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * The events waiting to be sent, each under its sequence number.
 */
public class BigQueryEventDatabase extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "bigquery_events.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE = "events";
	private static final String COLUMN_SEQ = "seq";
	private static final String COLUMN_DATA = "data";
	/**
	 * Events sent in one batch at most.
	 */
	private static final String BATCH_SIZE = "100";

	private static BigQueryEventDatabase instance;

	/**
	 * Synchronized so that two threads racing on first use cannot build two helpers over the same
	 * file. The application context keeps the instance from holding on to an activity.
	 */
	public static synchronized BigQueryEventDatabase getInstance(Context context) {
		if (instance == null) {
			instance = new BigQueryEventDatabase(context.getApplicationContext());
		}
		return instance;
	}

	private BigQueryEventDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// AUTOINCREMENT keeps sequence numbers from being reused after rows are deleted, so a
		// number in a loaded batch names only that row.
		db.execSQL("CREATE TABLE " + TABLE + " (" + COLUMN_SEQ + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ COLUMN_DATA + " TEXT NOT NULL)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public long countAllEvents() {
		return DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE);
	}

	public void addEvent(BigQueryEvent event) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_DATA, event.data);
		getWritableDatabase().insertOrThrow(TABLE, null, values);
	}

	/**
	 * The oldest events (one batch), with their sequence numbers.
	 */
	public List<BigQueryEvent> loadEvents() {
		List<BigQueryEvent> events = new ArrayList<>();
		// Rows come back in ascending seq order, limited to BATCH_SIZE: with 250 queued, the 100
		// lowest numbers are returned, and an empty table gives an empty list. The try block
		// closes the cursor.
		try (Cursor cursor = getReadableDatabase().query(TABLE, new String[] { COLUMN_SEQ, COLUMN_DATA },
				null, null, null, null, COLUMN_SEQ, BATCH_SIZE)) {
			while (cursor.moveToNext()) {
				events.add(new BigQueryEvent(cursor.getLong(0), cursor.getString(1)));
			}
		}
		return events;
	}

	public void deleteEvents(List<BigQueryEvent> events) {
		SQLiteDatabase db = getWritableDatabase();
		// One transaction, so either every row of the batch is removed or none is; a row that is
		// already gone simply deletes nothing.
		db.beginTransaction();
		try {
			for (BigQueryEvent event : events) {
				db.delete(TABLE, COLUMN_SEQ + " = ?", new String[] { String.valueOf(event.sequenceNumber) });
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
}
