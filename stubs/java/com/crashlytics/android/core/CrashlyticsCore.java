package com.crashlytics.android.core;

import android.util.Log;

/** Stand-in for Crashlytics' CrashlyticsCore (not served): custom keys go to the device log. */
public class CrashlyticsCore {
    private static final CrashlyticsCore instance = new CrashlyticsCore();

    public static CrashlyticsCore getInstance() {
        return instance;
    }

    public void setBool(String key, boolean value) {
        Log.d("Crashlytics", key + "=" + value);
    }
}
