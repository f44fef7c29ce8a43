/*
 * Static get and put wrappers over one SharedPreferences file. Each put commits synchronously, so
 * the value is on disk when the call returns.
 */
package com.pelvitec.client.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Key/value settings of the client core, kept in one private preferences file. Every call goes
 * through Z7Shared.context, so it must be set first.
 */
public class Prefs {

    public static final String PREFS_FILE_NAME = "z7_prefs";

    private static SharedPreferences prefs() {
        // Looked up again on every call rather than cached in a field.
        return Z7Shared.context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
    }

    public static long getLong(String key, long defValue) {
        return prefs().getLong(key, defValue);
    }

    public static void putLong(String key, long value) {
        // commit writes to disk before returning, so every put costs a file write on the calling
        // thread.
        prefs().edit().putLong(key, value).commit();
    }

    public static String getString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    public static void putString(String key, String value) {
        prefs().edit().putString(key, value).commit();
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).commit();
    }
}
