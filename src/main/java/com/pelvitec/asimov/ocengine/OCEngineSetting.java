/*
 * Holds the engine's global option flags and ad-block mode as volatile static fields, each backed
 * by a boolean or int key in a SharedPreferences file named after the package. Every setter
 * updates the field and then commits the key. Getters read only the fields, so
 * loadGlobalOptSetting must run before they reflect stored values; otherwise they return the
 * defaults. The class also builds a device profile map and reports current network type, subtype
 * and roaming state through ConnectivityManager. Every method that reads Z7Shared.context needs it
 * set before the call.
 */
package com.pelvitec.asimov.ocengine;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import com.pelvitec.client.core.Z7Shared;
import com.pelvitec.security.SecurityUtil;
import com.pelvitec.util.Logger;
import com.pelvitec.util.Utils;

import java.util.HashMap;
import java.util.Map;

public class OCEngineSetting {
    private static final Logger logger = Logger.getLogger(OCEngineSetting.class);
    /**
     * These defaults set the fields' initial values and also serve as the fallbacks in
     * loadGlobalOptSetting when a key is missing.
     */
    private static boolean DEFAULT_SSL_INTERCEPT = true;
    private static boolean DEFAULT_SERVER_SSL = false;
    private static boolean DEFAULT_APP_PROFILE = false;
    private static boolean DEFAULT_SAFE_BROWSER = false;
    private static boolean DEFAULT_NEW_SAFE_BROWSER = false;
    private static int DEFAULT_AD_MODE = 1;
    /**
     * Written by setADMode alongside the mode and read by getAdModeStartTime.
     */
    public static final String KEY_AD_BLOCK_START_TIME = "KEY_AD_BLOCK_START_TIME";

    /**
     * Volatile so a value written by a setter on one thread is seen by getters on others. Each
     * field pairs with one preference key.
     */
    private static volatile boolean sslInterceptFlag = DEFAULT_SSL_INTERCEPT;
    private static volatile boolean serverSslEnabled = DEFAULT_SERVER_SSL;

    private static volatile boolean appProfileEnabled = DEFAULT_APP_PROFILE;
    private static volatile boolean safeBrowserEnabled = DEFAULT_SAFE_BROWSER;
    private static volatile boolean newSafeBrowserEnabled = DEFAULT_NEW_SAFE_BROWSER;
    private static volatile boolean blockAllCookieEnabled = false;
    private static volatile int adMode = DEFAULT_AD_MODE;

    public static void setServerSSLSetting(boolean enabled) {
        if (Logger.isDebug()) {
            logger.debug("[saveServerSSLSetting] enabled:" + enabled);
        }

        // The field changes before the write, so getters return the new value even if commit
        // fails. commit's boolean result is ignored, and it writes synchronously on the calling
        // thread.
        serverSslEnabled = enabled;
        Context context = Z7Shared.context;
        SharedPreferences prefes = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        prefes.edit().putBoolean("KEY_SERVER_SSL_SETTING", enabled).commit();
    }

    public static boolean getServerSSLEnabled() {
        if (Logger.isDebug()) {
            logger.debug("[getServerSSLEnabled] enabled:" + serverSslEnabled);
        }
        return serverSslEnabled;
    }

    public static void setSslIntercept(boolean enabled) {
        if (Logger.isDebug()) {
            logger.debug("[setSslIntercept] enabled:" + enabled);
        }

        sslInterceptFlag = enabled;
        Context context = Z7Shared.context;
        SharedPreferences prefes = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        prefes.edit().putBoolean("KEY_GLOBAL_SSL_ENABLED", enabled).commit();
    }

    public static boolean sslInterceptEnabled() {
        if (Logger.isDebug()) {
            logger.debug("[sslInterceptEnabled] enabled:" + sslInterceptFlag);
        }

        return sslInterceptFlag;
    }

    // AppProfile
    public static void setAppProfileSetting(boolean enabled) {
        if (Logger.isDebug()) {
            logger.debug("[setAppProfileSetting] enabled:" + enabled);
        }

        appProfileEnabled = enabled;
        Context context = Z7Shared.context;
        SharedPreferences prefes = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        prefes.edit().putBoolean("KEY_APP_PROFILE_SETTING", enabled).commit();
    }

    public static boolean getAppProfileEnabled() {
        if (Logger.isDebug()) {
            logger.debug("[getAppProfileEnabled] enabled:" + appProfileEnabled);
        }
        return appProfileEnabled;
    }

