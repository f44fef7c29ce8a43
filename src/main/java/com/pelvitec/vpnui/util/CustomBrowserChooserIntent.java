/*
 * Opens an intent in a browser while limiting the choice to an allow-list of package names. start
 * queries which activities handle a bare copy of the intent, keeps the allowed ones, sorts them by
 * label and shows a chooser. The first sorted browser is the chooser's target and the others are
 * passed as initial intents. With no match, forceLoadBrowser scans installed packages. Only if
 * that also finds nothing does an unrestricted chooser appear.
 */
package com.pelvitec.vpnui.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Parcelable;

import com.pelvitec.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class CustomBrowserChooserIntent {
	
	private static final Logger logger = Logger.getLogger(CustomBrowserChooserIntent.class);
	
	public static void start(Context context, PackageManager pm, Intent intent, String title, List<String> acceptedBrowsers) {
	    // Only the action and data are copied, so a package or component already set on the
	    // caller's intent does not narrow the query.
	    final Intent browserIntent = new Intent(intent.getAction());
	    browserIntent.setData(intent.getData());
	    List<ResolveInfo> browsers =  pm.queryIntentActivities(browserIntent, 0);

	    List<HashMap<String, String>> filteredList = new ArrayList<HashMap<String, String>>();
	    for (ResolveInfo browser : browsers) {
	      if (browser.activityInfo != null && acceptedBrowsers.contains(browser.activityInfo.packageName)) {
	    	logger.finetrace("Adding browser package: " + browser.activityInfo.packageName);
	        HashMap<String, String> map = new HashMap<String, String>();
	        map.put("packageName", browser.activityInfo.packageName);
	        map.put("className", browser.activityInfo.name);
	        map.put("simpleName", String.valueOf(browser.activityInfo.loadLabel(pm)));
	        filteredList.add(map);
	      } else {
	    	logger.finetrace("Skipping browser package: " + (browser.activityInfo != null ? browser.activityInfo.packageName : null));
	      }
	    }
	    
	   // This early return is needed because the code below reads finalIntents.get(0), which would
	   // throw on an empty list.
	   if (filteredList.isEmpty()) {
	   	logger.warn("No acceptable browsers found");
	    if (!forceLoadBrowser(context, pm, acceptedBrowsers, intent)) {
	    	logger.warn("Could not force load the browser");
	    	Intent noMatchingBrowsersIntent = (Intent)intent.clone();
	    	// Clearing package and component lets the chooser offer every handler rather than one
	    	// fixed target.
	    	noMatchingBrowsersIntent.setPackage(null);
	    	noMatchingBrowsersIntent.setComponent(null);
	    	context.startActivity(Intent.createChooser(noMatchingBrowsersIntent, title));
	    }
	    return;
	   }
	      
	    // Sort the browsers by their display name
	    Collections.sort(filteredList, 
	      new Comparator() {
	        public int compare(Object o1, Object o2) {
	          HashMap<String, String> map1 = (HashMap<String, String>)o1;
	          HashMap<String, String> map2 = (HashMap<String, String>)o2;
	          return map1.get("simpleName").compareTo(map2.get("simpleName"));
	        }
	      }
	    );
	    
	    List<Intent> finalIntents = new ArrayList<Intent>();
	    // Create a list of new browser intents that are aimed at the possible browser packages
	    for (HashMap<String, String> map : filteredList) {
	      // Each target clones the whole original intent, so extras and flags are kept while
	      // package and class point at one browser.
	      Intent finalIntent = (Intent)intent.clone();
	      finalIntent.setPackage(map.get("packageName"));
	      finalIntent.setClassName(map.get("packageName"), map.get("className"));
	      finalIntents.add(finalIntent);
	    }
	    logger.finetrace("Start custom chooser intent");
	    // The last parameter is the 'title' of the dialog
	    Intent startIntent = Intent.createChooser(finalIntents.get(0), title);
	    // createChooser already holds the first intent, and removing it keeps that browser from
	    // appearing twice. With sorted browsers A, B and C, A is the chooser target and B and C
	    // become EXTRA_INITIAL_INTENTS.
	    finalIntents.remove(0);
	    // Set additional intents
	    startIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, finalIntents.toArray(new Parcelable[finalIntents.size()]));
	    // Start it
	    context.startActivity(startIntent);
	  }

	/**
	 * Goes through installed packages in the order the package manager returns them. For each one
	 * on the allow-list, it sets that package on the caller's own intent and starts it. Returns
	 * true if at least one start happened.
	 */
	private static boolean forceLoadBrowser(Context context, PackageManager pm, List<String> acceptedBrowsers, Intent intent) {
		logger.debug("Try force loading browser");
		boolean loaded = false;
		final List<PackageInfo> infoList = pm.getInstalledPackages(0);
		for (PackageInfo info : infoList) {
			final String packageName = info.applicationInfo.packageName;
			if (acceptedBrowsers.contains(packageName)) {
				logger.debug("Force loading: " + packageName);
				intent.setPackage(packageName);
				context.startActivity(intent);
				loaded = true;
			}
		}
		return loaded;
	}
}
