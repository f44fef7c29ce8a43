/*
 * Detects apps that request the com.sec.spp.permission.PUSH_SERVICE_PROVIDER permission, using
 * PackageManager. checkPermission tests one named package and checkAllPermission scans every
 * installed one; both skip com.sec.spp.push itself and match permission strings exactly.
 */
package com.pelvitec.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.List;

public class PermissionUtil {
	private static final Logger logger = Logger.getLogger(PermissionUtil.class);

	/**
	 * Returns false for the excluded package, for a package with no requested permissions, and for
	 * a name PackageManager does not know (logged); it returns true as soon as one requested
	 * permission matches.
	 */
	public static boolean checkPermission(Context ctx, String packagename) {
		PackageManager mgr = ctx.getPackageManager();
		PackageInfo pinfo;
		try {
			pinfo = mgr.getPackageInfo(packagename, PackageManager.GET_PERMISSIONS);
			if (pinfo != null) {

				String[] permissions = pinfo.requestedPermissions;
				
				//workaround Samsung Push Service Provider
				if (packagename != null && packagename.equals("com.sec.spp.push"))
					return false;

				
				if (permissions != null) {
					for (int i = 0; i < permissions.length; ++i) {
						if (permissions[i].equals("com.sec.spp.permission.PUSH_SERVICE_PROVIDER")) {
							logger.debug("found package:" + packagename + " contains samsung spp push permission: " + permissions[i]);
							return true;
						}
					}
				}
			}
			
			
		}
		catch (PackageManager.NameNotFoundException e) {
			if (Logger.isError())
				logger.error("NameNotFoundException exception: ", e);
		}
		
		return false;
	}

	/**
	 * code to check all installed packages for samsung spp push permission
	 * @param ctx
	 * @return true if any installed package other than the push service requests the permission
	 */
	public static boolean checkAllPermission(Context ctx) {
		PackageManager mgr = ctx.getPackageManager();
		PackageInfo pinfo;
		// getInstalledPackages(0) lists packages without their permissions, so each one is fetched
		// again below with GET_PERMISSIONS.
		List<PackageInfo> packagesList = mgr.getInstalledPackages(0);
		// The try wraps the whole loop, so a NameNotFoundException for any one package ends the
		// scan and returns false, even if a later package would have matched.
		try {

			for (PackageInfo installedPackage : packagesList) {
				pinfo = mgr.getPackageInfo(installedPackage.packageName, PackageManager.GET_PERMISSIONS);
				if (pinfo != null) {

					String[] permissions = pinfo.requestedPermissions;

					if (installedPackage.packageName != null && installedPackage.packageName.equals("com.sec.spp.push"))
						continue;
					
					if (permissions != null) {
						for (int i = 0; i < permissions.length; ++i) {
							if (permissions[i].equals("com.sec.spp.permission.PUSH_SERVICE_PROVIDER")) {
								logger.debug("found package:" + installedPackage.packageName + " contains samsung spp push permission: " + permissions[i]);
								return true;
							}
						}
					}

				}
			}
		}
		catch (PackageManager.NameNotFoundException e) {
			if (Logger.isError())
				logger.error("NameNotFoundException exception: ", e);
		}

		return false;
	}
}