    public static void setSafeBrowserSetting(boolean enabled) {
        if (Logger.isDebug()) {
            logger.debug("[setSafeBrowserSetting] enabled:" + enabled);
        }
        safeBrowserEnabled = enabled;
        Context context = Z7Shared.context;
        SharedPreferences prefes = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        prefes.edit().putBoolean("KEY_SAFE_BROWSER_SETTING", enabled).commit();
    }

    public static boolean getSafeBrowserEnabled() {
        if (Logger.isDebug()) {
            logger.debug("[getSafeBrowserEnabled] enabled:" + safeBrowserEnabled);
        }
        return safeBrowserEnabled;
    }

    public static void setNewSafeBrowserSetting(boolean enabled) {
        if (Logger.isDebug()) {
            logger.debug("[setNewSafeBrowserSetting] enabled:" + enabled);
        }
        newSafeBrowserEnabled = enabled;
        Context context = Z7Shared.context;
        SharedPreferences prefes = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        prefes.edit().putBoolean("KEY_NEW_SAFE_BROWSER_SETTING", enabled).commit();
    }

    /**
     * getBlockAllCookie and getBlockAllCookieEnabled both return this same field.
     */
    public static void setBlockAllCookie(boolean enabled) {
        if (Logger.isDebug()) {
            logger.debug("[setBlockAllCookie] enabled:" + enabled);
        }
        blockAllCookieEnabled = enabled;
        Context context = Z7Shared.context;
        SharedPreferences prefes = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        prefes.edit().putBoolean("KEY_BLOCK_ALL_COOKIE_SETTING", enabled).commit();
    }

    public static boolean getBlockAllCookie() {
        if (Logger.isDebug()) {
            logger.debug("[getBlockAllCookie] enabled:" + blockAllCookieEnabled);
        }
        return blockAllCookieEnabled;
    }

    public static boolean getNewSafeBrowserEnabled() {
        if (Logger.isDebug()) {
            logger.debug("[getNewSafeBrowserEnabled] enabled:" + newSafeBrowserEnabled);
        }
        return newSafeBrowserEnabled;
    }

    public static boolean getBlockAllCookieEnabled() {
        if (Logger.isDebug()) {
            logger.debug("[getBlockAllCookieEnabled] enabled:" + blockAllCookieEnabled);
        }
        return blockAllCookieEnabled;
    }

    /**
     * Overwrites every field from preferences, falling back to the defaults for missing keys. A
     * fresh install therefore yields, for example, SSL intercept true and ad mode 1.
     */
    public static void loadGlobalOptSetting() {
        Context context = Z7Shared.context;
        SharedPreferences prefes = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        sslInterceptFlag = prefes.getBoolean("KEY_GLOBAL_SSL_ENABLED", DEFAULT_SSL_INTERCEPT);
        serverSslEnabled = prefes.getBoolean("KEY_SERVER_SSL_SETTING", DEFAULT_SERVER_SSL);
        appProfileEnabled = prefes.getBoolean("KEY_APP_PROFILE_SETTING", DEFAULT_APP_PROFILE);
        safeBrowserEnabled = prefes.getBoolean("KEY_SAFE_BROWSER_SETTING", DEFAULT_SAFE_BROWSER);
        newSafeBrowserEnabled = prefes.getBoolean("KEY_NEW_SAFE_BROWSER_SETTING", DEFAULT_NEW_SAFE_BROWSER);
        adMode = prefes.getInt("KEY_AD_BLOCK_SETTING", DEFAULT_AD_MODE);
        blockAllCookieEnabled = prefes.getBoolean("KEY_BLOCK_ALL_COOKIE_SETTING", false);

        if (Logger.isDebug()) {
            logger.debug("[loadGlobalOptSetting] " +
                    "server_ssl_enabled:" + serverSslEnabled +
                    " app_profile_enabled:" + appProfileEnabled +
                    " safe_browser_enabled:" + safeBrowserEnabled +
                    " new_safe_browser_enabled:" + newSafeBrowserEnabled +
                    " block_all_cookie_enabled:" + blockAllCookieEnabled +
                    "ad_block_mode:" + adMode
            );
        }
    }

    /**
     * Only forwards the mode to OCEngine and does not itself change adMode; any stored-value
     * update has to happen through setADMode.
     */
    public static void changeADBlockMode(int mode) {
        logger.debug("changeADBlockMode:" + mode);
        OCEngine.changeADBlockMode(mode);
    }
    public static int getADMode() {
        if (Logger.isDebug()) {
            logger.debug("[getADMode]:" + adMode);
        }
        return adMode;
    }

