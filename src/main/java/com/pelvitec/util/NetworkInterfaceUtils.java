/*
 * Classifies the device's network connection and reads Linux interface state. The NetworkInterface
 * enum gives each kind of connection a byte code and a short name. getActiveNetworkInterface and
 * getActiveNetworkInterfaceType map ConnectivityManager types onto it, and the latter hands mobile
 * subtypes to getMobileNetworkType, which may ask TelephonyManager. isUp and isLoopback test bits
 * of /sys/class/net/<name>/flags through hasFlag, readIntFromFile, readFileAsString and
 * readFileBytes, each layer adding one step of parsing over the raw bytes.
 */
package com.pelvitec.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Util class for Network Interface
 */
public class NetworkInterfaceUtils {
	private static final Logger logger = Logger.getLogger(NetworkInterfaceUtils.class);

	/**
	 * Codes run 0 through 27 in declaration order with no gaps or repeats, so each constant's byte
	 * equals its ordinal().
	 */
	public static enum NetworkInterface {
		IF_UNKNOWN((byte) 0, "unknown"),
		IF_MOBILE((byte) 1, "mobile"), 
		IF_WIFI((byte) 2, "wifi"), 
		IF_SMS((byte) 3, "sms"),

		MOBILE_NETWORK_TYPE_NAME_UNKNOWN((byte) 4, "mobile_unknown"), 
		MOBILE_NETWORK_TYPE_NAME_GPRS((byte) 5, "mobile_gprs"), 
		MOBILE_NETWORK_TYPE_NAME_EDGE((byte) 6, "mobile_edge"), 
		MOBILE_NETWORK_TYPE_NAME_UMTS((byte) 7, "mobile_umts"), 
		MOBILE_NETWORK_TYPE_NAME_HSDPA((byte) 8, "mobile_hsdpa"), 
		MOBILE_NETWORK_TYPE_NAME_HSUPA((byte) 9, "mobile_hsupa"), 
		MOBILE_NETWORK_TYPE_NAME_HSPA((byte) 10, "mobile_hspa"), 
		MOBILE_NETWORK_TYPE_NAME_CDMA((byte) 11, "mobile_cdma"),
		MOBILE_NETWORK_TYPE_NAME_EVDO_0((byte) 12, "mobile_evdo_0"), 
		MOBILE_NETWORK_TYPE_NAME_EVDO_A((byte) 13, "mobile_evdo_a"),  
		MOBILE_NETWORK_TYPE_NAME_EVDO_B((byte) 14, "mobile_evdo_b"),  
		MOBILE_NETWORK_TYPE_NAME_EVDO_1xRTT((byte) 15, "mobile_1xrtt"),

		IF_WIMAX((byte) 16, "wimax"),

		MOBILE_NETWORK_TYPE_LTE((byte) 17, "mobile_lte"),
		MOBILE_NETWORK_TYPE_EHRPD((byte) 18, "mobile_ehrpd"),
		MOBILE_NETWORK_TYPE_HSPAP((byte) 19, "mobile_hspap"),
		MOBILE_NETWORK_TYPE_IDEN((byte) 20, "mobile_iden"),
		IF_BLUETOOTH((byte) 21, "bluetooth"),
		IF_DUMMY((byte) 22, "dummy"),
		IF_ETHERNET((byte) 23, "ethernet"),
		IF_MOBILE_DUN((byte) 24, "mobile_dun"),
		IF_MOBILE_HIPRI((byte) 25, "mobile_hipri"),
		IF_MOBILE_MMS((byte) 26, "mobile_mms"),
		IF_MOBILE_SUPL((byte) 27, "mobile_supl");

		private final byte number;
		private final String networkName;

		NetworkInterface(byte number, String networkName) {
			this.number = number;
			this.networkName = networkName;
		}

		public byte getNumber() {
			return this.number;
		}

		public String getNetwork() {
			return this.networkName;
		}
	}

