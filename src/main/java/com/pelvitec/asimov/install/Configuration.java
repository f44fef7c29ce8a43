/*
 * Resolves where the app's configuration, schema, key and filter-list files live, and decides
 * whether the installed copies must be reinstalled. Each path getter joins a file name to the
 * folder from getOCHomePath when isVPN() is true, and otherwise returns a precomputed path under a
 * fixed system folder. Because isVPN() returns true, the home-folder branch is the one taken.
 * createOCHomePath must run first, since it sets the static homePath that every getter reads.
 * isNeedReinstall hashes the installed files into instance fields and compares two of those
 * digests with the bundled asset and classpath-resource copies.
 */
package com.pelvitec.asimov.install;

import android.content.Context;
import android.content.res.AssetManager;

import com.pelvitec.util.FileSystemUtils;
import com.pelvitec.util.IOUtils;
import com.pelvitec.util.Logger;
import com.pelvitec.util.MD5;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

public class Configuration {
	private static final Logger log = Logger.getLogger(Configuration.class);
	
	public static final String CONFIG_SCHEMA_VERSION = "config_schema.version";
	public static final String CONFIG_SCHEMA_VERSION_SHORT_NAME = "Schema version file";
	
	public static final String CRCS_SCHEMA_VERSION = "crcs_schema.version";
	public static final String CRCS_SCHEMA_VERSION_SHORT_NAME = "Crcs schema version file";	
	
	public static final String CONFIG_DATA = "config.data";
	public static final String CONFIG_INI = "config.ini";
	
	public static final String TC_PUB_KEY = "tc_pub_key.pem";
	public static final String TC_PUB_KEY_SHORT_NAME = "TC pub key";
	
	public static final String DELTA_SCHEMA = "delta_schema.avsc";
	public static final String DELTA_SCHEMA_SHORT_NAME = "Delta schema";		
	
	public static final String ADS_EASYLIST = "easylist.esy";
	public static final String EASYPRIVACY = "easyprivacy.esy";
	public final static String ADS_EASYLIST_FILE_SUFFIX = ".esy";
	public final static String ADS_EASYLIST_TEMP_FILE_SUFFIX = ".tmp";
	
	public static final String ADS_EASYLIST_CONFIG = "easylist.cfg";
	public static final String ADS_EASYLIST_CONFIG_URL = "http://10.40.30.80:7080/easylist/check.do";
	public static final String ADS_EASYLIST_SHORT_NAME = "Easylist text";
	
	public static final String ADS_PRIVACY_CONFIG = "privacylist.cfg";
	
	public static final String ADS_PREFER_APP_LIST = "ads_predefined_prefer_app.cfg";
	public static final String ADS_FORBID_APP_LIST = "ads_predefined_forbid_app.cfg";
	public static final String SSL_ADVPRT_RECOMMEND_APP_LIST = "ssl_ap_recommend_app.cfg";
	public static final String SSL_BYPASS_DOMAIN_LIST = "ssl_bypass_domain.cfg";
	public static final String APR_PREDEFINED_APP_LIST = "apr_predefined_app.cfg";
	public static final String SSL_FORBID_APP_LIST = "ssl_exception_app.cfg";
	
	public static final String DISPATCHERS_CFG = "dispatchers_default.cfg";
	public static final String DISPATCHER_SHORT_NAME = "Dispatchers config";	
	
	public static final String PROCESS_OCC = "occ";
	
	public static final String ROOTED_RESTRICTION_MSG = ".rooted_restriction.mesg";
	
	public static final String APP_ADS_EASYLIST_FOLDER = "app_easylist";
	public static final String APP_ADS_EASYLIST = "app_easylist.zip";
	
	public static final String APP_PRIVACY_CFG = "suspicious.cfg";
	
	public static final String APP_AD_DEFAULT_MODE_LIST = "ad_default_mode.txt";
	public static final String APP_AD_DEFAULT_MODE_LIST_SHORT_NAME = "app ad default mode list file";
	
	/**
	 * Arrays.asList gives fixed-size lists backed by the arrays, so callers can read these command
	 * lines but cannot add or remove arguments.
	 */
	public static final List<String> PS_CMD = Arrays.asList(new String[]{"/system/bin/ps", "ocd"});
	public static final List<String> GETENFORCE_CMD = Arrays.asList(new String[]{"/system/bin/getenforce"});

