/*
 * Creates and migrates the engine's SQLite database, which holds a text key-value preference table
 * and a table of installed apps with their detected ad networks. onCreate builds the preference
 * table, copies four values from the "vpn_prefs" shared preferences into it, then builds and fills
 * the app table from the package manager; onUpgrade rebuilds only the app table. Both paths read
 * Z7Shared.context, which must be set before getInstance is first called.
 */
package com.pelvitec.asimov.ocengine;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.pelvitec.client.core.Z7Shared;
import com.pelvitec.util.AdNetworkAnalyzer;
import com.pelvitec.util.AnalyticsLogger;
import com.pelvitec.util.Logger;

import java.util.List;

public class PreferenceDBHelper extends SQLiteOpenHelper{

	/**
	 * Raising this makes Android call onUpgrade with the old number; onUpgrade handles old
	 * versions 1 through 4.
	 */
	public static final int DATABASE_VERSION = 5;

	public static final String DATABASE_NAME = "EnginePreference.db";
	
	private static final Logger logger = Logger.getLogger(PreferenceDBHelper.class);
	
	private static PreferenceDBHelper instance = null;

	public static PreferenceDBHelper getInstance(){
		if(instance == null){
			instance = new PreferenceDBHelper(Z7Shared.context);
		}		
		return instance;
	}
	
	private PreferenceDBHelper(Context context){
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The preference table must exist before seedSharedPreferences inserts into it, and its
		// CREATE has no IF NOT EXISTS, so it runs only here on a fresh database.
		db.execSQL(TablePreference.createTable());
		
		//seeding shared preferences
		seedSharedPreferences(db);

		//create table and fill with data
		db.execSQL(TableAppPackage.createTable());
		seedAppPackages(db);
	}

	private void seedSharedPreferences(SQLiteDatabase db) {
		SharedPreferences sharedPref = Z7Shared.context.getSharedPreferences("vpn_prefs", Context.MODE_PRIVATE);

		// Absent keys fall back to these defaults, so a fresh install stores "0", "false", "false"
		// and "true" as text, the forms TablePreference's typed getters parse back.
		insertPreference(db, "VERSION_CODE", String.valueOf(sharedPref.getInt("VERSION_CODE", 0)));
		insertPreference(db, "KEY_YOUTUBE_EXPLAINATION_SHOWN", String.valueOf(sharedPref.getBoolean("KEY_YOUTUBE_EXPLAINATION_SHOWN", false)));
		insertPreference(db, "KEY_YOUTUBE_REBOOT_EXPLAINATION_SHOWN", String.valueOf(sharedPref.getBoolean("KEY_YOUTUBE_REBOOT_EXPLAINATION_SHOWN", false)));
		insertPreference(db, "set_list", String.valueOf(sharedPref.getBoolean("set_list", true)));
	}
	
	private void insertPreference(SQLiteDatabase db, String key, String value) {
		ContentValues values = new ContentValues();
		values.put(TablePreference.EnginePreference.COLUMN_NAME_KEY, key);
		values.put(TablePreference.EnginePreference.COLUMN_NAME_VALUE, value);
		
		db.insert(TablePreference.EnginePreference.TABLE_NAME, null, values);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Cases 1 and 2 have no break and fall through into the 3 and 4 branch, so every handled
		// old version ends with the app table dropped, recreated and reseeded; the preference
		// table and its values are kept.
		switch(oldVersion){
		case 1:
		case 2:
			db.execSQL(TableAppPackage.createTable());
			seedAppPackages(db);
			
		
		case 3:
		case 4:
			db.execSQL(TableAppPackage.dropTable());
			db.execSQL(TableAppPackage.createTable());
			seedAppPackages(db);
		}
	}
	
