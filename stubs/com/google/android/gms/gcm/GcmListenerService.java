/*
 * Stand-in for Google Cloud Messaging's GcmListenerService (com.google.android.gms.gcm): a Service
 * that the host hands a push to by calling onMessageReceived itself.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {
    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
