/*
 * Stores tracking events in a SQLite table and reads them back in batches. add inserts an event
 * and writes the generated row id back as its sequence number. loadAll rebuilds up to a limit of
 * events, with that id, and deleteEvents removes a batch by those ids. createTable builds the full
 * schema, while each updateTable method adds later columns to an older table with ALTER TABLE. The
 * column-name constants are shared by every statement, so the schema, the insert, the COLUMNS
 * projection and the read-back must stay in step; the caller passes the open database to each call
 * and no state is held between calls.
 */
package com.cybeto.sdk.common.event;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cybeto.sdk.common.util.Assert;
import com.cybeto.sdk.common.util.Logger;

import java.util.LinkedList;
import java.util.List;

/**
 * Database table and related data access functionality for {@link TrackingEvent}
 * instances.
 *
 */
public class TrackingEventTable {

	private static final String TAG = TrackingEventTable.class.getName();

	private static final String TABLE_NAME = "trackingevent";
	private static final String COLUMN_SEQUENCE_NUMBER = "seqnum";
	private static final String COLUMN_NETWORK = "network";
	private static final String COLUMN_ROOTED = "rooted";
	private static final String COLUMN_TIMESTAMP = "ts";
	private static final String COLUMN_GROUP_ID = "gid";
	private static final String COLUMN_TYPE = "type";
	private static final String COLUMN_PLATFORM = "platform";
	private static final String COLUMN_ADVERTISING_ID = "advertisingId";
	private static final String COLUMN_PUBLISHER_ID = "publisherId";
	private static final String COLUMN_ADVERTISER_ID = "advertiserId";
	private static final String COLUMN_PARAM_5 = "p5";
	private static final String COLUMN_DATA = "data";

	/**
	 * Columns from here through campaignId are the group that updateTable adds to a table created
	 * before them.
	 */
	private static final String COLUMN_REPORTING_ID = "reportingId";
	private static final String COLUMN_APP_ID = "appId";
	private static final String COLUMN_APP_VERSION = "appV";
	private static final String COLUMN_LV = "lv";
	private static final String COLUMN_OSV = "osv";
	private static final String COLUMN_DM = "dm";
	private static final String COLUMN_PARAM_1 = "p1";
	private static final String COLUMN_PARAM_2 = "p2";
	private static final String COLUMN_PARAM_3 = "p3";
	private static final String COLUMN_PARAM_4 = "p4";
	private static final String COLUMN_PARAM_6 = "p6";
	private static final String COLUMN_SERVING_ID = "servingId";
	private static final String COLUMN_CAMPAIGN_ID = "campaignId";

	/**
	 * lo through ly are added by updateTable1, adUnitId by updateTable2 and pt by updateTable3.
	 */
	private static final String COLUMN_LO = "lo";
	private static final String COLUMN_LU = "lu";
	private static final String COLUMN_LX = "lx";
	private static final String COLUMN_LY = "ly";
	private static final String COLUMN_ADUNITID = "adUnitId";
	private static final String COLUMN_PT = "pt";

	/**
	 * Projection used by loadAll; order does not matter there because indexes are looked up by
	 * name, but every name must exist in the table, and the query runs before the try block in
	 * loadAll, so its failure is not caught there.
	 */
	private static final String[] COLUMNS = {
			COLUMN_SEQUENCE_NUMBER,
			COLUMN_NETWORK,
			COLUMN_ROOTED,
			COLUMN_TIMESTAMP,
			COLUMN_GROUP_ID,
			COLUMN_TYPE,
			COLUMN_PLATFORM,
			COLUMN_ADVERTISING_ID,
			COLUMN_PUBLISHER_ID,
			COLUMN_ADVERTISER_ID,
			COLUMN_PARAM_5,
			COLUMN_DATA,

			COLUMN_REPORTING_ID,
			COLUMN_APP_ID,
			COLUMN_APP_VERSION,
			COLUMN_LV,
			COLUMN_OSV,
			COLUMN_DM,
			COLUMN_PARAM_1,
			COLUMN_PARAM_2,
			COLUMN_PARAM_3,
			COLUMN_PARAM_4,
			COLUMN_PARAM_6,
			COLUMN_SERVING_ID,
			COLUMN_CAMPAIGN_ID,
			COLUMN_LO,
			COLUMN_LU,
			COLUMN_LX,
			COLUMN_LY,
			COLUMN_ADUNITID,
			COLUMN_PT
	};

