/*
 * onHandleIntent runs one intent at a time on the IntentService worker thread and writes the
 * package and its version file into the app's files folder. fetchUpgradeAPKVersion later reads
 * those files back. Downloads go to ".tmp" names and are renamed only after both files are in, so
 * a failed download never overwrites the kept pair. Every request for the update action ends with
 * exactly one broadcast, addressed to this package only.
 */
package com.pelvitec.asimov.update.downloader;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelvitec.asimov.R;
import com.pelvitec.client.core.Z7Shared;
import com.pelvitec.util.IOUtils;
import com.pelvitec.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

/**
 * Fetches a newer package from the update server when the user asks for an update (the
 * USER_FORCE_UPDATE broadcast, which ForceUpdateReceiver hands on). The server's version file,
 * at the update URI (the "polling_uri" stored in the "oc.config.updater" preferences, else
 * R.string.installer_upgrade_url), holds version_code, version_name and the package's path
 * relative to it. A version newer than the installed one is downloaded as asimov_upgrade.apk in
 * the files folder, where About and MainActivity install it from, with the version file kept
 * beside it. The outcome is broadcast: NEW_APK_READY, NO_APK_UPDATE or DOWNLOAD_FAILED.
 */
public class DownloaderService extends IntentService {
	private static final Logger logger = Logger.getLogger(DownloaderService.class);

	/**
	 * Action strings of the request and of the three outcome broadcasts; listeners match on these
	 * exact values.
	 */
	private static final String ACTION_USER_FORCE_UPDATE = "com.pelvitec.asimov.USER_FORCE_UPDATE";
	private static final String ACTION_NEW_APK_READY = "com.pelvitec.asimov.NEW_APK_READY";
	private static final String ACTION_NO_APK_UPDATE = "com.pelvitec.asimov.NO_APK_UPDATE";
	private static final String ACTION_DOWNLOAD_FAILED = "com.pelvitec.asimov.DOWNLOAD_FAILED";

	/**
	 * File names resolved through getFileStreamPath; the same names with ".tmp" added hold
	 * downloads in progress.
	 */
	private static final String UPGRADE_APK = "asimov_upgrade.apk";
	private static final String UPGRADE_VERSION = "asimov_upgrade.version";

	/**
	 * Receives the implicit USER_FORCE_UPDATE broadcast and starts the service with it.
	 */
	public static class ForceUpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Rebuilds an explicit intent with the same action and no data. The service ignores
			// every action except USER_FORCE_UPDATE.
			context.startService(new Intent(intent.getAction(), null, context, DownloaderService.class));
		}
	}

	public DownloaderService() {
		super("DownloaderService");
	}

	/**
	 * The version name of a downloaded package newer than the installed one, waiting to be
	 * installed; null when there is none.
	 */
	public static String fetchUpgradeAPKVersion(Context context) {
		Properties waiting = new Properties();
		InputStream in = null;
		try {
			// Without the package, the version file alone means nothing, so the result is null.
			if (!context.getFileStreamPath(UPGRADE_APK).exists()) {
				return null;
			}
			in = new FileInputStream(context.getFileStreamPath(UPGRADE_VERSION));
			waiting.load(in);
			// The comparison with the installed versionCode keeps a package that is already
			// installed or older from being offered; for example, a stored 42 with 42 installed
			// gives null. A missing or non-numeric version_code throws, which also gives null.
			return Integer.parseInt(waiting.getProperty("version_code")) > Z7Shared.getVersionCode() ? waiting.getProperty("version_name") : null;
		} catch (Exception e) {
			if (Logger.isWarn()) logger.warn("No upgrade version", e);
			return null;
		} finally {
			IOUtils.safeClose(in);
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent or any other action is dropped without sending a broadcast.
		if (intent == null || !ACTION_USER_FORCE_UPDATE.equals(intent.getAction())) {
			return;
		}
		// Starts as a failure, so any exception below ends as DOWNLOAD_FAILED.
		String result = ACTION_DOWNLOAD_FAILED;
		InputStream in = null;
		try {
			URL versionUrl = new URL(getSharedPreferences("oc.config.updater", MODE_PRIVATE)
					.getString("polling_uri", getString(R.string.installer_upgrade_url)));
			// Written under a temporary name, so the kept version file is replaced only together
			// with a new package.
			File versionFile = getFileStreamPath(UPGRADE_VERSION + ".tmp");
			IOUtils.download(versionUrl, versionFile);
			Properties latest = new Properties();
			in = new FileInputStream(versionFile);
			latest.load(in);
			int versionCode = Integer.parseInt(latest.getProperty("version_code"));
			if (Logger.isInfo()) logger.info("Server version " + versionCode + ", installed " + Z7Shared.getVersionCode());

			// An equal or lower server version means there is nothing to fetch; the temporary
			// version file is deleted.
			if (versionCode <= Z7Shared.getVersionCode()) {
				result = ACTION_NO_APK_UPDATE;
				versionFile.delete();
			} else {
				File apk = getFileStreamPath(UPGRADE_APK);
				File apkTmp = getFileStreamPath(UPGRADE_APK + ".tmp");
				// The package path is resolved against the version file's URL: "pkg/app.apk" next
				// to ".../update/version" gives ".../update/pkg/app.apk".
				IOUtils.download(new URL(versionUrl, latest.getProperty("package")), apkTmp);
				// The installer, another app, reads the package by its path.
				if (!apkTmp.renameTo(apk) || !versionFile.renameTo(getFileStreamPath(UPGRADE_VERSION)) || !apk.setReadable(true, false)) {
					throw new IOException("Can't store " + apk);
				}
				result = ACTION_NEW_APK_READY;
			}
		} catch (Exception e) {
			if (Logger.isError()) logger.error("Upgrade check failed", e);
		} finally {
			IOUtils.safeClose(in);
		}
		// Sent after the finally block, so each request yields exactly one outcome; setPackage
		// limits delivery to this app.
		sendBroadcast(new Intent(result).setPackage(getPackageName()));
	}
}