	/**
	 * The interface name goes straight into a sysfs path, so a name with no such directory yields
	 * false rather than an exception.
	 */
	public static boolean isUp(String network) {
		return hasFlag(network, 1);
	}

	public static boolean isLoopback(String network) {
		return hasFlag(network, 8);
	}

	/**
	 * Any failure to read or parse the flags file is logged and reported as false, so false means
	 * either the bit is clear or the file was unreadable. Example: flags text "0x1003" parses to
	 * 4099; 4099 & 1 is 1, so isUp is true, and 4099 & 8 is 0, so isLoopback is false.
	 */
	private static boolean hasFlag(String network, int flag) {
		boolean ok = false;
		try {
			int flags = readIntFromFile("/sys/class/net/" + network + "/flags");
			ok = (flags & flag) != 0;
		}
		catch (Exception e) { 
			if (Logger.isError()) logger.error(e);
		}

		return ok;
	}

	/**
	 * trim drops surrounding whitespace such as a trailing newline. Only a lowercase "0x" prefix
	 * selects base 16, so "0X1003" or an empty file throws NumberFormatException to the caller.
	 */
	private static int readIntFromFile(String path) throws IOException, NumberFormatException {
		String content = readFileAsString(path).trim();
		if (content.startsWith("0x")) return Integer.parseInt(content.substring(2), 16);
		return Integer.parseInt(content);
	}

	public static String readFileAsString(String path) throws IOException {
		return readFileBytes(path).toString("UTF-8");
	}

	/**
	 * Reads 8192-byte chunks until read returns -1, so the result does not rely on the reported
	 * file length, which only sizes the initial buffer; the file is closed on every path,
	 * including when read throws.
	 */
	private static ByteArrayOutputStream readFileBytes(String path) throws IOException {
		RandomAccessFile f = null;
		try {
			f = new RandomAccessFile(path, "r");
			ByteArrayOutputStream bytes = new ByteArrayOutputStream((int) f.length());
			byte[] buffer = new byte[8192];
			while (true) {
				int byteCount = f.read(buffer);
				if (byteCount == -1) break;
				bytes.write(buffer, 0, byteCount);
			}
			return bytes;
		}
		finally {
			if (f != null) f.close();
		}
	}

	/**
	 * Looks only at the top-level type, so every mobile connection is IF_MOBILE with no subtype;
	 * no active network, or any other type such as Ethernet, gives IF_UNKNOWN.
	 */
	public static NetworkInterface getActiveNetworkInterface(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		if (activeNetworkInfo == null) return NetworkInterface.IF_UNKNOWN;

		int activeNetworkType = activeNetworkInfo.getType();
		switch (activeNetworkType) {
			case ConnectivityManager.TYPE_MOBILE:
				return NetworkInterface.IF_MOBILE;
			case ConnectivityManager.TYPE_WIFI:
				return NetworkInterface.IF_WIFI;
			case ConnectivityManager.TYPE_WIMAX:
				return NetworkInterface.IF_WIMAX;
		}

		return NetworkInterface.IF_UNKNOWN;
	}

	/**
	 * Works from a type and subtype supplied by the caller instead of querying the active network;
	 * context is used only in the mobile case.
	 */
	public static NetworkInterface getActiveNetworkInterfaceType(Context context, int networkType, int networkSubType) {
		NetworkInterface ifType = NetworkInterface.IF_UNKNOWN;

		switch (networkType) {
			case ConnectivityManager.TYPE_MOBILE: {
				ifType = getMobileNetworkType(context, networkSubType);
				break;
			}
			case ConnectivityManager.TYPE_WIFI: {
				ifType = NetworkInterface.IF_WIFI;
				break;
			}
			case ConnectivityManager.TYPE_WIMAX: {
				ifType = NetworkInterface.IF_WIMAX;
				break;
			}
			default:{
				if (Logger.isDebug())
					logger.debug("Unknown data connection type (" + networkType + ", " + networkSubType + ")");
				break;
			}
		}

		return ifType;
	}

