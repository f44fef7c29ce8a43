/*
 * Wraps java.io.File to create, probe and delete files and to make chmod-like permission changes,
 * reporting results as booleans instead of throwing. Each result is judged from the file's state
 * after the call, so an already-absent or already-present target counts as success. The methods
 * share no state.
 */
package com.pelvitec.util;

import java.io.File;
import java.io.IOException;

/**
 * File operations for the OC home. The changeContext flags ask for an SELinux relabel, and the
 * useShell flag for root's setprop and chmod, which only a system install can do; the app is
 * always the VPN install (Configuration.isVPN), so they are ignored.
 */
public class FileSystemUtils {
	private static final Logger logger = Logger.getLogger(FileSystemUtils.class);

	/**
	 * A VPN app cannot set Android system properties, so the property is kept in this process's
	 * own properties. Returns 0.
	 */
	public static int setSystemProperty(String key, String value, boolean isVpn) {
		// Only this JVM's System properties change. The value is gone when the process exits and
		// other processes never see it. isVpn is not read.
		System.setProperty(key, value);
		return 0;
	}

	/**
	 * Tells whether a file can really be created and removed in the directory.
	 */
	public static boolean verifyWriteAccess(File dir) {
		try {
			// createTempFile picks a unique name, so the probe never overwrites an existing file.
			// A null suffix gives ".tmp".
			File probe = File.createTempFile("probe", null, dir);
			// Gives false when the probe was created but could not be removed, in which case the
			// probe file stays in the directory.
			return probe.delete();
		}
		catch (IOException e) {
			if (Logger.isDebug()) logger.debug("No write access to " + dir + ": " + e.getMessage());
			return false;
		}
	}

	/**
	 * Creates the directory with any missing parents. True when it exists afterwards.
	 */
	public static boolean mkdir(String path, boolean changeContext) {
		File dir = new File(path);
		// mkdirs returns false when the directory already exists, so isDirectory makes an existing
		// directory count as success. A regular file at the path gives false.
		return dir.mkdirs() || dir.isDirectory();
	}

	public static boolean fileExist(String path) {
		return new File(path).exists();
	}

	/**
	 * Deletes the directory and everything in it. True when nothing is left at the path.
	 */
	public static boolean deleteDir(String path, boolean changeContext) {
		deleteRecursively(new File(path));
		// Existence is checked again here because deleteRecursively ignores the result of each
		// single delete.
		return !new File(path).exists();
	}

	private static void deleteRecursively(File f) {
		// listFiles gives null for a plain file or an unreadable directory, so the recursion stops
		// there and only the entry itself is deleted.
		File[] children = f.listFiles();
		if (children != null) {
			for (File child : children) deleteRecursively(child);
		}
		f.delete();
	}

	/**
	 * True when the file is gone afterwards, including when it never existed.
	 */
	public static boolean deleteFile(String path, Logger log, boolean changeContext) {
		File f = new File(path);
		// exists is checked first so that a missing file is not reported as a failed delete.
		if (f.exists() && !f.delete()) {
			if (Logger.isWarn()) log.warn("Failed to delete " + path);
			return false;
		}
		return true;
	}

	/**
	 * Applies an octal mode such as "440" or "640". Java can only tell the owner apart from
	 * everyone else, so a right is given to everyone when the "others" digit holds it and to the
	 * owner alone otherwise; the group digit is not used.
	 */
	public static boolean setPermissions(String path, String octal, boolean useShell, Logger log) {
		int mode;
		try {
			// Radix 8 turns "640" into 0640 (416). A digit 8 or 9, or any other non-octal text,
			// fails the parse.
			mode = Integer.parseInt(octal, 8);
		}
		catch (NumberFormatException e) {
			if (Logger.isError()) log.error("Invalid mode " + octal + " for " + path);
			return false;
		}
		File f = new File(path);
		// Every right is first cleared for all users, so any bit missing from the mode ends up
		// off. ok becomes false if one of these clears fails.
		boolean ok = f.setReadable(false, false) && f.setWritable(false, false) && f.setExecutable(false, false);
		// The second argument is ownerOnly. For "440", mode & 04 is 0, so read goes to the owner
		// alone; for "444" it goes to everyone. The &= keeps applying later bits even after an
		// earlier one fails.
		if ((mode & 0400) != 0) ok &= f.setReadable(true, (mode & 04) == 0);
		if ((mode & 0200) != 0) ok &= f.setWritable(true, (mode & 02) == 0);
		if ((mode & 0100) != 0) ok &= f.setExecutable(true, (mode & 01) == 0);
		if (!ok && Logger.isError()) log.error("Failed to set mode " + octal + " on " + path);
		return ok;
	}
}
