/*
 * Stand-in for Google Play services' Api (com.google.android.gms.common.api): names one service a
 * GoogleApiClient is built with; O is the type of the options that service takes.
 */
package com.google.android.gms.common.api;

public final class Api<O> {
    private final String mName;

    public Api(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }
}
