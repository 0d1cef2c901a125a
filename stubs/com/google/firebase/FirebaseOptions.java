/*
 * Stand-in for Firebase's FirebaseOptions (com.google.firebase): the application id and sender id
 * an app is set up with.
 */
package com.google.firebase;

public final class FirebaseOptions {
    private final String mApplicationId;
    private final String mGcmSenderId;

    private FirebaseOptions(String applicationId, String gcmSenderId) {
        mApplicationId = applicationId;
        mGcmSenderId = gcmSenderId;
    }

    public String getApplicationId() {
        return mApplicationId;
    }

    public String getGcmSenderId() {
        return mGcmSenderId;
    }

    public static final class Builder {
        private String mApplicationId;
        private String mGcmSenderId;

        public Builder setApplicationId(String applicationId) {
            mApplicationId = applicationId;
            return this;
        }

        public Builder setGcmSenderId(String gcmSenderId) {
            mGcmSenderId = gcmSenderId;
            return this;
        }

        public FirebaseOptions build() {
            // This stub builds even when no application id was set, while Firebase's build()
            // throws IllegalStateException in that case.
            return new FirebaseOptions(mApplicationId, mGcmSenderId);
        }
    }
}
