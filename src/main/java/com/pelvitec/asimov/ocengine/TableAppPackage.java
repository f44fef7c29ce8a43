package com.pelvitec.asimov.ocengine;

import android.content.ContentValues;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.pelvitec.asimov.ocengine.common.SSLAppInfo;
import com.pelvitec.client.core.Z7Shared;
import com.pelvitec.util.AdNetworkAnalyzer;
import com.pelvitec.util.AnalyticsLogger;
import com.pelvitec.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Access to app_package_info through one static database handle and one read-write lock shared by
 * all callers.
 */
public class TableAppPackage{
	public static final String TABLE_NAME = "app_package_info";

	public static final String COLUMN_APP_PACKAGE_NAME = "name";
	public static final String COLUMN_APP_LABEL = "label";
	public static final String COLUMN_APP_INSTALLED = "installed";
	public static final String COLUMN_AD_NETWORKS_LIST = "adnetworks";
	public static final String COLUMN_AD_NETWORK_SSL = "adnetworkssl";
	
	private static final Logger logger = Logger.getLogger(TableAppPackage.class);

	private static TableAppPackage instance = null;
	
	private static SQLiteDatabase db = null;
	private static ReentrantReadWriteLock lock;

	private TableAppPackage() {}

	/**
	 * The lock and db are assigned only here, so every instance method depends on getInstance
	 * having run first.
	 */
	public static synchronized TableAppPackage getInstance(){
		if(instance == null){
			instance = new TableAppPackage();
			lock = new ReentrantReadWriteLock();
			
			db = PreferenceDBHelper.getInstance().getWritableDatabase();
		}

		return instance;
	}

	/**
	 * Define SQL statement to create app package table
	 * @return
	 */
	public static String createTable() {
		// IF NOT EXISTS lets this run from both onCreate and onUpgrade. The package name is the
		// primary key, so there is one row per package, and updateRec's replace depends on that.
		return "CREATE TABLE IF NOT EXISTS" + " " +
												TABLE_NAME + " (" +
												COLUMN_APP_PACKAGE_NAME + " TEXT PRIMARY KEY ," +
												COLUMN_APP_LABEL + " TEXT," +
												COLUMN_APP_INSTALLED + " INTEGER," +
												COLUMN_AD_NETWORK_SSL + " INTEGER," +
												COLUMN_AD_NETWORKS_LIST + " TEXT "+
												")";
	}
	
