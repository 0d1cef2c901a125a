/*
 * Stand-in for Google Play services' GoogleSignInApi (com.google.android.gms.auth.api.signin).
 * The sign-in service is not rebuilt: getSignInIntent names the sign-in screen, and whoever
 * answers it (a host or test) hands the result back in the result Intent's extras, which
 * getSignInResultFromIntent reads: "status" (int, 0 = success; absent or no Intent = 12501,
 * cancelled), "statusMessage", and the account fields "id", "idToken", "serverAuthCode",
 * "email", "displayName", "givenName", "familyName", "photoUrl".
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

public final class GoogleSignInApi {
    private static final int SIGN_IN_CANCELLED = 12501;

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        Bundle extras = data != null ? data.getExtras() : null;
        if (extras == null)
            extras = new Bundle();
        Status status = new Status(extras.getInt("status", SIGN_IN_CANCELLED), extras.getString("statusMessage"));
        return new GoogleSignInResult(status, status.isSuccess() ? new GoogleSignInAccount(extras) : null);
    }
}