    /**
     * The event must not yet have a sequence number; on success it receives the new row id, and on
     * failure it keeps a null sequence number and the failure is only logged, so callers can tell
     * the outcome by checking getSequenceNumber afterwards.
     */
    public void add(SQLiteDatabase db, TrackingEvent event) {
		Assert.notNull(event, "event must not be null");
		Assert.isTrue(event.getSequenceNumber() == null, "event.sequenceNumber must be null");
		long sequenceNumber = insert(db, event);
		// SQLiteDatabase.insert returns -1 when the row could not be written.
		if(sequenceNumber == -1) {
			Logger.debug(TAG, "New event cannot be added; {0}", event);
			return;
		}
		// seqnum is INTEGER PRIMARY KEY AUTOINCREMENT, so the row id returned by insert is the
		// seqnum value of the new row.
		event.setSequenceNumber(sequenceNumber);
		Logger.debug(TAG, "New event added; {0}", event);
	}

	/**
	 * seqnum is never put, so SQLite assigns it; nullable text values are put only when non-null,
	 * leaving the column NULL, which loadAll maps back to null or "" depending on the column.
	 */
	private long insert(SQLiteDatabase db, TrackingEvent event) {
    	ContentValues values = new ContentValues();
    	values.put(COLUMN_NETWORK, event.getNetwork());
    	// Stored as 1 or 0; loadAll treats only 1 as rooted.
    	values.put(COLUMN_ROOTED, event.isRooted() ? 1 : 0);
    	values.put(COLUMN_TIMESTAMP, event.getTimestamp());
    	values.put(COLUMN_GROUP_ID, event.getGroupId());
		// type is NOT NULL in the schema, so a null type makes the insert fail and return -1;
		// groupId may be NULL.
		values.put(COLUMN_TYPE, event.getType());

		if(event.getPlatform() != null) {
			values.put(COLUMN_PLATFORM, event.getPlatform());
		}

		if(event.getAdvertisingId() != null) {
			values.put(COLUMN_ADVERTISING_ID, event.getAdvertisingId());
		}

		if(event.getPublisherId() != null) {
			values.put(COLUMN_PUBLISHER_ID, event.getPublisherId());
		}

		if(event.getAdvertiserId() != null) {
			values.put(COLUMN_ADVERTISER_ID, event.getAdvertiserId());
		}

		if(event.getParameter5() != null) {
			values.put(COLUMN_PARAM_5, event.getParameter5());
		}

		if(event.getData() != null) {
			values.put(COLUMN_DATA, event.getData());
		}

		if(event.getReportingId() != null) {
			values.put(COLUMN_REPORTING_ID, event.getReportingId());
		}

		if(event.getAppId() != null) {
			values.put(COLUMN_APP_ID, event.getAppId());
		}

		if(event.getAppVersion() != null) {
			values.put(COLUMN_APP_VERSION, event.getAppVersion());
		}

		if(event.getLv() != null) {
			values.put(COLUMN_LV, event.getLv());
		}

		if(event.getOsv() != null) {
			values.put(COLUMN_OSV, event.getOsv());
		}

		if(event.getDm() != null) {
			values.put(COLUMN_DM, event.getDm());
		}

		if(event.getParameter1() != null) {
			values.put(COLUMN_PARAM_1, event.getParameter1());
		}

		if(event.getParameter2() != null) {
			values.put(COLUMN_PARAM_2, event.getParameter2());
		}

		// Written without a null check, like campaignId and lo through ly below; loadAll reads
		// these columns back as 0 or -1 when they are NULL, as in rows that existed before the
		// columns were added.
		values.put(COLUMN_PARAM_3, event.getParameter3());
		values.put(COLUMN_PARAM_4, event.getParameter4());

		if(event.getParameter6() != null) {
			values.put(COLUMN_PARAM_6, event.getParameter6());
		}

		if(event.getServingId() != null) {
			values.put(COLUMN_SERVING_ID, event.getServingId());
		}

		values.put(COLUMN_CAMPAIGN_ID, event.getCampaignId());
		values.put(COLUMN_LO, event.getLo());
		values.put(COLUMN_LU, event.getLu());
		values.put(COLUMN_LX, event.getLx());
		values.put(COLUMN_LY, event.getLy());

		if (event.getAdunitId() != null)
		{
			values.put(COLUMN_ADUNITID, event.getAdunitId());
		}

		if (event.getPt() != null)
		{
			values.put(COLUMN_PT, event.getPt());
		}

		// The null column hack is not needed because network, rooted, timestamp and type are
		// always put, so values is never empty.
		return db.insert(TABLE_NAME, null, values);
    }

