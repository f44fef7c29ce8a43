package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for Firebase Analytics (Firebase is not served; an analytics service is not rebuilt):
 * events and the user id go to the device log only.
 */
public class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    private String userId;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void setUserId(String userId) {
        this.userId = userId;
        Log.d(TAG, "user id " + userId);
    }

    public void logEvent(String name, Bundle params) {
        Log.d(TAG, "event " + name + " user " + userId + " " + params);
    }
}
