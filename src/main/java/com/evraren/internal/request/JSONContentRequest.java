/*
 * Base for requests whose content is JSON: the parameters go into the query string for GET/DELETE
 * or into a JSON body for POST/PUT, as BaseRequest.exec() does. Unlike BytesRequest and
 * FileRequest, it keeps the inherited exec(); a subclass supplies path() and isNotStatistics()
 * and sets mMethod and mHeader.
 */
package com.evraren.internal.request;

import org.json.JSONObject;

public abstract class JSONContentRequest extends BaseRequest {

    public JSONContentRequest(JSONObject params) {
        super(params);
    }
}