    /**
     * Fetches all events.
     *
     * @param db
     * @param limit
     * @return all events
     */
	public List<TrackingEvent> loadAll(SQLiteDatabase db, int limit) {
		// No selection and no ORDER BY, so row order is whatever SQLite yields; the limit is
		// passed as text, e.g. 50 becomes LIMIT 50. Returns null for a null cursor, an empty table
		// or any failure while reading, so callers must treat null as no events.
		Cursor c = db.query(TABLE_NAME, COLUMNS, null, null, null, null, null, String.valueOf(limit));
		if(c == null) return null;
		try {
			// An empty table gives null, not an empty list.
			if(!c.moveToFirst()) {
				return null;
			}
			// Indexes are resolved once by name before the loop; a missing column throws here and
			// ends up in the catch below.
			int sequenceNumberPos = c.getColumnIndexOrThrow(COLUMN_SEQUENCE_NUMBER);
			int networkPos = c.getColumnIndexOrThrow(COLUMN_NETWORK);
			int rootedPos = c.getColumnIndexOrThrow(COLUMN_ROOTED);
			int timestampPos = c.getColumnIndexOrThrow(COLUMN_TIMESTAMP);
			int groupIdPos = c.getColumnIndexOrThrow(COLUMN_GROUP_ID);
			int typePos = c.getColumnIndexOrThrow(COLUMN_TYPE);

			int platformPos = c.getColumnIndexOrThrow(COLUMN_PLATFORM);
			int advertisingIdPos = c.getColumnIndexOrThrow(COLUMN_ADVERTISING_ID);
			int publisherIdPos = c.getColumnIndexOrThrow(COLUMN_PUBLISHER_ID);
			int advertiserIdPos = c.getColumnIndexOrThrow(COLUMN_ADVERTISER_ID);
			int parameter5Pos = c.getColumnIndexOrThrow(COLUMN_PARAM_5);
			int dataPos = c.getColumnIndexOrThrow(COLUMN_DATA);

			int reportingIdPos = c.getColumnIndexOrThrow(COLUMN_REPORTING_ID);
			int appIdPos = c.getColumnIndexOrThrow(COLUMN_APP_ID);
			int appVersionPos = c.getColumnIndexOrThrow(COLUMN_APP_VERSION);
			int lvPos =  c.getColumnIndexOrThrow(COLUMN_LV);
			int osvPos = c.getColumnIndexOrThrow(COLUMN_OSV);
			int dmPos = c.getColumnIndexOrThrow(COLUMN_DM);
			int parameter1Pos = c.getColumnIndexOrThrow(COLUMN_PARAM_1);
			int parameter2Pos = c.getColumnIndexOrThrow(COLUMN_PARAM_2);
			int parameter3Pos = c.getColumnIndexOrThrow(COLUMN_PARAM_3);
			int parameter4Pos = c.getColumnIndexOrThrow(COLUMN_PARAM_4);
			int parameter6Pos = c.getColumnIndexOrThrow(COLUMN_PARAM_6);
			int servingIdPos = c.getColumnIndexOrThrow(COLUMN_SERVING_ID);
			int campaignIdPos = c.getColumnIndexOrThrow(COLUMN_CAMPAIGN_ID);

			int loPos = c.getColumnIndexOrThrow(COLUMN_LO);
			int luPos = c.getColumnIndexOrThrow(COLUMN_LU);
			int lxPos = c.getColumnIndexOrThrow(COLUMN_LX);
			int lyPos = c.getColumnIndexOrThrow(COLUMN_LY);
			int adUnitIdPos = c.getColumnIndexOrThrow(COLUMN_ADUNITID);
			int ptPos = c.getColumnIndexOrThrow(COLUMN_PT);

			List<TrackingEvent> result = new LinkedList<TrackingEvent>();
			do {
				long sequenceNumber = c.getLong(sequenceNumberPos);
				int network = c.getInt(networkPos);
				boolean rooted = c.getInt(rootedPos) == 1;
				long timestamp = c.getLong(timestampPos);
				String groupId = c.getString(groupIdPos);
				String type = c.getString(typePos);

				// The first group of optional columns comes back as null when NULL.
				String platform = !c.isNull(platformPos) ? c.getString(platformPos) : null;
				String advertisingId = !c.isNull(advertisingIdPos) ? c.getString(advertisingIdPos) : null;
				String publisherId = !c.isNull(publisherIdPos) ? c.getString(publisherIdPos) : null;
				String advertiserId = !c.isNull(advertiserIdPos) ? c.getString(advertiserIdPos) : null;
				String parameter5 = !c.isNull(parameter5Pos) ? c.getString(parameter5Pos) : null;
				String data = !c.isNull(dataPos) ? c.getString(dataPos) : null;


				// The later columns come back as "" when NULL, so a null reportingId written by
				// insert is read as "", as is any row written before updateTable added these
				// columns.
				String reportingId = !c.isNull(reportingIdPos) ? c.getString(reportingIdPos) : "";
				String appId = !c.isNull(appIdPos) ? c.getString(appIdPos) : "";
				String appVersion = !c.isNull(appVersionPos) ? c.getString(appVersionPos) : "";
				String lv = !c.isNull(lvPos) ? c.getString(lvPos) : "";
				String osv = !c.isNull(osvPos) ? c.getString(osvPos) : "";
				String dm = !c.isNull(dmPos) ? c.getString(dmPos) : "";
				String parameter1 = !c.isNull(parameter1Pos) ? c.getString(parameter1Pos) : "";
				String parameter2 = !c.isNull(parameter2Pos) ? c.getString(parameter2Pos) : "";
				// NULL numeric columns default to 0.
				long parameter3 = !c.isNull(parameter3Pos) ? c.getLong(parameter3Pos) : 0;
				long parameter4 = !c.isNull(parameter4Pos) ? c.getLong(parameter4Pos) : 0;
				String parameter6 = !c.isNull(parameter6Pos) ? c.getString(parameter6Pos) : "";
				String servingId = !c.isNull(servingIdPos) ? c.getString(servingIdPos): "";
				long campaignId =  !c.isNull(campaignIdPos) ? c.getLong(campaignIdPos) : 0;

				// NULL lo, lu, lx and ly default to -1.
				int lo = !c.isNull(loPos) ? c.getInt(loPos) : -1;
				int lu = !c.isNull(luPos) ? c.getInt(luPos) : -1;
				int lx = !c.isNull(lxPos) ? c.getInt(lxPos) : -1;
				int ly = !c.isNull(lyPos) ? c.getInt(lyPos) : -1;

				String adUnitId = !c.isNull(adUnitIdPos) ? c.getString(adUnitIdPos) : "";
				String pt = !c.isNull(ptPos) ? c.getString(ptPos) : "";
				
				TrackingEvent event = new TrackingEvent(network, rooted, timestamp, groupId, type,
						platform, advertisingId, publisherId, advertiserId, parameter5, data,
						reportingId, appId, appVersion, lv, osv, dm, parameter1, parameter2, parameter3, parameter4,
						parameter6, servingId, campaignId, lo, lu, lx, ly, adUnitId, pt);
				// Set after construction so deleteEvents can later target this row.
				event.setSequenceNumber(sequenceNumber);
				result.add(event);
			} while(c.moveToNext());
			return result;
		} catch (Throwable e) {
			Logger.debug(TAG, e, "Failed to load events");
			return null;
		} finally {
			// Runs on every path once the try is entered, including the early return for an empty
			// cursor.
			c.close();
		}
    }