    /**
     * The mode and a new start time go in one commit, so the timestamp is reset even when the mode
     * is unchanged. For example, setADMode(1) at time T makes getAdModeStartTime return T until
     * the next call.
     */
    public static void setADMode(int mode) {
        if (Logger.isDebug()) {
            logger.debug("[setADMode] mode:" + mode);
        }
        adMode = mode;
        Context context = Z7Shared.context;
        SharedPreferences prefes = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        prefes.edit().putInt("KEY_AD_BLOCK_SETTING", mode)
                .putLong(KEY_AD_BLOCK_START_TIME, System.currentTimeMillis()).commit();

    }

    public static long getAdModeStartTime() {
        Context context = Z7Shared.context;
        SharedPreferences prefes = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // With no stored start time, the current time is returned, so a count measured from it
        // covers a span of roughly zero.
        return prefes.getLong(KEY_AD_BLOCK_START_TIME, System.currentTimeMillis());
    }

    /**
     * Unlike the rest of the class, this is an instance method and takes its context as a
     * parameter. The encoded device ID is not stored as is: it is passed through
     * SecurityUtil.hmacSha1Base64 with a key decoded from the embedded Base64 constant.
     */
    public Map<String, String> getProfile(Context context) {
        Map<String, String> profile = new HashMap<String, String>();
        String deviceId = Utils.getEncodeDeviceID(context);
        profile.put("deviceid", SecurityUtil.hmacSha1Base64(deviceId, Base64.decode("jP17PUuGA+z4LQIKOQI8yUnwEhAOCSGZ5jT5UGE2o/N4gV/4HErBTGvu3UeyesER", Base64.DEFAULT)));
        profile.put("manufacture", android.os.Build.MANUFACTURER);
        profile.put("brand", android.os.Build.BRAND);
        profile.put("model", android.os.Build.MODEL);
        profile.put("osversion", android.os.Build.VERSION.RELEASE);
        profile.put("package", Z7Shared.getPackageName());
        profile.put("version", Z7Shared.getVersionName());

        // Network fields are strings: nettype is "wifi", "mobile" or empty, and netroaming is
        // "true" or "false".
        profile.put("nettype", getNetworkType());
        profile.put("netsubtype", getSubNetworkType());
        profile.put("netroaming", isRoaming() ? "true" : "false");
        return profile;
    }

    public final static String ACTION_NOTIFY_MOBILE_ON = "com.pelvitec.asimov.ocengine.mobile_on";

    public static void notifyMobileOnWhenBlocked(Context context) {
        // The broadcast carries no extras and is sent through the application context, so it does
        // not depend on the caller's component lifetime.
        Intent intent = new Intent(ACTION_NOTIFY_MOBILE_ON);  //Intent sent when AD is blocked by mobile network
        context.getApplicationContext().sendBroadcast(intent);
    }

    public static void setOCRootCAStatus(boolean installed) {
        logger.debug("setOCRootCAStatus:" + installed);
        OCEngine.setOCRootCAStatus(installed);
    }

    public static String getNetworkType() {
        String networkType = "";
        ConnectivityManager connectivity = (ConnectivityManager) Z7Shared.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null) {
            return networkType;
        }
        // Wi-Fi is checked first, so a device with both Wi-Fi and mobile connected reports "wifi".
        // The result is empty when no ConnectivityManager is available or neither network is
        // connected.
        NetworkInfo info = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (info != null && info.getState() == NetworkInfo.State.CONNECTED) {
            networkType = "wifi";
        } else {
            info = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (info != null && info.getState() == NetworkInfo.State.CONNECTED) {
                networkType = "mobile";
            }
        }
        return networkType;
    }

    public static String getSubNetworkType() {
        ConnectivityManager connectivity = (ConnectivityManager) Z7Shared.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null) {
            return "";
        }
        // A subtype name is returned only when mobile data is connected; on Wi-Fi alone the result
        // is empty.
        NetworkInfo info = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (info != null && info.getState() == NetworkInfo.State.CONNECTED) {
            return info.getSubtypeName();
        } else {
            return "";
        }
    }

    public static boolean isRoaming() {
        ConnectivityManager connectivity = (ConnectivityManager) Z7Shared.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null) {
            return false;
        }
        // Roaming is reported only for a connected mobile network; in every other case, including
        // no ConnectivityManager, it is false.
        NetworkInfo info = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (info != null && info.getState() == NetworkInfo.State.CONNECTED) {
            return info.isRoaming();
        } else {
            return false;
        }
    }
}
