/*
 * A lazily created singleton that holds one writable database. It inserts blocked items and
 * deletes them by app, and offers three reads: a total count, per-app counts grouped in SQL, and a
 * filter log grouped in Java by walking the rows newest first. Timestamps come from
 * System.currentTimeMillis, so every time bound must be in milliseconds. Z7Shared.context must be
 * set before the first getInstance.
 */
package com.pelvitec.statistic;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.pelvitec.asimov.ocengine.common.BlockDataCountInfo;
import com.pelvitec.asimov.ocengine.common.BlockDataInfo;
import com.pelvitec.asimov.ocengine.common.BlockObjectInfo;
import com.pelvitec.client.core.Z7Shared;
import com.pelvitec.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * The engine's record of what it blocked. Each item the native engine reports is a row of
 * dcBlocked; every count and the filter log are read from those rows.
 */
public class OptimizationReportProvider {
	private static final Logger log = Logger.getLogger(OptimizationReportProvider.class);

	/**
	 * Created on the first getInstance call, under the class lock.
	 */
	private static OptimizationReportProvider instance;

	private final SQLiteDatabase db;

	private OptimizationReportProvider() {
		// Opened once and kept for the life of the process; nothing here closes it.
		db = new StatisticDBAPI(Z7Shared.context).getWritableDatabase();
	}

	public static synchronized OptimizationReportProvider getInstance() {
		if (instance == null) {
			instance = new OptimizationReportProvider();
		}
		return instance;
	}

	/**
	 * Records one blocked item, stamped with the current time.
	 */
	public void addDCBlocked(int uid, String packageName, String host, int dataCategory) {
		StatisticDBAPI.DCBlockedT item = new StatisticDBAPI.DCBlockedT();
		// Stored in milliseconds, the unit the count queries compare against.
		item.timeStamp = System.currentTimeMillis();
		item.appId = uid;
		item.appName = packageName;
		item.host = host;
		item.dataCategory = dataCategory;
		db.insert(TableDCBlocked.getTableName(), null, TableDCBlocked.addRecord(item));
	}

	/**
	 * Forgets everything blocked for an app, when it is uninstalled.
	 */
	public void removeDCBlocked(String packageName) {
		// The where clause from removeRecordWithAppName takes packageName as its single argument.
		int count = db.delete(TableDCBlocked.getTableName(), TableDCBlocked.removeRecordWithAppName(), new String[] { packageName });
		if (Logger.isDebug()) {
			log.debug("removed " + count + " blocked items of " + packageName);
		}
	}

	/**
	 * The number of items blocked from fromTime to toTime, both included, for one app or, when
	 * packageName is null, for all.
	 */
	public long getBlockedCount(String packageName, long fromTime, long toTime) {
		// BETWEEN includes both ends, so bounds of 1000 and 2000 count rows stamped exactly 1000
		// and exactly 2000.
		String sql = "SELECT COUNT(*) FROM " + TableDCBlocked.getTableName() + " WHERE " + TableDCBlocked.KEY_TIME_STAMP + " BETWEEN ? AND ?";
		String[] args;
		if (packageName == null) {
			args = new String[] { String.valueOf(fromTime), String.valueOf(toTime) };
		} else {
			sql += " AND " + TableDCBlocked.KEY_APP_NAME + "=?";
			args = new String[] { String.valueOf(fromTime), String.valueOf(toTime), packageName };
		}
		Cursor cursor = db.rawQuery(sql, args);
		try {
			// COUNT(*) always yields one row; the 0 covers a cursor with no first row.
			return cursor.moveToFirst() ? cursor.getLong(0) : 0;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Per-app counts of the items blocked from fromTime to toTime, both included, highest first.
	 * packageNames limits them to those apps when not null; limit caps the number of apps when
	 * positive. Apps with nothing blocked are left out.
	 */
	public List<BlockDataCountInfo> getBlockedCountByApp(List<String> packageNames, long fromTime, long toTime, int limit) {
		List<String> args = new ArrayList<String>();
		args.add(String.valueOf(fromTime));
		args.add(String.valueOf(toTime));
		StringBuilder sql = new StringBuilder("SELECT " + TableDCBlocked.KEY_APP_NAME + ", COUNT(*) AS n FROM " + TableDCBlocked.getTableName()
				+ " WHERE " + TableDCBlocked.KEY_TIME_STAMP + " BETWEEN ? AND ?");
		// An empty but non-null list produces "IN ()", which matches no rows in SQLite, so the
		// result is empty.
		if (packageNames != null) {
			sql.append(" AND " + TableDCBlocked.KEY_APP_NAME + " IN (");
			for (int i = 0; i < packageNames.size(); i++) {
				// One placeholder per name, so two names give IN (?,?) and the names never enter
				// the SQL text.
				sql.append(i == 0 ? "?" : ",?");
				args.add(packageNames.get(i));
			}
			sql.append(")");
		}
		// n is the row count per app; apps with equal counts come back in no fixed order.
		sql.append(" GROUP BY " + TableDCBlocked.KEY_APP_NAME + " ORDER BY n DESC");
		if (limit > 0) {
			sql.append(" LIMIT ?");
			args.add(String.valueOf(limit));
		}
		List<BlockDataCountInfo> result = new ArrayList<BlockDataCountInfo>();
		Cursor cursor = db.rawQuery(sql.toString(), args.toArray(new String[args.size()]));
		try {
			while (cursor.moveToNext()) {
				result.add(new BlockDataCountInfo(cursor.getString(0), cursor.getLong(1)));
			}
		} finally {
			cursor.close();
		}
		return result;
	}

	/**
	 * The filter log, newest first: at most maxEntries entries, each gathering the items blocked
	 * in a row for one app within secondGap seconds of the entry's newest item.
	 */
	public List<BlockDataInfo> getBlockedDataInfo(long maxEntries, int secondGap) {
		List<BlockDataInfo> result = new ArrayList<BlockDataInfo>();
		// Reads every row, newest first; when two rows share a timestamp, the higher id comes
		// first.
		Cursor cursor = db.query(TableDCBlocked.getTableName(),
				new String[] { TableDCBlocked.KEY_TIME_STAMP, TableDCBlocked.KEY_APP_NAME, TableDCBlocked.KEY_HOST, TableDCBlocked.KEY_DATA_CATEGORY },
				null, null, null, null, TableDCBlocked.KEY_TIME_STAMP + " DESC, " + TableDCBlocked.KEY_ID + " DESC");
		try {
			BlockDataInfo entry = null;
			while (cursor.moveToNext()) {
				long time = cursor.getLong(0);
				String appName = cursor.getString(1);
				// A new entry starts when the app changes or the row is more than secondGap
				// seconds older than the entry's newest row. With a secondGap of 10 and app rows
				// at 100 s, 95 s and 88 s, the first two share an entry, and 88 s starts a new one
				// because it is 12 s older.
				if (entry == null || !TextUtils.equals(entry.getAppName(), appName) || entry.getTime() - time > secondGap * 1000L) {
					// Stops at the row that would open entry maxEntries + 1, so the last entry
					// keeps all of its rows; a maxEntries of 0 returns an empty list.
					if (result.size() >= maxEntries) {
						break;
					}
					// The entry's time is its newest row's timestamp, which is the reference for
					// the gap test.
					entry = new BlockDataInfo(appName, time, new ArrayList<BlockObjectInfo>());
					result.add(entry);
				}
				// Column 3 is the data category and column 2 is the host.
				entry.getBlockedObjList().add(new BlockObjectInfo(cursor.getInt(3), cursor.getString(2)));
			}
		} finally {
			cursor.close();
		}
		return result;
	}
}
