/*
 * Wraps one outgoing BaseRequest with what a request runner tracks beside it: an id, the Future of
 * its scheduled run, a cancel flag, the target ApiURL and the ResponseListener. setRequest and
 * setResponseListener must both be called before fireResponse or fireErrorResponse, since both
 * read the request's elapsed time and call the listener without null checks.
 */
package com.evraren.internal.request;

import com.evraren.api.Constants;

import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

/*! \class Worker
 *  \brief BaseRequest holder
 * 
 *  Worker.
 */
public class Worker {

    private BaseRequest mRequest                 = null;
    /**
     * Decimal string of the nanosecond clock when this Worker is created; it is the requestId
     * handed to the listener.
     */
    private String      mId                      = String.valueOf(System.nanoTime());
    private Future<?>   mFuture                  = null;
    private ResponseListener mResponseListener   = null;
    private boolean     mIsCanceled              = false;
    
    private Constants.ApiURL mApiUrl             = null;
    
    /** Returns true if canceled */
    public boolean isCanceled()
    {
        return mIsCanceled;
    }
    
    /** Set true to stop */
    public void setIsCanceled(boolean isCanceled)
    {
        mIsCanceled = isCanceled;
    }
    
    /** Set ResponseListener */
    public void setResponseListener(ResponseListener responseListener)
    {
        mResponseListener = responseListener;
    }
    
    /** Gets request id.
     * @return 요청 아이디. mId
     */
    public String getId()
    {
        return mId;
    }
    
    /** Gets future.
     * @return Future. mFuture
     */
    public Future<?> getFuture()
    {
        return mFuture;
    }
    
    /** Sets future.
     * @param future Future
     */
    public void setFuture(Future<?> future)
    {
        this.mFuture = future;
    }
    
    /** Gets apiUrl.
     * @return ApiURL
     */
    public Constants.ApiURL getApiUrl()
    {
        return mApiUrl;
    }

    /** Sets apiUrl.
     * @param apiUrl ApiURL
     */
    public void setApiUrl(Constants.ApiURL apiUrl)
    {
        mApiUrl = apiUrl;
    }

    /** Sets access token.
     * @param accessToken String
     */
    public void setAccessToken(String accessToken)
    {
        // With no request set the token is silently dropped, so setRequest has to come first.
        if(mRequest != null) {
            mRequest.setAccessToken(accessToken);
        }
    }
    
    /** Gets request.
     * @return mRequest
     */
    public BaseRequest getRequest()
    {
        return mRequest;
    }
    
    /** Sets request.
     * @param request mRequest
     */
    public void setRequest(BaseRequest request)
    {
        mRequest = request;
    }
    
    /** Gets error code.
     * @return 에러 코드
     */
    public int getErrorCode()
    {
        // A JSON body with an "error" field returns that value, a JSON object without it returns
        // 1000, and a body that does not parse as a JSON object keeps this 0. For example
        // {"error":42} gives 42 and {} gives 1000.
        int err = 0;
        try {
            JSONObject jsonResponse = new JSONObject(mRequest.getResponseBody());
            err = jsonResponse.optInt("error", 1000);
        } catch (JSONException e) {}
        return err;
    }
    
    /** Notifies to response. <br>
     * 정상적으로 응답이 왔을 떄 응답 처리에 대한 통보
     */
    public void fireResponse()
    {
        // Reports the status code and body stored on the request itself, while fireErrorResponse
        // reports the values passed in; both use the same onResponse callback.
        mResponseListener.onResponse(mRequest.getElapsedTime(), mId,
                mRequest.getResponseCode(), mRequest.getResponseBody());
    }
    
    /** Notifies to error response. <br>
     * 에런 처리에 대한 통보 
     * @param httpStatus 응답 받은 http 상태 코드
     * @param requestResponse 응답 받은 body 값
     */
    public void fireErrorResponse(int httpStatus, String requestResponse)
    {
        mResponseListener.onResponse(mRequest.getElapsedTime(), mId,
                httpStatus, requestResponse);
    }
}