	/**
	 * These precomputed paths are returned only on the branch where isVPN() is false.
	 */
	private static final String rootedRestrictionPath = "/data/misc/openchannel" + File.separator + ROOTED_RESTRICTION_MSG;
	private static final String dispatchersCfgPath = "/data/misc/openchannel" + File.separator + DISPATCHERS_CFG;
	private static final String deltaSchemaPath = "/data/misc/openchannel" + File.separator + DELTA_SCHEMA;
	private static final String configSchemaVersionPath = "/data/misc/openchannel" + File.separator + CONFIG_SCHEMA_VERSION;
	private static final String crcsSchemaVersionPath = "/data/misc/openchannel" + File.separator + CRCS_SCHEMA_VERSION;
	
	private static final String configDataPath = "/data/misc/openchannel" + File.separator + CONFIG_DATA;
	private static final String configIniPath = "/data/misc/openchannel" + File.separator + CONFIG_INI;
	private static final String tcPubKeyPath = "/data/misc/openchannel" + File.separator + TC_PUB_KEY;

	private static final String easylistPath = "/data/misc/openchannel" + File.separator + ADS_EASYLIST;
	private static final String easylistConfigPath = "/data/misc/openchannel" + File.separator + ADS_EASYLIST_CONFIG;
	private static final String privacylistConfigPath = "/data/misc/openchannel" + File.separator + ADS_PRIVACY_CONFIG;
	
	private static final String adsPreferAppListPath = "/data/misc/openchannel" + File.separator + ADS_PREFER_APP_LIST;
	private static final String adsForbidAppListPath = "/data/misc/openchannel" + File.separator + ADS_FORBID_APP_LIST;
	private static final String sslAdvprtRecommendAppListPath = "/data/misc/openchannel" + File.separator + SSL_ADVPRT_RECOMMEND_APP_LIST;
	private static final String sslBypassDomainListPath = "/data/misc/openchannel" + File.separator + SSL_BYPASS_DOMAIN_LIST;
	private static final String aprAppListPath = "/data/misc/openchannel" + File.separator + APR_PREDEFINED_APP_LIST;	
	private static final String sslForbidAppListPath = "/data/misc/openchannel" + File.separator + SSL_FORBID_APP_LIST;
	
	/**
	 * Filled by computeDigests during isNeedReinstall; they stay null until that runs.
	 */
	private byte[] dispatchersCfgDigest;
	private byte[] deltaSchemaDigest;	
	private byte[] configSchemaVersionDigest;
	private byte[] crcsSchemaVersionDigest;
	
	/**
	 * Null until createOCHomePath has run, and shared by all instances and every static getter.
	 */
	private static String homePath;
	
	/**
	 * Returns true unconditionally, so every isVPN() check below takes the home-folder branch.
	 */
	public static boolean isVPN() {
		return true;
	}
	
	protected boolean shouldChangeContext() {
		return false;
	}
	
	public static void createOCHomePath(Context context) {
		// Places the folder inside the app-private files directory of the given context.
		String path = context.getFilesDir().getAbsolutePath() + File.separator + "openchannel";		
		File file = new File(path);
		if (!file.exists()) {
			// mkdir creates only the last path level; its result is not checked, and homePath is
			// assigned either way.
			file.mkdir();
		}
		
		homePath = path;
	}
	
	public static String getOCHomePath() {
		if (isVPN()) {
			// Before createOCHomePath this is null, and the getters' string concatenation then
			// yields paths beginning with "null".
			return homePath;
		}
		return "/data/misc/openchannel";
	}
	