	/**
	 * Initial seeding of app package table with installed apps
	 * @param db
	 */
	private void seedAppPackages(SQLiteDatabase db) {
		String notParsedValue = "";
		String noAdsValue = "";

		String adNetworksListStr = null;
		boolean isSecure = false;
		PackageManager pm = Z7Shared.context.getPackageManager();
		List<PackageInfo> appInstallList = pm.getInstalledPackages(PackageManager.GET_META_DATA);
		
		// Only packages granted the INTERNET permission, other than this client's own package, get
		// a row, and each kept package is inserted once.
		for(PackageInfo pInfo : appInstallList){
			if(pm.checkPermission("android.permission.INTERNET", pInfo.packageName) != PackageManager.PERMISSION_GRANTED){
				continue;
			}

			//not adding itself
			if(pInfo.packageName.equals(Z7Shared.getPackageName())){
				continue;
			}
			
			PackageInfo activitiesPackageInfo = null;
			String appLabel = pInfo.packageName;
			// A package whose lookups both fail gets no ad networks, not the previous package's.
			adNetworksListStr = null;
			isSecure = false;

			boolean successfullPackageRetrieval = false;
			List<AdNetworkAnalyzer.AdNetwork> adNetworksList = null;

			// After a first failure ++ gives 1, which is below 2, so the body runs again; after a
			// second failure it gives 2 and the loop ends with whatever the last attempt left.
			int get_package_attempts = 0;
			
			//at most two attempts per package
			do {
				try {
					activitiesPackageInfo = pm.getPackageInfo(pInfo.packageName, PackageManager.GET_ACTIVITIES);
					
					ActivityInfo[] activitiesInfo = activitiesPackageInfo.activities;
					
					//prevent NPE
					if(activitiesInfo == null || activitiesInfo.length <= 0){
						// A package with no activities cannot be matched against ad networks, so
						// it is stored with an empty list.
						adNetworksListStr = notParsedValue;
						isSecure = false;
					} else {
						adNetworksList = AdNetworkAnalyzer.checkAdNetworks(activitiesInfo);
						
						if(adNetworksList != null && adNetworksList.size() > 0){
							adNetworksListStr = AdNetworkAnalyzer.storeAdNetworkList(adNetworksList);
							isSecure = AdNetworkAnalyzer.sslRequiredAdNetworks(adNetworksList);
							AnalyticsLogger.logAdNetworkDetected(pInfo.packageName, adNetworksListStr, isSecure);
							
						}else{
							adNetworksListStr = noAdsValue;
							isSecure = false;
						}
					}
					
					//stage II, get labels
					appLabel = pm.getApplicationInfo(pInfo.packageName, PackageManager.GET_META_DATA).loadLabel(pm).toString();
					
					
					// Set only after both lookups succeed; if the label lookup throws, this
					// attempt's ad network values stay and the loop retries.
					successfullPackageRetrieval = true;
				} catch (PackageManager.NameNotFoundException e) {
					logger.error("getPackageInfo failed for app " + pInfo.packageName, e);
				} catch (Exception e) {
					logger.error("getPackageInfo failed for app " + pInfo.packageName, e);
				}
			} while(!successfullPackageRetrieval && (++get_package_attempts < 2));

			logger.debug("createAppRec, app name is: " +pInfo.packageName+ ", label is: " + appLabel + ", installed: 1" +
					", adNetworks: " +adNetworksListStr+ ", sslRequired: " +isSecure);
			
			//stage III, populate
			insertAppPackage(db, pInfo.packageName, appLabel, adNetworksListStr, isSecure);	
		}
	}
	
	/**
	 * Insert app package record into data base.
	 * @param packageName
	 * @param label
	 * @param adNetworksNames
	 */
	private void insertAppPackage(SQLiteDatabase db, String packageName, String label, String adNetworksNames, boolean isSSLRequired) {
		ContentValues values = new ContentValues();
		values.put(TableAppPackage.COLUMN_APP_PACKAGE_NAME, packageName);
		values.put(TableAppPackage.COLUMN_APP_LABEL, label);
		values.put(TableAppPackage.COLUMN_APP_INSTALLED, 1);
		
		// notParsedValue and noAdsValue are both empty, and a null list after two failures also
		// counts as empty, so all such apps store "" with SSL flag 0; the flag is kept only
		// alongside a non-empty list.
		if(!TextUtils.isEmpty(adNetworksNames)){
			values.put(TableAppPackage.COLUMN_AD_NETWORKS_LIST, adNetworksNames);
			values.put(TableAppPackage.COLUMN_AD_NETWORK_SSL, (isSSLRequired ? 1 : 0));
		} else {
			values.put(TableAppPackage.COLUMN_AD_NETWORKS_LIST, "");
			values.put(TableAppPackage.COLUMN_AD_NETWORK_SSL, 0);
		}
		
		db.insert(TableAppPackage.TABLE_NAME, null, values); 
	}
}
