/*
 * One static level governs every logger, so setLogLevel changes output for all classes at once.
 * Each instance adds only its tag, the simple name of the class it was made for. Callers test the
 * static isX methods before building a message to skip the string work, and each output method
 * checks the level again itself.
 */
package com.pelvitec.util;

import android.util.Log;

/**
 * Level-filtered wrapper over android.util.Log. The level is shared by every logger of the
 * process: a higher level logs more, from 1 (errors only) to 6 (fine trace); 0 turns logging off.
 * The same number is handed to the native engines at their init.
 */
public class Logger {

	public static final int LEVEL_ERROR = 1;
	public static final int LEVEL_WARN = 2;
	public static final int LEVEL_INFO = 3;
	public static final int LEVEL_DEBUG = 4;
	public static final int LEVEL_TRACE = 5;
	public static final int LEVEL_FINETRACE = 6;

	/**
	 * volatile makes a level set on one thread visible to loggers on every other thread without
	 * locking. The start value of 3 keeps debug and trace output off until the level is raised.
	 */
	private static volatile int logLevel = LEVEL_INFO;

	private final String tag;

	private Logger(String tag) {
		this.tag = tag;
	}

	public static Logger getLogger(Class<?> clazz) {
		// The simple name drops the package, so classes with the same name in different packages
		// share one tag.
		return new Logger(clazz.getSimpleName());
	}

	public static void setLogLevel(int level) {
		logLevel = level;
	}

	public static int getLogLevel() {
		return logLevel;
	}

	public static boolean isError() {
		// A level of 0 or any negative value fails every check and turns all output off. Any value
		// above 6 passes every check.
		return logLevel >= LEVEL_ERROR;
	}

	public static boolean isWarn() {
		return logLevel >= LEVEL_WARN;
	}

	public static boolean isInfo() {
		return logLevel >= LEVEL_INFO;
	}

	public static boolean isDebug() {
		return logLevel >= LEVEL_DEBUG;
	}

	public static boolean isTrace() {
		return logLevel >= LEVEL_TRACE;
	}

	public static boolean isFineTrace() {
		return logLevel >= LEVEL_FINETRACE;
	}

	public void error(String msg) {
		if (isError()) Log.e(tag, msg);
	}

	public void error(String msg, Throwable t) {
		if (isError()) Log.e(tag, msg, t);
	}

	public void error(Throwable t) {
		// String.valueOf makes the exception's toString the message, or the text "null" when no
		// throwable is given.
		if (isError()) Log.e(tag, String.valueOf(t), t);
	}

	public void warn(String msg) {
		if (isWarn()) Log.w(tag, msg);
	}

	public void warn(String msg, Throwable t) {
		if (isWarn()) Log.w(tag, msg, t);
	}

	public void info(String msg) {
		if (isInfo()) Log.i(tag, msg);
	}

	public void info(String msg, Throwable t) {
		if (isInfo()) Log.i(tag, msg, t);
	}

	public void debug(String msg) {
		if (isDebug()) Log.d(tag, msg);
	}

	public void trace(String msg) {
		if (isTrace()) Log.v(tag, msg);
	}

	public void finetrace(String msg) {
		// trace and finetrace both write at verbose priority; only their level threshold tells
		// them apart.
		if (isFineTrace()) Log.v(tag, msg);
	}
}
