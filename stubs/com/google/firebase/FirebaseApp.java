/*
 * Stand-in for Firebase's FirebaseApp (com.google.firebase): keeps each initialized app by name
 * for this process. Initializing a name twice, or getting a name never initialized, throws
 * IllegalStateException.
 */
package com.google.firebase;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public final class FirebaseApp {
    public static final String DEFAULT_APP_NAME = "[DEFAULT]";

    private static final Map<String, FirebaseApp> sApps = new HashMap<String, FirebaseApp>();

    private final FirebaseOptions mOptions;

    private FirebaseApp(FirebaseOptions options) {
        mOptions = options;
    }

    public static FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        return initializeApp(context, options, DEFAULT_APP_NAME);
    }

    /**
     * The context is ignored in this stub, while Firebase's FirebaseApp keeps the application
     * context.
     */
    public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options, String name) {
        if (sApps.containsKey(name))
            throw new IllegalStateException("FirebaseApp name " + name + " already exists!");
        FirebaseApp app = new FirebaseApp(options);
        sApps.put(name, app);
        return app;
    }

    public static FirebaseApp getInstance() {
        return getInstance(DEFAULT_APP_NAME);
    }

    public static synchronized FirebaseApp getInstance(String name) {
        FirebaseApp app = sApps.get(name);
        if (app == null)
            throw new IllegalStateException("FirebaseApp with name " + name + " doesn't exist.");
        return app;
    }

    public FirebaseOptions getOptions() {
        return mOptions;
    }
}
