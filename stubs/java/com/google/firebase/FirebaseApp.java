package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Firebase's FirebaseApp (Firebase is not served): keeps the apps initialized in
 * this process. Nothing is sent anywhere.
 */
public class FirebaseApp {
    private static final List<FirebaseApp> apps = new ArrayList<>();

    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    public static synchronized List<FirebaseApp> getApps(Context context) {
        return new ArrayList<>(apps);
    }

    public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        FirebaseApp app = new FirebaseApp(context.getApplicationContext());
        // Each call adds another app; Firebase throws if the default app already exists.
        apps.add(app);
        return app;
    }

    public Context getApplicationContext() {
        return context;
    }
}
