/*
 * Handles Firebase token refreshes by registering the new token again with the server and
 * Helpshift. It first makes sure InternalContext has an application context, then uses the default
 * Firebase app, falling back to the app named EvraRen that EvraRenFCMManager may create.
 */
package com.evraren.internal.fcm;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.evraren.internal.context.InternalContext;
import com.evraren.internal.util.SelvasLog;

public class EvraRenFII extends FirebaseInstanceIdService {

    private FirebaseInstanceId mFirebaseInstanceId = null;
    private static final String TAG = "EvraRenFII";

    @Override
    public void onTokenRefresh() {
        Context context = getApplicationContext();
        if (InternalContext.getInstance().getApplicationContext() == null)
            InternalContext.getInstance().setApplicationContext(context);

        try {
            mFirebaseInstanceId = FirebaseInstanceId.getInstance();
        } catch (Exception e) {
            try {
                mFirebaseInstanceId = FirebaseInstanceId.getInstance(FirebaseApp.getInstance("EvraRen"));
            } catch (Exception e1) {
                // ignore error
                mFirebaseInstanceId = null;
            }
        }

        // If neither app exists, the empty string is still passed to registerToken and to
        // Helpshift.
        String token = "";
        if (mFirebaseInstanceId != null) {
            token = mFirebaseInstanceId.getToken();
        }

        SelvasLog.d(TAG, "[onTokenRefresh] token : " + token);

        EvraRenFCMManager.registerToken(token, context);
        EvraRenFCMManager.installHelpShift(context, token);
    }

}
