/*
 * Stand-in for Google Play services' GoogleSignInAccount (com.google.android.gms.auth.api.signin):
 * the signed-in account's fields, read from the Bundle the sign-in result carried.
 */
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.net.Uri;
import android.os.Bundle;

public final class GoogleSignInAccount {
    private final Bundle mFields;

    GoogleSignInAccount(Bundle fields) {
        mFields = fields;
    }

    public String getId() {
        return mFields.getString("id");
    }

    public String getIdToken() {
        return mFields.getString("idToken");
    }

    public String getServerAuthCode() {
        return mFields.getString("serverAuthCode");
    }

    public String getEmail() {
        return mFields.getString("email");
    }

    public Account getAccount() {
        return getEmail() != null ? new Account(getEmail(), "com.google") : null;
    }

    public String getDisplayName() {
        return mFields.getString("displayName");
    }

    public String getGivenName() {
        return mFields.getString("givenName");
    }

    public String getFamilyName() {
        return mFields.getString("familyName");
    }

    public Uri getPhotoUrl() {
        String url = mFields.getString("photoUrl");
        return url != null ? Uri.parse(url) : null;
    }
}
