/*
 * Stand-in for Firebase's RemoteMessage (com.google.firebase.messaging): a push's data pairs.
 */
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Map<String, String> mData;

    public RemoteMessage(Map<String, String> data) {
        mData = data != null ? data : new HashMap<String, String>();
    }

    public Map<String, String> getData() {
        return mData;
    }
}
