/*
 * Callback for one request sent through RequestHandler. Worker and RequestHandler call onResponse
 * once per request, on the request's worker thread (or on the caller's thread when no access token
 * is available), with the elapsed time in ms as a decimal string ("-1" if not measured), the
 * request id, the HTTP status and the response body. A cancelled request never calls it.
 */
package com.evraren.internal.request;

public interface ResponseListener {
    void onResponse(String elapsedTime, String requestId, int status, String response);
}
