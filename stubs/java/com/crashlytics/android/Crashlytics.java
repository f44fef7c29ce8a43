package com.crashlytics.android;

import android.util.Log;

/** Stand-in for Crashlytics (not served; a crash-report service is not rebuilt): logs the exception. */
public class Crashlytics {
    public static void logException(Throwable throwable) {
        Log.w("Crashlytics", "non-fatal", throwable);
    }
}