	public static String dropTable(){
		return "DROP TABLE IF EXISTS " + TABLE_NAME;
	}

	
	/**
	 * Provides package names and labels of all applications
	 * marked as installed, sorted by label
	 */
	public List<SSLAppInfo> getInstalledApps() {
		ArrayList<SSLAppInfo> result = new ArrayList<SSLAppInfo>();

		// Taken before the try so the finally unlocks only a lock that is held.
		lock.readLock().lock();
		
		String[] projection = {
				COLUMN_APP_PACKAGE_NAME,
			    COLUMN_APP_LABEL
			    };

		String selection = COLUMN_APP_INSTALLED + "=1" ;
	
		String sortOrder = COLUMN_APP_LABEL + " ASC";
		
		Cursor cursor = null;
		
		try{
			cursor = db.query(
				    TABLE_NAME,  // The table to query
				    projection,            // The columns to return
				    selection,             // The columns for the WHERE clause
				    null,          // The values for the WHERE clause
				    null,                   // don't group the rows
				    null,                   // don't filter by row groups
				    sortOrder               // The sort order
				    );

		    while(cursor.moveToNext()){
		    	result.add(new SSLAppInfo(cursor.getString(0), cursor.getString(1)));
		    	logger.debug("runQuery, value is: " + cursor.getString(0) + ", " + cursor.getString(1));
		    }
		}catch(Exception e){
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
	 * Inserts or updates an application record in local data base,
	 * ad networks related data is retrieved for the app.
	 * Nothing is done for this client's own package.
	 * @param appPackage
	 * @param isInstalled
	 */
	public void updateRec(String appPackage, boolean isInstalled) {
		boolean isSSLRequired = false;
		String label;
		String adNetworksListStr = null;

		String noAdsValue = "";
		String notParsedValue = "";
		List<AdNetworkAnalyzer.AdNetwork> adNetworksList = null;
		
		PackageManager pm = Z7Shared.context.getPackageManager();
		// The own package is skipped before any lookup.
		if(appPackage.equals(Z7Shared.getPackageName())){
			return;
		}
		
		//stage I, get ad networks
		try {
			PackageInfo pInfo = pm.getPackageInfo(appPackage, PackageManager.GET_ACTIVITIES);
			ActivityInfo[] activitiesInfo = pInfo.activities;
 
			if(activitiesInfo == null || activitiesInfo.length <= 0){
				adNetworksListStr = notParsedValue;
				isSSLRequired = false;
			}else{
				logger.debug("Request analysis of: " + appPackage);
				adNetworksList = AdNetworkAnalyzer.checkAdNetworks(activitiesInfo);
				logger.debug("Finished analysis of: " + appPackage + ", returned: " + adNetworksList.toString());
				
				if(adNetworksList != null && adNetworksList.size() > 0){
					adNetworksListStr = AdNetworkAnalyzer.storeAdNetworkList(adNetworksList);
					isSSLRequired = AdNetworkAnalyzer.sslRequiredAdNetworks(adNetworksList);
					AnalyticsLogger.logAdNetworkDetected(pInfo.packageName, adNetworksListStr, isSSLRequired);
				}else{
					adNetworksListStr = noAdsValue;
					isSSLRequired = false;
				}
			}

			//stage II, get labels
			label = pm.getApplicationInfo(appPackage, PackageManager.GET_META_DATA).loadLabel(pm).toString();
		} catch (PackageManager.NameNotFoundException e) {
			logger.debug(e.toString());
			label = appPackage;
		}

		logger.debug("updateValue, app name is: " +appPackage+ ", label is: " + label + ", installed: " +isInstalled+
				", adNetworks: " +adNetworksListStr+ ", sslRequired: " +isSSLRequired);

		//stage III, populate
		lock.writeLock().lock();
		try{
			ContentValues values = new ContentValues();
			values.put(TableAppPackage.COLUMN_APP_PACKAGE_NAME, appPackage);
			values.put(TableAppPackage.COLUMN_APP_LABEL, label);
			values.put(TableAppPackage.COLUMN_APP_INSTALLED, isInstalled ? 1 : 0);
			
			if(!TextUtils.isEmpty(adNetworksListStr)){
				values.put(TableAppPackage.COLUMN_AD_NETWORKS_LIST, adNetworksListStr);
				values.put(TableAppPackage.COLUMN_AD_NETWORK_SSL, (isSSLRequired ? 1 : 0));
			} else {
				values.put(TableAppPackage.COLUMN_AD_NETWORKS_LIST, "");
				values.put(TableAppPackage.COLUMN_AD_NETWORK_SSL, 0);
			}
			
			// Inserts the row, or replaces the existing row for this package name, as a whole.
			db.replace(TableAppPackage.TABLE_NAME, null, values); 
		
		}catch(Exception e){
			logger.error("updateValue, exception: " + e);
		} finally{
			lock.writeLock().unlock();
		}
	}
	
	/**
	 * Returns packageName itself when there is no row or the query fails.
	 */
	public String getAppLabel(String packageName){
		lock.readLock().lock();
		
		String result = packageName;
		
		String[] projection = {
				COLUMN_APP_LABEL
			    };

		String selection = COLUMN_APP_PACKAGE_NAME + "=?" ;
		String[] selectionArgs = {
				packageName 
				};
	
		String sortOrder = null;
		
		Cursor cursor = null;
		
		try{
			cursor = db.query(
				    TABLE_NAME,  // The table to query
				    projection,            // The columns to return
				    selection,             // The columns for the WHERE clause
				    selectionArgs,         // The values for the WHERE clause
				    null,                   // don't group the rows
				    null,                   // don't filter by row groups
				    sortOrder               // The sort order
				    );

		    // The primary key allows at most one row, so this loop runs at most once.
		    while(cursor.moveToNext()){
		    	result = cursor.getString(0);
		    	
		    	logger.debug("runQuery, value is: " + result);
		    }
		}catch(Exception e){
			logger.error("runQuery, exception: " + e);
		}finally{
			if(cursor != null){
				cursor.close();
			}
			
			lock.readLock().unlock();
		}                               

	    return result;
	}
	
	/**
	 * Makes query into ad packages table to extract
	 * ad networks names related to specified package name
	 * @param packageName
	 * @return ad networks names stored into string
	 */
	public String getAdNetworks(String packageName) {
		logger.finetrace("Start getAdNetworks for: " + packageName);

		lock.readLock().lock();
		
		String result = "";
		String[] projection = {
				COLUMN_AD_NETWORKS_LIST
			    };

		String selection = COLUMN_APP_PACKAGE_NAME + "=?" ;
		String[] selectionArgs = {
				packageName 
				};
	
		String sortOrder = null;
		
		Cursor cursor = null;
		
		try{
			cursor = db.query(
				    TABLE_NAME,  // The table to query
				    projection,            // The columns to return
				    selection,             // The columns for the WHERE clause
				    selectionArgs,         // The values for the WHERE clause
				    null,                   // don't group the rows
				    null,                   // don't filter by row groups
				    sortOrder               // The sort order
				    );

		    while(cursor.moveToNext()){
		    	result = cursor.getString(0);
		    	
		    	logger.debug("runQuery, value is: " + result);
		    }
		}catch(Exception e){
			logger.error("runQuery, exception: " + e);
		}finally{
			if(cursor != null){
				cursor.close();
			}
			
			lock.readLock().unlock();
		}                               

    	logger.finetrace("Finished getAdNetworks for: " + packageName + ", value: " + result);

	    return result;
	}
}
