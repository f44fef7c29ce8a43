/*
 * Stores engine settings as text key-value rows in the engine_preference table and converts them
 * to int, long, boolean or string on the way in and out. Every getter reads through queryValue
 * under the shared read lock and every setter writes through updateValue under the write lock, so
 * reads can run together while a write excludes them. Getters return the caller's default when no
 * usable value exists. The instance and its static state must come from getInstance before use.
 */
package com.pelvitec.asimov.ocengine;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.pelvitec.util.Logger;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public class TablePreference {
	
	private static final Logger logger = Logger.getLogger(TablePreference.class);

    private TablePreference() {}

    // Contents class that implements the BaseColumns interface
    public static class EnginePreference implements BaseColumns {
        public static final String TABLE_NAME = "engine_preference";
        
        public static final String COLUMN_NAME_KEY = "key";
        public static final String COLUMN_NAME_VALUE = "value";
    }
	
	/**
	 * lock and db are static and set only by getInstance, so getInstance must run before any
	 * reader or writer; the handle comes from PreferenceDBHelper's shared instance.
	 */
	private static ReentrantReadWriteLock lock;

	private static SQLiteDatabase db = null;
	
	private static TablePreference instance = null;
	
	public static TablePreference getInstance(){ 
		if(instance == null){
			lock = new ReentrantReadWriteLock();
			
			db = PreferenceDBHelper.getInstance().getWritableDatabase();
			instance = new TablePreference();
		}
		return instance;
	}
	
	/**
	 * Define SQL statement to create table into database 
	 * @return
	 */
	public static String createTable() {
		// PreferenceDBHelper runs this only from onCreate on a fresh database; running it against
		// an existing table would fail.
		return "CREATE TABLE" + " " +
											EnginePreference.TABLE_NAME + " (" +
											EnginePreference.COLUMN_NAME_KEY + " TEXT PRIMARY KEY ," +
											EnginePreference.COLUMN_NAME_VALUE + " TEXT " +
											")";
	}


	/** Query preference values ***/
	public int getIntPreference(String key, int defaultValue) {
		String preference = queryValue(key);
		int result = defaultValue;
		
		// queryValue returns "" for a missing key or a failed query, so either yields the default;
		// text that is not an int, such as "abc" or "3000000000", logs a warning and also yields
		// the default.
		if(!preference.isEmpty()){
			try{
				result = Integer.valueOf(preference);
			}catch(NumberFormatException exception){
				logger.warn("NumberFormatException occurs: " + exception);
			}
		}
		return result;
	}
	
	public void putIntPreference(String key, int value) {
		updateValue(key, String.valueOf(value));
	}

	public long getLongPreference(String key, long defaultValue) {
		String preference = queryValue(key);
		long result = defaultValue;
		
		if(!preference.isEmpty()){
			try{
				result = Long.valueOf(preference);
			}catch(NumberFormatException exception){
				logger.warn("NumberFormatException occurs: " + exception);
			}
		}
		return result;
	}

	public void putLongPreference(String key, long value) {
		updateValue(key, String.valueOf(value));
	}
	
	public boolean getBooleanPreference(String key, boolean defaultValue) {
		String preference = queryValue(key);
		boolean result = defaultValue;
		
		if(!preference.isEmpty()){
			try{
				// parseBoolean does not throw: "true" in any case gives true, and any other
				// non-empty text, such as "yes" or "1", gives false rather than the default.
				result = Boolean.parseBoolean(preference);
			}catch(NumberFormatException exception){
				logger.warn("NumberFormatException occurs: " + exception);
			}
		}
		return result;
	}

	public void putStringPreference(String key, String value) {
		updateValue(key, value);
	}
	
	public String getStringPreference(String key, String defaultValue) {
		String preference = queryValue(key);
		
		// A stored empty string cannot be told apart from a missing key and is replaced by the
		// default.
		if(preference.isEmpty()){
			preference = defaultValue;
		}
		
		return preference;
	}

	public void putBooleanPreference(String key, boolean value) {
		updateValue(key, String.valueOf(value));
	}

	/**
	 * Query value specified by key from DB.
	 * Returns value as String type value.
	 * <p>
	 * If there is no such value, then empty string is returned
	 * 
	 * @param key
	 * @return
	 */
	private String queryValue(String key) {
		logger.debug("runQuery, key is: " + key);
		lock.readLock().lock();
		
		String[] projection = {
				EnginePreference.COLUMN_NAME_VALUE
			    };

		String selection = EnginePreference.COLUMN_NAME_KEY + "=?" ;
		String[] selectionArgs = {
				key 
				};
	
		String sortOrder = null;
		
		Cursor cursor = null;
		String result = "";
		
		try{
			cursor = db.query(
				    EnginePreference.TABLE_NAME,  // The table to query
				    projection,            // The columns to return
				    selection,             // The columns for the WHERE clause
				    selectionArgs,         // The values for the WHERE clause
				    null,                   // don't group the rows
				    null,                   // don't filter by row groups
				    sortOrder               // The sort order
				    );

		    // key is the primary key, so at most one row matches and only the first is read.
		    if(cursor.moveToNext()){
		    	result = cursor.getString(0);
		    	logger.debug("runQuery, value is: " + result);
		    }else{
		    	logger.debug("runQuery, value is empty.");
		    }
		}catch(Exception e){
			// Errors are logged and swallowed; the caller sees "" just as for a missing key.
			logger.debug("runQuery, exception: " + e);
		}finally{
			if(cursor != null){
				cursor.close();
			}
			
			lock.readLock().unlock();
		}                               

	    return result;
	}
	
	/**
	 * Inserts or updates preference in local data base, corresponding key and value
	 * @param key
	 * @param value
	 */
	private void updateValue(String key, String value) {
		logger.debug("updateValue, key is: " + key + ", value is: " + value);

		lock.writeLock().lock();
		try{
			ContentValues values = new ContentValues();
			values.put(EnginePreference.COLUMN_NAME_KEY, key);
			values.put(EnginePreference.COLUMN_NAME_VALUE, value);
			
			// replace inserts a new row or overwrites the row with the same key, so each put is an
			// upsert.
			db.replace(EnginePreference.TABLE_NAME, null, values); 
		} catch (Exception e) {
			// Failures are only logged; the put methods return normally.
			if(db == null){
				logger.debug("updateValue, exception: " + e + ", db is null");
			}else{
				logger.debug("updateValue, exception: " + e + ", db is  not null");
			}
			
		} finally{
			lock.writeLock().unlock();
		}
	}

}