	/**
	 * Removes every row; with AUTOINCREMENT, SQLite does not reuse sequence numbers after this.
	 */
	public void deleteAll(SQLiteDatabase db) {
		db.delete(TABLE_NAME, null, null);
	}

	/**
	 * Deletes specified events.
	 * @param db
	 * @param events List of events to delete
	 */
	public void deleteEvents(SQLiteDatabase db, List<TrackingEvent> events) {
		// A null or empty list does nothing, which also keeps an empty IN () clause from being
		// built.
		if(events == null || events.size() == 0) return;

		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < events.size(); i++) {
			// Sequence numbers 3, 7 and 9 give "3,7,9" and the clause seqnum IN (3,7,9); values
			// are inlined, not bound.
			sb.append((i == 0 ? "" : ",") + events.get(i).getSequenceNumber());
		}
		db.delete(TABLE_NAME, COLUMN_SEQUENCE_NUMBER + " IN (" + sb.toString() + ")", null);
	}

	/**
	 * Builds the current schema, including every column that updateTable through updateTable3 add,
	 * so those methods must not run on a table created here or they fail on a duplicate column.
	 */
	public void createTable(SQLiteDatabase db) {
		String createTable =
				"CREATE TABLE " + TABLE_NAME + " (" +
				COLUMN_SEQUENCE_NUMBER + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
				COLUMN_NETWORK + " INTEGER NOT NULL, " +
				COLUMN_ROOTED + " INTEGER NOT NULL, " +
				COLUMN_TIMESTAMP + " INTEGER NOT NULL, " +
				COLUMN_GROUP_ID + " TEXT, " +
				COLUMN_TYPE + " TEXT NOT NULL, " +

 				COLUMN_PLATFORM + " TEXT, " +
 				COLUMN_ADVERTISING_ID + " TEXT, " +
 				COLUMN_PUBLISHER_ID + " TEXT, " +
 				COLUMN_ADVERTISER_ID + " TEXT, " +
 				COLUMN_PARAM_5 + " TEXT, " +
 				COLUMN_DATA + " TEXT,"
				+
				COLUMN_REPORTING_ID + " TEXT," +
				COLUMN_APP_ID + " TEXT," +
				COLUMN_APP_VERSION + " TEXT," +
				COLUMN_LV + " TEXT," +
				COLUMN_OSV + " TEXT," +
				COLUMN_DM + " TEXT," +
				COLUMN_PARAM_1 + " TEXT," +
				COLUMN_PARAM_2 + " TEXT," +
				COLUMN_PARAM_3 + " INTEGER," +
				COLUMN_PARAM_4 + " INTEGER," +
				COLUMN_PARAM_6 + " TEXT," +
				COLUMN_SERVING_ID + " TEXT," +
				COLUMN_CAMPAIGN_ID + " INTEGER," +

				COLUMN_LO + " INTEGER," +
				COLUMN_LU + " INTEGER," +
				COLUMN_LX + " INTEGER," +
				COLUMN_LY + " INTEGER, " +

				COLUMN_ADUNITID + " TEXT, " +
				COLUMN_PT + " TEXT" +

				")";

		db.execSQL(createTable);
	}

    /**
     * Splitting on commas yields 13 definitions such as "reportingId TEXT", each added by its own
     * ALTER TABLE because SQLite adds one column per statement; a second run fails at the first
     * column that already exists, and columns added before a failure remain.
     */
    public void updateTable(SQLiteDatabase db) {
		String[] columns = (
				COLUMN_REPORTING_ID + " TEXT," +
						COLUMN_APP_ID + " TEXT," +
						COLUMN_APP_VERSION + " TEXT," +
						COLUMN_LV + " TEXT," +
						COLUMN_OSV + " TEXT," +
						COLUMN_DM + " TEXT," +
						COLUMN_PARAM_1 + " TEXT," +
						COLUMN_PARAM_2 + " TEXT," +
						COLUMN_PARAM_3 + " INTEGER," +
						COLUMN_PARAM_4 + " INTEGER," +
						COLUMN_PARAM_6 + " TEXT," +
						COLUMN_SERVING_ID + " TEXT," +
						COLUMN_CAMPAIGN_ID + " INTEGER").split(",");
		for(final String column : columns) {
			db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " + column);
		}
	}

	/**
	 * Same pattern for four integer columns; the split leaves no extra spaces because each
	 * definition follows a comma directly.
	 */
	public void updateTable1(SQLiteDatabase db) {
		String[] columns = (
						COLUMN_LO + " INTEGER," +
						COLUMN_LU + " INTEGER," +
						COLUMN_LX + " INTEGER," +
						COLUMN_LY + " INTEGER").split(",");
		for(final String column : columns) {
			db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " + column);
		}
	}

	/**
	 * Adds the single adUnitId text column; rows already present get NULL, read back as "".
	 */
	public void updateTable2(SQLiteDatabase db)
	{
		db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " + COLUMN_ADUNITID + " TEXT");
	}

	/**
	 * Adds the single pt text column; as with the others, running it on a table that already has
	 * pt fails.
	 */
	public void updateTable3(SQLiteDatabase db)
	{
		db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " + COLUMN_PT + " TEXT");
	}
}
