/*
 * Stand-in for Google Play services' GoogleApiClient (com.google.android.gms.common.api). The
 * sign-in service is not rebuilt: connect() succeeds at once and calls the ConnectionCallbacks,
 * unless a host or test has set connectionError, in which case it calls the
 * OnConnectionFailedListener with a ConnectionResult of that code.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import java.util.HashSet;
import java.util.Set;

public class GoogleApiClient {
    public static final int SIGN_IN_MODE_OPTIONAL = 2;

    /**
     * Error code that connect() fails with; ConnectionResult.SUCCESS (the default) lets it succeed.
     * SIGN_IN_REQUIRED gives a result whose resolution is the sign-in screen.
     */
    public static volatile int connectionError = ConnectionResult.SUCCESS;

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Context mContext;
    private final Set<Api<?>> mApis;
    private final ConnectionCallbacks mCallbacks;
    private final OnConnectionFailedListener mFailedListener;
    private boolean mConnected = false;

    private GoogleApiClient(Builder builder) {
        mContext = builder.mContext;
        mApis = new HashSet<Api<?>>(builder.mApis);
        mCallbacks = builder.mCallbacks;
        mFailedListener = builder.mFailedListener;
    }

    public Context getContext() {
        return mContext;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public boolean hasConnectedApi(Api<?> api) {
        return mConnected && mApis.contains(api);
    }

    /** Does nothing when already connected, as the real client does. */
    public void connect() {
        if (mConnected)
            return;
        int error = connectionError;
        if (error == ConnectionResult.SUCCESS) {
            mConnected = true;
            if (mCallbacks != null)
                mCallbacks.onConnected(null);
        } else if (mFailedListener != null) {
            mFailedListener.onConnectionFailed(new ConnectionResult(error));
        }
    }

    public void connect(int signInMode) {
        connect();
    }

    public void disconnect() {
        mConnected = false;
    }

    public static final class Builder {
        private final Context mContext;
        private final ConnectionCallbacks mCallbacks;
        private final OnConnectionFailedListener mFailedListener;
        private final Set<Api<?>> mApis = new HashSet<Api<?>>();

        public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
            mContext = context;
            mCallbacks = callbacks;
            mFailedListener = failedListener;
        }

        public <O> Builder addApi(Api<O> api, O options) {
            mApis.add(api);
            return this;
        }

        public Builder addApi(Api<?> api) {
            mApis.add(api);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
