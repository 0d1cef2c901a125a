/*
 * Holds a JSON request whose URL, upper-cased method, arguments, headers and statistics flag all
 * come from the caller, as built by RequestHandler.request(); all other behaviour is inherited.
 */
package com.evraren.internal.request;

import org.json.JSONObject;

public class GenericRequest extends JSONContentRequest {
    final String mPath;
    final boolean mIsNotStatistics;

    public GenericRequest(String path, String method, JSONObject args, JSONObject header, boolean isNotStatistics) {
        super(args);
        mPath = path;
        mMethod = method.toUpperCase();
        mHeader = header;
        mIsNotStatistics = isNotStatistics;
    }

    @Override
    public String path() {
        return mPath;
    }

    @Override
    public boolean isNotStatistics() {
        return mIsNotStatistics;
    }
}
