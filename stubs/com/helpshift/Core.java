/*
 * Stand-in for the Helpshift support SDK (com.helpshift.Core); the support desk is not rebuilt.
 * It keeps the last device token and push it was given, for a reader.
 */
package com.helpshift;

import android.content.Context;

import java.util.Map;

public final class Core {
    public static volatile String deviceToken;
    public static volatile Map<String, String> lastPush;

    private Core() {
    }

    public static void registerDeviceToken(Context context, String token) {
        deviceToken = token;
    }

    public static void handlePush(Context context, Map<String, String> data) {
        lastPush = data;
    }
}
