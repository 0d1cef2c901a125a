/*
 * Stand-in for Google Cloud Messaging's GcmReceiver (com.google.android.gms.gcm): hands a received
 * GCM broadcast on to the app's service for that action. No wake lock is held here.
 */
package com.google.android.gms.gcm;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class GcmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(intent).setComponent(null).setPackage(context.getPackageName());
        startWakefulService(context, service);
    }

    public static ComponentName startWakefulService(Context context, Intent intent) {
        return context.startService(intent);
    }
}
