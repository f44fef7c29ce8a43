/*
 * Reads and writes the proxy's settings through static calls on one private SharedPreferences
 * file, proxy_prefs, which is opened through Z7Shared.context each time. Every setter writes a
 * single key with commit, which saves synchronously, and its result is not checked. Every getter
 * supplies its own default for a missing key. Z7Shared.context must be set before any call.
 */
package com.pelvitec.proxy;

import android.content.Context;

import com.pelvitec.client.core.Z7Shared;
import com.pelvitec.util.Logger;

public class ProxySharedPrefs {
	private final static Logger log = Logger
			.getLogger(ProxySharedPrefs.class);
	
	public static final String PREFS_FILE_NAME = "proxy_prefs"; // Filename in
                                                                // sharepreference
	public static final String KEY_OPT_FORCE_DISABLE = "KEY_OPT_FORCE_DISABLE";
    public static final String KEY_OPT_FORCE_DISABLE_BY_USER_OR_THIRD_PARTY = "KEY_OPT_FORCE_DISABLE_BY_USER_OR_THIRD_PARTY";
	public static final String KEY_BATTERY_LEVEL = "KEY_BATTERY_LEVEL";
    public static final String KEY_VPN_REENABLE_PROMPT_ENABLED = "vpn_reenable_prompt_enabled";
    public static final String KEY_NOTIFICATION_ENABLED = "notification_enabled";
    public static final String KEY_VPN_DISALBED_FROM_ADCLEAR_OR_NOTIFICATION_BAR_WARNING_SHOW =  "vpn_disalbed_from_adclear_or_notification_bar_warning_show";

    
	/**
	 * Returns 0 when no level has been saved.
	 */
	public static int getBatteryLevel() {
		return Z7Shared.context.getSharedPreferences(PREFS_FILE_NAME,
				Context.MODE_PRIVATE).getInt(KEY_BATTERY_LEVEL, 0);
	}

	public static void saveOptimizationBatteryLevel(int nBatteryLevel) {
		// commit writes before returning, so a read right after this sees the new value.
		Z7Shared.context
				.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE)
				.edit().putInt(KEY_BATTERY_LEVEL, nBatteryLevel).commit();
	}

	public static void saveOptimizationForceDisable(boolean bForceDisable) {
		Z7Shared.context
				.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE)
				.edit().putBoolean(KEY_OPT_FORCE_DISABLE, bForceDisable)
				.commit();
	}

	/**
	 * Defaults to true, so optimization counts as force-disabled until a value is saved.
	 */
	public static boolean getOptimizationForceDisable() {
		return Z7Shared.context
				.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE)
				.getBoolean(KEY_OPT_FORCE_DISABLE, true);
	}

	public static void setOptimizationForceDisableFromUserOrThirdparty(
			boolean flag) {
		Z7Shared.context
				.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE)
				.edit()
				.putBoolean(KEY_OPT_FORCE_DISABLE_BY_USER_OR_THIRD_PARTY, flag)
				.commit();
	}

	/**
	 * Defaults to false, unlike the general force-disable flag above.
	 */
	public static boolean getOptimizationForceDisableFromUserOrThirdParty() {
		return Z7Shared.context
				.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE)
				.getBoolean(KEY_OPT_FORCE_DISABLE_BY_USER_OR_THIRD_PARTY, false);
	}

	public static void setVPNReactivePromptEnabled(boolean flag) {
		Z7Shared.context
				.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE)
				.edit()
				.putBoolean(
						ProxySharedPrefs.KEY_VPN_REENABLE_PROMPT_ENABLED, flag)
				.commit();
	}
	
	public static void setDisabledFromAdclearOrNotificationBarWarningShow(boolean flag) {
		Z7Shared.context
		.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE)
		.edit()
		.putBoolean(
				ProxySharedPrefs.KEY_VPN_DISALBED_FROM_ADCLEAR_OR_NOTIFICATION_BAR_WARNING_SHOW, flag)
		.commit();
	}
	
	/**
	 * Defaults to true when never set.
	 */
	public static boolean isDisabledFromAdclearOrNotificationBarWarningShow() {
		return Z7Shared.context
				.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE)
				.getBoolean(
						KEY_VPN_DISALBED_FROM_ADCLEAR_OR_NOTIFICATION_BAR_WARNING_SHOW, true);
	}
	
	/**
	 * The prompt counts as enabled until a value is saved.
	 */
	public static boolean isVPNReactivePromptEnabled() {
		return Z7Shared.context
				.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE)
				.getBoolean(
						KEY_VPN_REENABLE_PROMPT_ENABLED, true);
	}
    
    /**
     * Notifications count as viewable until setNotificationViewable stores false.
     */
    public static boolean isNotificationViewable(){
    	return Z7Shared.context
				.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE)
				.getBoolean(KEY_NOTIFICATION_ENABLED, true);
    }
    
    public static void setNotificationViewable(boolean isViewable) {
    	Z7Shared.context
		.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE)
		.edit()
		.putBoolean(
		        ProxySharedPrefs.KEY_NOTIFICATION_ENABLED, isViewable)
		.commit();
    }
}
