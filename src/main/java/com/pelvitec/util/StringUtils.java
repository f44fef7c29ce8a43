/*
 * Null-tolerant emptiness test for strings; it does no trimming.
 */
package com.pelvitec.util;

public class StringUtils {

	/**
	 * True for null and for "", false for anything else, including blanks such as " ".
	 */
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
