/*
 * Static helpers for threads, platform versions, device identity and state, storage, certificate
 * trust and bundle conversion. The two shared HandlerThreads are created lazily under the class
 * lock and then live for the whole process, so quitting one would stop it for every caller.
 * Everything else keeps no state.
 */
package com.pelvitec.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.os.Process;
import android.os.StatFs;
import android.provider.Settings;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * System helpers shared by the engine, the proxy and the UI.
 */
public class Utils {
	private static final Logger logger = Logger.getLogger(Utils.class);

	/** checkCertChainNew results. */
	private static final byte CERT_CHAIN_UNTRUSTED = 0;
	private static final byte CERT_CHAIN_TRUSTED = 1;

	private static HandlerThread sharedBlockThread;
	private static HandlerThread sharedNonBlockThread;

	/**
	 * Returns a new, started thread; background threads run at background priority.
	 */
	public static HandlerThread getHandlerThread(String name, boolean background) {
		// The priority is given to the thread when it is built, so its looper work runs at that
		// priority from the start.
		HandlerThread thread = new HandlerThread(name,
				background ? Process.THREAD_PRIORITY_BACKGROUND : Process.THREAD_PRIORITY_DEFAULT);
		// The thread is started before it is returned, so callers can call getLooper right away;
		// getLooper waits until the looper is ready.
		thread.start();
		return thread;
	}

	/**
	 * One shared thread for work that may block, such as disk access.
	 */
	public static synchronized HandlerThread getSharedBlockHandlerThread() {
		// synchronized makes two first callers get the same thread instead of two separate ones.
		if (sharedBlockThread == null) sharedBlockThread = getHandlerThread("SharedBlockHandler", true);
		return sharedBlockThread;
	}

	/**
	 * One shared thread for short tasks that never block.
	 */
	public static synchronized HandlerThread getSharedNonBlockHandlerThread() {
		// Runs at default priority, unlike the blocking thread.
		if (sharedNonBlockThread == null) sharedNonBlockThread = getHandlerThread("SharedNonBlockHandler", false);
		return sharedNonBlockThread;
	}

	public static boolean isIceCreamSandwichAndAbove() {
		// Each version check compares the running SDK level with a fixed release code, so it stays
		// true on every later release.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	public static boolean isJellyBeanAndAbove() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

	public static boolean isLollipopAndAbove() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	public static boolean isMarshmallowAndAbove() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}

	public static boolean isNougatAndAbove() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
	}

	/**
	 * The Android ID of the device, or "" when it has none.
	 */
	public static String getDeviceID(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// A null becomes an empty string, so getEncodeDeviceID always has a string to hash.
		return id == null ? "" : id;
	}

	/**
	 * The device ID as sent to servers and reports: the 32-character hex MD5 of the Android ID.
	 */
	public static String getEncodeDeviceID(Context context) {
		// The digest stands in for the raw Android ID, and the same ID always gives the same
		// digest.
		return MD5.stringDigest(getDeviceID(context));
	}

	@SuppressWarnings("deprecation")
	public static boolean isScreenOn(Context context) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// isInteractive exists from KITKAT_WATCH (API 20) on. Older releases fall back to the
		// deprecated isScreenOn, which is why the warning is suppressed.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ? pm.isInteractive() : pm.isScreenOn();
	}

	/**
	 * True when a process of this package is in the foreground, i.e. the user sees one of its
	 * screens.
	 */
	public static boolean isRunningForeground(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// getRunningAppProcesses can return null, and that is taken to mean not in the foreground.
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes == null) return false;
		String packageName = context.getPackageName();
		for (ActivityManager.RunningAppProcessInfo info : processes) {
			// pkgList holds every package that shares the process, so a match on any entry counts.
			if (info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND || info.pkgList == null) continue;
			for (String pkg : info.pkgList) {
				if (packageName.equals(pkg)) return true;
			}
		}
		return false;
	}

	/**
	 * Free bytes on the data partition.
	 */
	public static long getAvailableSpaceDevice() {
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		// getAvailableBytes counts only the blocks that apps can use, leaving out those reserved
		// for the system.
		return stat.getAvailableBytes();
	}

	/**
	 * Checks a server's certificate chain, given as concatenated DER certificates with the leaf
	 * first, against the device's trusted CAs. Returns CERT_CHAIN_TRUSTED or CERT_CHAIN_UNTRUSTED;
	 * a chain that cannot be parsed is untrusted.
	 */
	public static byte checkCertChainNew(byte[] x509Chain) {
		try {
			CertificateFactory factory = CertificateFactory.getInstance("X.509");
			// generateCertificates reads every concatenated certificate in order, so chain[0] is
			// the leaf. An empty input gives an empty array, which is untrusted.
			X509Certificate[] chain = factory.generateCertificates(new ByteArrayInputStream(x509Chain))
					.toArray(new X509Certificate[0]);
			if (chain.length == 0) return CERT_CHAIN_UNTRUSTED;
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore loads the platform's default store of trusted CAs.
			tmf.init((KeyStore) null);
			for (TrustManager tm : tmf.getTrustManagers()) {
				if (tm instanceof X509TrustManager) {
					((X509TrustManager) tm).checkServerTrusted(chain, chain[0].getPublicKey().getAlgorithm());
					return CERT_CHAIN_TRUSTED;
				}
			}
		}
		catch (Exception e) {
			if (Logger.isInfo()) logger.info("Certificate chain not trusted: " + e.getMessage());
		}
		// Also reached when no X509TrustManager is offered.
		return CERT_CHAIN_UNTRUSTED;
	}

	/**
	 * Same behaviour as IOUtils.safeClose: null is accepted and a failing close is only logged.
	 */
	public static void close(Closeable c) {
		IOUtils.safeClose(c);
	}

	/**
	 * The bundle as a JSON object text, e.g. {"name":"x","count":2}. Values that JSON cannot hold
	 * are left out.
	 */
	public static String bundleToJson(Bundle bundle) {
		JSONObject json = new JSONObject();
		for (String key : bundle.keySet()) {
			try {
				// JSONObject.wrap turns arrays and collections into JSON arrays and maps into
				// objects. A value it cannot wrap comes back as null, and put with null removes
				// the key, which is how such values are left out. A NaN or infinite double makes
				// put throw, and that is caught below.
				json.put(key, JSONObject.wrap(bundle.get(key)));
			}
			catch (JSONException e) {
				if (Logger.isWarn()) logger.warn("Skipping bundle key " + key, e);
			}
		}
		return json.toString();
	}
}