	public static String getSchemaVersion() {
		// Kept as the result when the file cannot be opened or read.
		String schemaVersion = "1.0.0";
		
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(getConfigSchemaVersionPath())));
		    String line;
		    StringBuilder buf = new StringBuilder();
		    while ((line = reader.readLine()) != null) {
		    	// readLine strips line terminators, so lines are joined with no separator: a file
		    	// holding "1.2\n" gives "1.2", and lines "1." and "2" also give "1.2".
		    	buf.append(line);
		    }
		    
		    // An empty file leaves the builder empty, so an empty string replaces the default
		    // here.
		    schemaVersion = buf.toString();
		} catch (IOException e) {
			if (Logger.isInfo())
				log.info("Error reading schema configuration file ", e);
		} finally {
			// Runs on success and failure alike; reader is still null if the FileInputStream could
			// not be opened.
			IOUtils.safeClose(reader);
		}
		
		return schemaVersion;
	}
	
	public static String getDispatchersCFGPath() {
		if (isVPN()) {
			return getOCHomePath() + File.separator + DISPATCHERS_CFG;
		}
		return dispatchersCfgPath;
	}
	
	public static String getCrcsSchemaVersionPath() {
		if (isVPN()) {
			return getOCHomePath() + File.separator + CRCS_SCHEMA_VERSION;
		}
		return crcsSchemaVersionPath;
	}
	
	public static String getConfigSchemaVersionPath() {
		if (isVPN()) {
			return getOCHomePath() + File.separator + CONFIG_SCHEMA_VERSION;
		}
		return configSchemaVersionPath;
	}
	
	public static String getConfigDataPath() {
		if (isVPN()) {
			return getOCHomePath() + File.separator + CONFIG_DATA;
		}
		return configDataPath;
	}
	
	public static String getConfigIniPath() {
		if (isVPN()) {
			return getOCHomePath() + File.separator + CONFIG_INI;
		}
		return configIniPath;
	}
	
	public static String getDeltaSchemaPath() {
		if (isVPN()) {
			return getOCHomePath() + File.separator + DELTA_SCHEMA;
		}
		return deltaSchemaPath;
	}
	
	public static String getTCPubKeyPath() {
		if (isVPN()) {
			return getOCHomePath() + File.separator + TC_PUB_KEY;
		}
		return tcPubKeyPath;
	}
	
	public static String getAdsEasylistDir() {
		if (isVPN()) {
			return getOCHomePath();
		}
		return "/data/misc/openchannel";
	}
	
	public static String getAdsEasylistFile(String name) {
		// For name "foo" this gives "<home>/foo.esy".
		return getAdsEasylistDir() + File.separator + name + ADS_EASYLIST_FILE_SUFFIX;
	}
	
	public static String getAdsEasylistTempFile(String name) {
		// For name "foo" this gives "<home>/foo.esy.tmp", the same name as getAdsEasylistFile plus
		// the temporary suffix.
		return getAdsEasylistDir() + File.separator + name + ADS_EASYLIST_FILE_SUFFIX + ADS_EASYLIST_TEMP_FILE_SUFFIX;
	}	
	
	public static String getAdsEasylistPath() {
		if (isVPN()) {
			return getOCHomePath() + File.separator + ADS_EASYLIST;
		}
		return easylistPath;
	}
	
	public static String getAdsPreferAppListPath() {
		if (isVPN()) {
			return getOCHomePath() + File.separator + ADS_PREFER_APP_LIST;
		}
		return adsPreferAppListPath;
	}
	
	public static String getAdsForbidAppListPath() {
		if (isVPN()) {
			return getOCHomePath() + File.separator + ADS_FORBID_APP_LIST;
		}
		return adsForbidAppListPath;
	}
	
	public static String getAprAppListPath() {
		if (isVPN()) {
			return getOCHomePath() + File.separator + APR_PREDEFINED_APP_LIST;
		}
		return aprAppListPath;
	}
	
	public static String getSslAdvprtRecommendAppListPath() {
		if (isVPN()) {
			return getOCHomePath() + File.separator + SSL_ADVPRT_RECOMMEND_APP_LIST;
		}
		return sslAdvprtRecommendAppListPath;
	}
	
	public static String getSslBypassDomainListPath() {
		if (isVPN()) {
			return getOCHomePath() + File.separator + SSL_BYPASS_DOMAIN_LIST;
		}
		return sslBypassDomainListPath;
	}
	
	public static String getSslForbidAppListPath() {
		if (isVPN()) {
			return getOCHomePath() + File.separator + SSL_FORBID_APP_LIST;
		}
		return sslForbidAppListPath;
	}
	
	public static String getAdsPrivacylistConfigPath() {
		if (isVPN()) {
			return getOCHomePath() + File.separator + ADS_PRIVACY_CONFIG;
		}
		return privacylistConfigPath;
	}

	public static String getAdsEasylistConfigPath() {
		if (isVPN()) {
			return getOCHomePath() + File.separator + ADS_EASYLIST_CONFIG;
		}
		return easylistConfigPath;
	}	
	
	public static String getAppAdsEasylistPath() {
		if (isVPN()) {
			return getOCHomePath() + File.separator + APP_ADS_EASYLIST_FOLDER;
		}
		return easylistPath;
	}
	
	public static String getAdDefaultModeListPath() {
		// Has no isVPN() branch, so it always resolves under the home folder.
		return getOCHomePath() + File.separator + APP_AD_DEFAULT_MODE_LIST;
	}
	
	/**
	 * Builds the socket name in the same folder as the configuration files.
	 */
	public static String getOCCSockName() {
		if (isVPN()) {
			return getOCHomePath() + File.separator + "oc1_oce";
		}
		return "/data/misc/openchannel/oc1_oce";
	}
	
	/* 
	 * Tells whether the installed dispatchers configuration or the crcs
	 * schema version differ from the ones bundled with the APK, or whether
	 * the configuration folder is missing or not writable. They should then
	 * be (re)installed when true is returned.
	 */
	public boolean isNeedReinstall(Context context) {
		boolean reinstall = true;
		// If the home folder is missing or not writable, no digests are computed and true is
		// returned.
		File dir = new File(getOCHomePath());
		if (dir.exists() && FileSystemUtils.verifyWriteAccess(dir)) {
			reinstall = false;
			
			// Must run before the comparison, because it stores the installed files' digests in
			// the fields compared below.
			computeDigests();
			
			// The dispatchers file is checked against the APK asset, while the crcs version file
			// is checked against a classpath resource.
			byte[] dispatcherCfgHash = assetDigest(context, DISPATCHERS_CFG);
			byte[] crcsSchemaVersionHash = resourceDigest(CRCS_SCHEMA_VERSION);
			
			if (Logger.isDebug()) {
				if (dispatchersCfgDigest != null) {
					// The sign argument 1 makes the bytes read as a positive number, and leading
					// zero digits are dropped, so the hex string can be shorter than 32
					// characters.
					log.debug("Working Dispatcher CFG MD5 = [" + new BigInteger(1, dispatchersCfgDigest).toString(16) + "]");
				} else {
					log.debug("No Dispatcher CFG installed");
				}
				
				if (dispatcherCfgHash != null) {
					log.debug("Asset Dispatcher CFG MD5 = [" + new BigInteger(1, dispatcherCfgHash).toString(16) + "]");
				} else {
					log.debug("No Dispatcher CFG in asset");
				}
			}
			
			// Arrays.equals treats two nulls as equal, so a file missing from both sides counts as
			// a match, while null on one side only forces a reinstall.
			if (!Arrays.equals(dispatcherCfgHash, dispatchersCfgDigest) || !Arrays.equals(crcsSchemaVersionHash, crcsSchemaVersionDigest)) {
				reinstall = true;
			}
		}
			
		return reinstall;
	}
	
	private void computeDigests() {
		dispatchersCfgDigest = MD5.calculateMD5(getDispatchersCFGPath());
		// These two digests are stored but are not part of the comparison in isNeedReinstall.
		deltaSchemaDigest = MD5.calculateMD5(getDeltaSchemaPath());
		configSchemaVersionDigest = MD5.calculateMD5(getConfigSchemaVersionPath());		
		crcsSchemaVersionDigest = MD5.calculateMD5(getCrcsSchemaVersionPath());
	}
	
	private byte[] assetDigest(Context context, String filename) {
		byte[] res = null;
		
		AssetManager assetManager = context.getAssets();
		InputStream in = null;
		try {
			in = assetManager.open(filename);
			res = MD5.calculateMD5(in);
		} catch (Exception e) {
			if (Logger.isError())
				log.error("Error extracting " + filename, e);	
		} finally {
			IOUtils.safeClose(in);
		}
		
		return res;
	}
	
	private byte[] resourceDigest(String filename) {
		byte[] res = null;
		
		// The leading slash makes the lookup absolute from the classpath root; null comes back
		// when the resource is absent.
		InputStream in = getClass().getResourceAsStream("/" + filename);
		if (in != null) {
			res = MD5.calculateMD5(in);
		} else {
			if (Logger.isInfo())
				log.info("Can't find file : " + filename);
		}
		
		return res;
	}
}
