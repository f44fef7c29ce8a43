/*
 * Singleton receiver that keeps two blocked-app lists, one for Wi-Fi and one for mobile data, and
 * tells the native proxy engine which UIDs to block on the current network. init must run first:
 * it builds both lists from their files and reads the active network type. Edits through resetApps
 * or setApp, package removal or update broadcasts, and network changes reported to
 * connectionStateChanged all end in pushBlockedUids. That method hands the current network's UIDs
 * to ProxyEngine.reset_pktblock_apps. networkType is volatile, so a change made on one thread is
 * seen by others that read it.
 */
package com.pelvitec.proxy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;

import com.pelvitec.asimov.install.Configuration;
import com.pelvitec.util.Logger;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PacketBlocker extends BroadcastReceiver {
	// pls do not change this order
	public final static int NETWORK_WIFI = 0;
	public final static int NETWORK_MOBILE = 1;
	/**
	 * NETWORK_WIFI and NETWORK_MOBILE are indexes into appsByNetwork and NETWORK_MAX is its
	 * length, so a new type must take the next index before NETWORK_MAX.
	 */
	public final static int NETWORK_MAX = 2;
	
	public final static int NETWORK_UNKNOWN = -1;

	private final static Logger log = Logger.getLogger(PacketBlocker.class);
	
	private static PacketBlocker instance = new PacketBlocker();
	
	/**
	 * Both paths are built once, when the class loads, from the home path reported by
	 * Configuration.
	 */
	public final static String WIFI_BLOCKED_APPS_FILE = Configuration.getOCHomePath() + File.separator + "pkt_app_w.cfg";
	public final static String MOBILE_BLOCKED_APPS_FILE = Configuration.getOCHomePath() + File.separator + "pkt_app_m.cfg";
	
	private Context context = null;
	/**
	 * Indexed by NETWORK_WIFI or NETWORK_MOBILE; null until init runs.
	 */
	private PacketBlockApps[] appsByNetwork = null;
	private volatile int networkType = NETWORK_UNKNOWN; // 0 for wifi, 1 for mobile
	
	public static PacketBlocker getInstance() {
		return instance;
	}
	
	private PacketBlocker() {
	}
	
	public void init(Context context) {
		this.context = context;
		appsByNetwork = new PacketBlockApps[NETWORK_MAX];
		appsByNetwork[NETWORK_WIFI] = new PacketBlockApps(context, WIFI_BLOCKED_APPS_FILE);
		appsByNetwork[NETWORK_MOBILE] = new PacketBlockApps(context, MOBILE_BLOCKED_APPS_FILE);
		refreshNetworkType();
	}
	
	private void refreshNetworkType() {
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        
        // When there is no connected network, or it is neither Wi-Fi nor mobile, networkType keeps
        // its previous value, which may still be NETWORK_UNKNOWN.
        if((networkInfo != null) && (networkInfo.isConnected())) {
            if(ConnectivityManager.TYPE_WIFI == networkInfo.getType()) {
            	networkType = NETWORK_WIFI;
            } else if(networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            	networkType = NETWORK_MOBILE;
            } 
        }
        log.info("current network: " + networkType);
	}
	
	private void pushBlockedUids() {
		int[] uids = getBlockedUids();
		// An empty or unknown list is pushed as no UIDs, so the last unblock reaches the engine.
		if (uids == null) {
			uids = new int[0];
		}
		log.info("update native UIDs " + uids.length);
		ProxyEngine.reset_pktblock_apps(uids);
	}
	
	public int[] getBlockedUids() {
		int[] uids = null;
		// The type is read lazily. If the refresh still finds no usable network, the check below
		// logs an error and null is returned.
		if (networkType == NETWORK_UNKNOWN) {
			refreshNetworkType();
		}
		if (networkType <= NETWORK_UNKNOWN || networkType >= NETWORK_MAX) {
			log.error("network type is not supported: " + networkType);
		} else {
			uids = appsByNetwork[networkType].getBlockedUids();
		}
		return uids;
	}
	
	public IntentFilter getRegisterIntents() {
		IntentFilter pif = new IntentFilter();
		pif.addAction(Intent.ACTION_PACKAGE_REMOVED);
		pif.addAction(Intent.ACTION_PACKAGE_REPLACED);
		pif.addAction(Intent.ACTION_PACKAGE_CHANGED);
		// Package broadcasts carry a package: URI, so the filter needs this scheme to match them.
		pif.addDataScheme("package");
		return pif;
	}
	
	private void onPackageEvent(String action, String appName, int uid) {
		boolean updateUids = false;
		if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
			// Every list that holds the app is updated and saved, but the engine is refreshed only
			// when one of those lists belongs to the current network.
			for (int i = 0; i < NETWORK_MAX; ++i) {
				if (appsByNetwork[i].hasApp(appName)) {
					appsByNetwork[i].removeApp(appName);
					appsByNetwork[i].persistApps();
					if (networkType == i) {
						updateUids = true;
					}
				}
			}
		} else if (Intent.ACTION_PACKAGE_REPLACED.equals(action)
				|| Intent.ACTION_PACKAGE_CHANGED.equals(action)) {
			for (int i = 0; i < NETWORK_MAX; ++i) {
				if (appsByNetwork[i].hasApp(appName)) {
					// The stored UID is overwritten with the one from the broadcast, so a package
					// that comes back under a different UID is still blocked.
					appsByNetwork[i].updateApp(appName, uid);
					appsByNetwork[i].persistApps();
					if (networkType == i) {
						updateUids = true;
					}
				}
			}
		}
		if (updateUids) {
			pushBlockedUids();
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null) {
				if (Intent.ACTION_PACKAGE_REMOVED.equals(action)
						|| Intent.ACTION_PACKAGE_REPLACED.equals(action)
						|| Intent.ACTION_PACKAGE_CHANGED.equals(action)) {
					Uri data = intent.getData();
					String appName = null;
					if (data != null) {
						appName = data.getSchemeSpecificPart();
					}
					Bundle extras = intent.getExtras();
					// getInt returns 0 when EXTRA_UID is absent, and 0 is treated below as an
					// unknown application.
					int appUid = extras.getInt(Intent.EXTRA_UID);
					if (appName == null || appUid == 0) {
						log.debug("unknown application: " + appName + " uid: " + appUid);
					} else if (!(Intent.ACTION_PACKAGE_REMOVED.equals(action) && extras.getBoolean(Intent.EXTRA_REPLACING))) {
						// An update's REMOVED keeps the app: the REPLACED that follows updates it.
						onPackageEvent(action, appName, appUid);
					}
				}
				// Any intent with a non-null action returns here, so the log below is reached only
				// for a null intent or a null action.
				return;
			}
		}
		log.debug("Received intent with empty action");
	}

	public void resetApps(List<String> newApps, int type) {
		if (type > NETWORK_UNKNOWN && type < NETWORK_MAX) {
			log.debug("resetApps for type: " + type);
			appsByNetwork[type].resetApps(newApps);
			// The current network's UIDs are pushed even when the other network's list was edited;
			// in that case the engine gets the same list again.
			pushBlockedUids();
		} else {
			log.error("unknown type is called in resetApps " + type);
		}		
	}
		
	public void setApp(String appName, int type, boolean blocked) {
		if (type > NETWORK_UNKNOWN && type < NETWORK_MAX) {
			log.debug("setApp " + appName + " for type: " + type + " blocked:" + blocked);
			appsByNetwork[type].setApp(appName, blocked);
			pushBlockedUids();	
		} else {
			log.error("unknown type is called in setApp " + type);
		}
	}
	
	public Set<String> getApps(int type) {
		Set<String> appNames = null;
		if (type > NETWORK_UNKNOWN && type < NETWORK_MAX) {
			appNames = appsByNetwork[type].getApps();
		} else {
			log.error("unknown type is called in getApps " + type);
			appNames = new HashSet<String>(); //empty
		}
		return appNames;
	}
	
	public Set<String> getCurApps() {
		if (networkType == NETWORK_UNKNOWN) {
			refreshNetworkType();
		}
		// If the type is still unknown, getApps(-1) logs an error and returns an empty set.
		return getApps(networkType);
	}
	
	public void connectionStateChanged(int iftype) {
		log.debug("connection state changed iftype: " + iftype);
		// Interface types other than Wi-Fi and mobile map to NETWORK_UNKNOWN and are ignored,
		// which keeps the last known type. For example, going from Wi-Fi to mobile changes
		// networkType from 0 to 1 and pushes the mobile list; a second mobile report pushes
		// nothing.
		int newType = NETWORK_UNKNOWN;
		if (ConnectivityManager.TYPE_WIFI == iftype) {
			newType = NETWORK_WIFI;
		} else if (iftype == ConnectivityManager.TYPE_MOBILE) {
			newType = NETWORK_MOBILE;
		}
		if (networkType != newType && newType != NETWORK_UNKNOWN) {
			networkType = newType;
			pushBlockedUids();
		}
	}
}
