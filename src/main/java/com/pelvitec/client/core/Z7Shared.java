/*
 * Holds the process's Context and derives the app's package name and version from it. The version
 * getters query the package manager on every call and turn a lookup failure into 0 or "".
 */
package com.pelvitec.client.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.pelvitec.util.Logger;

/**
 * Process-wide state. The application sets context when each process starts, before any other
 * class of the app reads it.
 */
public class Z7Shared {
    private static final Logger logger = Logger.getLogger(Z7Shared.class);

    /**
     * Static and mutable; it stays null until set, and every method here dereferences it.
     */
    public static Context context;

    public static String getPackageName() {
        return context.getPackageName();
    }

    /**
     * The versionCode of the installed package, or 0 when it cannot be read.
     */
    public static int getVersionCode() {
        PackageInfo info = getPackageInfo();
        return info == null ? 0 : info.versionCode;
    }

    /**
     * The versionName of the installed package, or "" when it cannot be read.
     */
    public static String getVersionName() {
        PackageInfo info = getPackageInfo();
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    private static PackageInfo getPackageInfo() {
        try {
            // Flag 0 asks for the basic package info, which already carries both versionCode and
            // versionName.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The NameNotFoundException is logged and turned into null, which the callers map to
            // their defaults.
            if (Logger.isError()) logger.error("Own package not found", e);
            return null;
        }
    }
}
