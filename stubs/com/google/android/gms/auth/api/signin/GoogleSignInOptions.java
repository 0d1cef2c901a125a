/*
 * Stand-in for Google Play services' GoogleSignInOptions (com.google.android.gms.auth.api.signin):
 * what a sign-in asks for. The sign-in service is not rebuilt, so nothing reads them back.
 */
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInOptions {
    /**
     * This stub's DEFAULT_GAMES_SIGN_IN carries no scopes, unlike Google Play services, where it
     * requests the Games sign-in scope.
     */
    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN = new GoogleSignInOptions(null, false);

    private final String mServerClientId;
    private final boolean mIdRequested;

    private GoogleSignInOptions(String serverClientId, boolean idRequested) {
        mServerClientId = serverClientId;
        mIdRequested = idRequested;
    }

    public static final class Builder {
        private String mServerClientId;
        private boolean mIdRequested;

        public Builder(GoogleSignInOptions options) {
            mServerClientId = options.mServerClientId;
            mIdRequested = options.mIdRequested;
        }

        public Builder requestServerAuthCode(String serverClientId) {
            mServerClientId = serverClientId;
            return this;
        }

        public Builder requestId() {
            mIdRequested = true;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(mServerClientId, mIdRequested);
        }
    }
}
