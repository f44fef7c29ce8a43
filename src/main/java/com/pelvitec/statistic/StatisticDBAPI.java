/*
 * Creates and versions the SQLite file that stores blocked-item statistics. The table's SQL comes
 * from TableDCBlocked, and DCBlockedT is one row in memory. SQLiteOpenHelper calls onCreate on the
 * first open and onUpgrade when DATABASE_VERSION rises.
 */
package com.pelvitec.statistic;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens statistic.db, which holds the dcBlocked table: one row per item the engine blocked.
 */
public class StatisticDBAPI extends SQLiteOpenHelper {
	public static final String DATABASE_NAME = "statistic.db";
	/**
	 * Raising this number makes the next open run onUpgrade, which drops the table and so discards
	 * every stored row before recreating it.
	 */
	public static final int DATABASE_VERSION = 1;

	/**
	 * One blocked item: when, for which app (uid and package name), from which host and of which
	 * data category (a bit mask).
	 */
	public static class DCBlockedT {
		public long timeStamp;
		public int appId;
		public String appName;
		public String host;
		public int dataCategory;
	}

	public StatisticDBAPI(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(TableDCBlocked.createTable());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL(TableDCBlocked.dropTable());
		onCreate(db);
	}
}
