/*
 * Keeps one set of blocked app package names, each mapped to its current UID, and mirrors it in a
 * plain-text file with one package name per line. The constructor reads the file, resolves each
 * name through the PackageManager, keeps only installed apps and marks the set initialized. After
 * that, resetApps and setApp change the map and rewrite the whole file. getApps and getBlockedUids
 * return null until loading has finished. The map is a ConcurrentHashMap, so readers can iterate
 * it while single entries are being updated.
 */
package com.pelvitec.proxy;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.pelvitec.util.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PacketBlockApps {
	private final static Logger log = Logger
			.getLogger(PacketBlockApps.class);
	
	private PackageManager packageManager = null; 
	/**
	 * Set to true at the end of loadApps even when the file is missing, so a missing file gives an
	 * empty but usable list.
	 */
	private volatile boolean initialized = false;
	private String configFile = null;
	/**
	 * Maps package name to UID. Only apps that were found installed when added are stored.
	 */
	private Map<String, Integer> appUids = new ConcurrentHashMap<String, Integer>();
	
	public PacketBlockApps(Context context, String configureFile) {
		packageManager = context.getPackageManager();
		configFile = configureFile;
		loadApps();
	}
	
	public boolean hasApp(String appName) {
		return appUids.containsKey(appName);
	}

	/**
	 * Returns the map's live key view, not a copy, so later updates show through to callers that
	 * hold it.
	 */
	public Set<String> getApps() {
		Set<String> appNames = null;
		if (!initialized) {
			log.info("apps has not been initialized");
		} else {
			log.trace("list has " + appUids.size() + " apps");
			appNames = appUids.keySet();
		}
		return appNames;
	}

	public void updateApp(String appName, int uid) {
		appUids.put(appName, uid);
	}

	public void removeApp(String appName) {
		appUids.remove(appName);
	}

	private void replaceAll(Map<String, Integer> newApps) {
		appUids.clear();
		appUids.putAll(newApps);
	}

	/**
	 * Returns null both before initialization and when the list is empty, so callers must treat
	 * null as no UIDs. For three stored apps the result has length 3, in the map's iteration
	 * order, which is unspecified.
	 */
	public int[] getBlockedUids() {
		int[] uids = null;
		if (!initialized) {
			log.info("apps has not been initialized");
		} else {
			int totalNum = appUids.size();
			if (totalNum > 0) {
				uids = new int[totalNum];
				int i = 0;
				for (int uid : appUids.values()) {
					uids[i++] = uid;
				}
				log.trace("blocked uids with length:" + uids.length);
			} else {
				log.trace("no blocked uid now");
			}
		}
		return uids;
	}

	private void loadApps() {
		log.debug("load user apps from " + configFile);
		List<String> blockedAppNames = new ArrayList<String>();
		try {
			// A missing file leaves the list empty, so the map is cleared below and initialized
			// still becomes true.
			readAppList(new BufferedReader(new FileReader(configFile)), blockedAppNames);
		} catch (FileNotFoundException e) {
			log.info("no user apps file found");
		}
		
		Map<String, Integer> newAppUids = new HashMap<String, Integer>();
		for (String appName : blockedAppNames) {
			// Apps that are no longer installed are dropped here, and the next persistApps
			// rewrites the file without them.
			Integer uid = findUid(appName);
			if (uid != null) {
				newAppUids.put(appName, uid);
			} else {
				log.debug("init failed for " + appName + " because app is not installed");
			}
		}
		replaceAll(newAppUids);
		log.debug("load " + appUids.size() + " user apps");
		initialized = true;
	}
	
	private Integer findUid(String appName) {
        ApplicationInfo info = null;
        try {
			info = packageManager.getApplicationInfo(appName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			log.error("app not found on device: " + appName);
		}
        // Null means the package is not installed; callers skip such names.
        return info != null? info.uid : null;			
	}
	
	private void readAppList(BufferedReader reader, List<String> appNames) {
        try {
            String line = null;
            // Every line, blank ones included, becomes a name. A name that matches no package is
            // later dropped through findUid.
            while((line = reader.readLine()) != null) {
                // get the package names
                appNames.add(line);
                log.trace("loaded pkt blocked app " + line);
            }
        } catch (IOException e) {
            log.error("package load failed ", e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e1) {
                    log.error("failed to close reader ", e1);
                }
            }
        }		
	}
	
	
	public void persistApps() {
		log.debug("persist user apps to " + configFile);
		BufferedWriter writer = null;
	    try {
	    	// FileWriter truncates the file, so the whole current list is rewritten each time, one
	    	// name per line, as readAppList expects.
	    	writer = new BufferedWriter(new FileWriter(configFile));
	    	for (String appName : getApps()) {
	    		writer.write(appName);
	    		writer.newLine();
	    	}
	    	writer.flush();
	    } catch (IOException e) {
			log.error("failed to write data", e);
	    } finally {
	    	if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					log.error("failed to close writer", e);
				}
	    	}
		}
	}

	public void resetApps(List<String> newApps) {
		if (!initialized) {
			log.info("apps has not been initialized");
		} else {
			Map<String, Integer> newAppUids = new HashMap<String, Integer>();
			for (String appName : newApps) {
				Integer uid = findUid(appName);
				if (uid != null) {
					newAppUids.put(appName, uid);
				} else {
					log.warn("resetApps failed for " + appName + " because app is not installed");
				}
			}
			// The whole set is replaced and saved, leaving out any names in newApps that are not
			// installed.
			replaceAll(newAppUids);
			persistApps();
		}
	}
	
	public void setApp(String appName, boolean on) {
		if (!initialized) {
			log.info("apps has not been initialized");
		} else {
			// The UID is looked up even when unblocking, so an app that is no longer installed
			// cannot be removed here and the file is not rewritten.
			Integer uid = findUid(appName);
			if (uid == null) {
				log.warn("try to edit one application not installed");
			} else {
				if (on) {
					updateApp(appName, uid);
				} else {
					removeApp(appName);
				}
				persistApps();
			}
		}
	}
}
