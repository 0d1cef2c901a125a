/*
 * Stand-in for Firebase's FirebaseInstanceId (com.google.firebase.iid); the messaging service is
 * not rebuilt. Each application id has one instance, whose id and token are random UUIDs made on
 * first use and kept until deleteInstanceId().
 */
package com.google.firebase.iid;

import com.google.firebase.FirebaseApp;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class FirebaseInstanceId {
    private static final Map<String, FirebaseInstanceId> sInstances = new HashMap<String, FirebaseInstanceId>();

    private String mId;
    private String mToken;

    private FirebaseInstanceId() {
    }

    /** Throws IllegalStateException when no default app was initialized. */
    public static FirebaseInstanceId getInstance() {
        return getInstance(FirebaseApp.getInstance());
    }

    public static synchronized FirebaseInstanceId getInstance(FirebaseApp app) {
        String appId = app.getOptions().getApplicationId();
        FirebaseInstanceId instance = sInstances.get(appId);
        if (instance == null) {
            instance = new FirebaseInstanceId();
            sInstances.put(appId, instance);
        }
        return instance;
    }

    public synchronized String getId() {
        if (mId == null)
            mId = UUID.randomUUID().toString();
        return mId;
    }

    public synchronized String getToken() {
        if (mToken == null)
            mToken = getId() + ":" + UUID.randomUUID();
        return mToken;
    }

    public synchronized void deleteInstanceId() throws IOException {
        mId = null;
        mToken = null;
    }
}
