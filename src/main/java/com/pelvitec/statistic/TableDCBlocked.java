/*
 * Builds the SQL strings and row values for a SQLite table named dcBlocked, which stores a time
 * stamp, app id, app name, host and data category per row. Callers run createTable or dropTable
 * for the schema, insert the ContentValues from addRecord, and pass prune or
 * removeRecordWithAppName as delete conditions.
 */
package com.pelvitec.statistic;

import android.content.ContentValues;

public class TableDCBlocked {
	public static final String KEY_ID = "id";
	public static final String KEY_TIME_STAMP = "time_stamp";
	public static final String KEY_APP_ID = "app_id";
	public static final String KEY_APP_NAME = "app_name";
	public static final String KEY_HOST = "host";
	public static final String KEY_DATA_CATEGORY = "data_category";
    
	public static String createTable()
	{
		// id is an INTEGER PRIMARY KEY, so SQLite fills it in when an insert leaves it out, as
		// addRecord does.
		return "CREATE TABLE " + getTableName() +
				"(" + KEY_ID + " INTEGER PRIMARY KEY,"
				+ KEY_TIME_STAMP + " INTEGER,"
				+ KEY_APP_ID + " INTEGER,"
				+ KEY_APP_NAME + " TEXT,"
				+ KEY_HOST + " TEXT,"
				+ KEY_DATA_CATEGORY + " INTEGER"
				+ ")";
	}
	
	public static String dropTable()
	{
		return "DROP TABLE IF EXISTS " + getTableName();
	}

	public static String getTableName()
	{
		return "dcBlocked";
	}
	
	/**
	 * Maps each field of the item to its column; id is never put, so every insert gets a new key.
	 */
	public static ContentValues addRecord(StatisticDBAPI.DCBlockedT blockedItem)
	{
		ContentValues values = new ContentValues();
		values.put(KEY_TIME_STAMP, blockedItem.timeStamp);
		values.put(KEY_APP_ID, blockedItem.appId);
		values.put(KEY_APP_NAME, blockedItem.appName);
		values.put(KEY_HOST, blockedItem.host);
		values.put(KEY_DATA_CATEGORY, blockedItem.dataCategory);
		
		return values;
	}
	
	public static String prune(long timestamp)
	{
		// Condition that matches rows older than the given time, e.g. prune(1000) gives
		// "time_stamp<1000"; the value is written into the SQL text.
		return KEY_TIME_STAMP + "<" + timestamp;
	}
	
	public static String removeRecordWithAppName()
	{
		// The ? must be bound to the app name when the delete runs.
		return KEY_APP_NAME + "=?";
	}
}
