/*
 * Heuristic root check based on build tags and fixed file locations. It only tests whether paths
 * exist and never runs su.
 */
package com.pelvitec.util;

import android.os.Build;

import java.io.File;

public class RootCheckUtils {

	private static final String[] SU_PATHS = {
		"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su",
		"/system/bin/failsafe/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su",
		"/su/bin/su", "/system/app/Superuser.apk"
	};

	/**
	 * True on a build signed with test keys or when an su binary or the Superuser app is present.
	 */
	public static boolean isDeviceRooted() {
		String tags = Build.TAGS;
		// TAGS is checked for null before the substring test, so a build without tags goes on to
		// the file checks.
		if (tags != null && tags.contains("test-keys")) return true;
		for (String path : SU_PATHS) {
			// The first path that exists ends the scan. If a directory cannot be read, exists
			// returns false, so an su file inside it counts as absent.
			if (new File(path).exists()) return true;
		}
		return false;
	}
}