	/**
	 * Maps a mobile network subtype to a network interface; a subtype of 0 is
	 * replaced by the current network type reported by the telephony manager
	 */
	public static NetworkInterface getMobileNetworkType(Context context, int networkSubType) {
		// IF_MOBILE is the fallback for any subtype not listed below, so an unlisted nonzero code
		// still reports a generic mobile connection.
		NetworkInterface ifType = NetworkInterface.IF_MOBILE;

		// Example: subtype 0 with TelephonyManager reporting NETWORK_TYPE_LTE gives
		// MOBILE_NETWORK_TYPE_LTE; if TelephonyManager also reports 0, the NETWORK_TYPE_UNKNOWN
		// case yields IF_UNKNOWN.
		int subType = (networkSubType != TelephonyManager.NETWORK_TYPE_UNKNOWN) ? networkSubType
				: ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkType();
		switch (subType) {
			case TelephonyManager.NETWORK_TYPE_GPRS:
				ifType = NetworkInterface.MOBILE_NETWORK_TYPE_NAME_GPRS;
				break;

			case TelephonyManager.NETWORK_TYPE_EDGE:
				ifType = NetworkInterface.MOBILE_NETWORK_TYPE_NAME_EDGE;
				break;

			case TelephonyManager.NETWORK_TYPE_UMTS:
				ifType = NetworkInterface.MOBILE_NETWORK_TYPE_NAME_UMTS;
				break;

			case TelephonyManager.NETWORK_TYPE_CDMA:
				ifType = NetworkInterface.MOBILE_NETWORK_TYPE_NAME_CDMA;
				break;

			case TelephonyManager.NETWORK_TYPE_EVDO_0:
				ifType = NetworkInterface.MOBILE_NETWORK_TYPE_NAME_EVDO_0;
				break;

			case TelephonyManager.NETWORK_TYPE_EVDO_A:
				ifType = NetworkInterface.MOBILE_NETWORK_TYPE_NAME_EVDO_A;
				break;
			case TelephonyManager.NETWORK_TYPE_1xRTT:
				ifType = NetworkInterface.MOBILE_NETWORK_TYPE_NAME_EVDO_1xRTT;
				break;

			case TelephonyManager.NETWORK_TYPE_HSDPA:
				ifType = NetworkInterface.MOBILE_NETWORK_TYPE_NAME_HSDPA;
				break;

			case TelephonyManager.NETWORK_TYPE_HSUPA:
				ifType = NetworkInterface.MOBILE_NETWORK_TYPE_NAME_HSUPA;
				break;

			case TelephonyManager.NETWORK_TYPE_HSPA:
				ifType = NetworkInterface.MOBILE_NETWORK_TYPE_NAME_HSPA;
				break;

			case TelephonyManager.NETWORK_TYPE_EVDO_B:
				ifType = NetworkInterface.MOBILE_NETWORK_TYPE_NAME_EVDO_B;
				break;

			case TelephonyManager.NETWORK_TYPE_IDEN:
				ifType = NetworkInterface.MOBILE_NETWORK_TYPE_IDEN;
				break;

			case TelephonyManager.NETWORK_TYPE_LTE:
				ifType = NetworkInterface.MOBILE_NETWORK_TYPE_LTE;
				break;

			case TelephonyManager.NETWORK_TYPE_EHRPD:
				ifType = NetworkInterface.MOBILE_NETWORK_TYPE_EHRPD;
				break;

			case TelephonyManager.NETWORK_TYPE_HSPAP:
				ifType = NetworkInterface.MOBILE_NETWORK_TYPE_HSPAP;
				break;

			case TelephonyManager.NETWORK_TYPE_UNKNOWN:
				ifType = NetworkInterface.IF_UNKNOWN;
				break;

			default:
				break;
		}

		return ifType;
	}
}
