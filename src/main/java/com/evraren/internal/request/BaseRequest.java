/*
 * Abstract base for JSON-over-HTTP requests: a subclass supplies path() and isNotStatistics() and
 * sets mMethod and mHeader, then a caller runs exec() and reads getResponseCode(),
 * getResponseBody() and getElapsedTime(). exec() puts the parameters in a query string for
 * GET/DELETE or in a JSON body for POST/PUT, sends the request and stores the status and body in
 * the shared fields. On failure it stores a JSON error body or calls itself again after a delay.
 * The mRetry counter carries over across those nested calls.
 */
package com.evraren.internal.request;

import com.evraren.api.Constants;
import com.evraren.api.SelvasString;
import com.evraren.internal.info.SelvasUserInfoClass;
import com.evraren.internal.statisticsLog.v2.SelvasStatisticsV2Log;
import com.evraren.internal.util.SelvasLog;
import com.evraren.internal.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseRequest {
	private static final String TAG = "BaseRequest";
	
	public static final String SELVAS_GET  = "GET";
	public static final String SELVAS_POST = "POST";
	public static final String SELVAS_X_PROFILE = "x-profile";
	public static final String SELVAS_V1N = "v1n";
	
	private static final long UNKNOWN_HOST_EXCEPTION_DELAY = 1; // in seconds
	private static final long COMMON_EXCEPTION_DELAY = 500; // in millis
	
	/*
     * Hostname verifier used for HTTPS connections; checks host names with the platform's default verifier
     */
    static final HostnameVerifier DEFAULT_HOSTNAME_VERIFIER = new HostnameVerifier()
    {
        @Override
        public boolean verify(String hostname, SSLSession session)
        {
        	return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };
	
	/**
	 * 600 is the status reported when no real response arrives. httpRequestErrorResponse(600) also
	 * uses it as the final error code.
	 */
	protected int mResponseCode = 600;
	protected String mResponseBody = null;
	protected String mAccessToken = null;
	/**
	 * -1 means not yet measured. exec() sets it only while it is negative, so after a retry it
	 * holds the time of the nested attempt that finished last.
	 */
	protected long mElapsedTime = -1;
	
	public abstract boolean isNotStatistics();
	
    protected String mMethod;
    protected JSONObject mParams;
    protected JSONObject mHeader;
    
    protected static int DEFAULT_TIMEOUT = 20000; // 20 sec
    
    /**
     * Shared by both retry branches and never reset. For example, after three generic failures
     * mRetry is 3, so a fourth failure makes it 4 and no further retry happens.
     */
    private int mRetry = 0;
    
    public BaseRequest() { }
    
    public BaseRequest(JSONObject params) {
        setArgs(params);
    }
    
    public void setAccessToken(String accessToken) {
        mAccessToken = accessToken;
    }
    
    public abstract String path();
    
    public String method() {
        return mMethod;
    }
    
    public String getElapsedTime() {
    	return String.valueOf(mElapsedTime);
    }
    
    public int getResponseCode() {
    	return mResponseCode;
    }
    
    public String getResponseBody() {
    	return (mResponseBody == null ? "" : mResponseBody);
    }
    
    /**
     * A null argument becomes an empty object, so exec() can always call put() and toString() on
     * mParams.
     */
    public final void setArgs(JSONObject params) {
    	mParams = params;
    	if(mParams == null) {
    		mParams = new JSONObject();
    	}
    }
    
    /**
     * For GET/DELETE, Util.escapeUrlString builds the query from the token and parameters. A null
     * result means no "?" is appended.
     */
    protected String getArgString() {
        return Util.escapeUrlString(mAccessToken, mParams);
    }
    
	/**
	 * Replaces the process-wide default HTTPS socket factory on every exec(). Passing null
	 * managers to init makes it use the platform's default key and trust managers. A failure is
	 * only printed, and the existing factory stays in place.
	 */
	private void installDefaultSslSocketFactory() {
        // Install a TLS socket factory that validates certificate chains against the default trust store
        try {
	        SSLContext sc = SSLContext.getInstance("TLS");
	        sc.init(null, null, new SecureRandom());
	        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
        	e.printStackTrace();
        }
	}
    
    public void exec() {
    		SelvasLog.d(TAG, "[exec] meth : " + method());
    		
            HttpURLConnection conn = null;
            OutputStream out = null;
            InputStreamReader in = null;
            BufferedReader reader = null;
            String args = null;
            URL url = null;
            long startTime = System.currentTimeMillis();
            
    		installDefaultSslSocketFactory();
    		
    		// JVM-wide property that disables connection reuse, so each attempt opens a fresh
    		// connection.
    		System.setProperty("http.keepAlive", "false");
    		
			String meth = method();
			
			try {
				// Method names are compared case-sensitively. Any other value leaves conn null, so
				// conn.getHeaderFields() throws and the generic retry branch handles it.
				if (meth.equals(SELVAS_GET)
						|| meth.equals("DELETE")) {
					StringBuilder sb = new StringBuilder(path());
					args = getArgString();
					if (args != null) {
						sb.append("?").append(args);
					}

					url = new URL(sb.toString());

					SelvasLog.d(TAG, "[exec] url : " + url);

					if (Constants.getInstance().isHttps()) {
						conn = makeHttpsConnection(url);
					} else {
						conn = makeHttpConnection(url);
					}

					// Sends a missing connection into the generic catch, where it is retried like
					// any other failure.
					if (conn == null) {
						throw new Exception();
					}

					conn.setRequestMethod(meth.toUpperCase());
					conn.setRequestProperty("Accept-Encoding", "identity");
					conn.setRequestProperty("Content-Type",
							"application/json; charset=UTF-8");
					conn.setRequestProperty("accept-language",
							SelvasUserInfoClass.getInstance().getAcceptLanguage());
					conn.setRequestProperty("Accept", "application/json");
					// Custom headers are copied after the defaults, so a header with the same name
					// replaces the default value. A JSONException silently stops the copying.
					try {
						if (mHeader != null) {
							Iterator<String> ite = mHeader.keys();
							while (ite.hasNext()) {
								String name = ite.next();
								conn.setRequestProperty(name,
										mHeader.getString(name));
							}
						}
					} catch (JSONException e) {
					}

				} else if (meth.equals(SELVAS_POST) || meth.equals("PUT")) {

					String urlStr = path();
					url = new URL(urlStr);

					SelvasLog.d(TAG, "[exec] url : " + url);

					if (Constants.getInstance().isHttps()) {
						conn = makeHttpsConnection(url);
					} else {
						conn = makeHttpConnection(url);
					}

					if (conn == null) {
						throw new Exception();
					}

					conn.setRequestMethod(meth.toUpperCase());
					conn.setRequestProperty("Accept-Encoding", "identity");
					conn.setRequestProperty("Content-Type",
							"application/json; charset=UTF-8");
					conn.setRequestProperty("accept-language",
							SelvasUserInfoClass.getInstance().getAcceptLanguage());
					conn.setRequestProperty("Accept", "application/json");

					try {
						if (mHeader != null) {
							Iterator<String> ite = mHeader.keys();
							while (ite.hasNext()) {
								String name = ite.next();
								conn.setRequestProperty(name,
										mHeader.getString(name));
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

					conn.setDoOutput(true);

					// The token is stored in mParams itself. A retry therefore overwrites the same
					// key instead of adding a second copy.
					if (mAccessToken != null) {
						mParams.put("access_token", mAccessToken);
					}

					args = mParams.toString();
					if (args != null) {
						// the access token is masked in the log output
						SelvasLog.d(TAG, "[exec] args : " + (mAccessToken != null
								? args.replace(JSONObject.quote(mAccessToken), "\"***\"") : args));

						out = conn.getOutputStream();
						out.write(args.getBytes("UTF-8"));
						out.flush();
					}
				}

				// Reading the header fields sends the request. The first Date header is used to
				// set the server-time offset for statistics logging.
				Map<String, List<String>> headers = conn.getHeaderFields();
				if (headers != null) {
					List<String> values = headers.get("Date");
					if (values != null) {
						String time = values.get(0);
						SelvasStatisticsV2Log
								.setServerTimeOffset(Util.getServerTime(time));
					}
				}

				// Lines are joined without newlines, so a multi-line body is stored as one line.
				StringBuilder result = new StringBuilder();
				// The status is read before the body. For error statuses the body is read from
				// the error stream, because HttpURLConnection.getInputStream() throws for them.
				mResponseCode = conn.getResponseCode();
				InputStream stream = mResponseCode >= HttpURLConnection.HTTP_BAD_REQUEST
						? conn.getErrorStream() : conn.getInputStream();
				if (stream != null) {
					in = new InputStreamReader(stream, "UTF-8");
					reader = new BufferedReader(in);
					String buffer;
					while ((buffer = reader.readLine()) != null) {
						result.append(buffer);
					}
				}
				mResponseBody = result.toString();
			} catch (SocketTimeoutException e) {
				e.printStackTrace();
				mResponseBody = httpRequestErrorResponse(-1000);
			} catch (UnknownHostException e) {
				// Switches the domain before retrying. Only requests whose isNotStatistics() is
				// true retry, while mRetry stays below 10, with one second between tries. After
				// that the body gets code -1001.
				Constants.changeToELBDomain();
				mRetry++;
				SelvasLog.e(TAG, "[exec][UnknownHostException] responseCode : "
						+ mResponseCode + ", responseBody: " + mResponseBody, e);
				if (mRetry < 10 && isNotStatistics()) {
					try {
						TimeUnit.SECONDS.sleep(UNKNOWN_HOST_EXCEPTION_DELAY);
						// The nested exec() does the whole request again, and the return skips the
						// timing and logging in this call.
						exec();
						return;
					} catch (InterruptedException ie) {
						Thread.currentThread().interrupt();
						mResponseBody = httpRequestErrorResponse(-1001);
					}
				} else {
					mResponseBody = httpRequestErrorResponse(-1001);
				}
			} catch (Exception e) {
				SelvasLog.e(TAG, "[exec][Exception] responseCode : " + mResponseCode + ", responseBody: " + mResponseBody, e);
				mRetry++;
				if (mRetry < 4 && isNotStatistics()) {
					try {
						// The delay grows with the attempt number: 500 ms, then 1000 ms, then 1500
						// ms.
						long delay = COMMON_EXCEPTION_DELAY * mRetry;
						TimeUnit.MILLISECONDS.sleep(delay);
						exec();
						return;
					} catch (InterruptedException ie) {
						Thread.currentThread().interrupt();
						mResponseBody = httpRequestErrorResponse(600);
					}
				} else {
					mResponseBody = httpRequestErrorResponse(600);
				}
			} finally {
				Util.close(out);
				Util.close(in);
				Util.close(reader);
				
				// The status is read again here so it is recorded even when reading the body
				// failed. An exception at this point means no status is available, and
				// mResponseCode keeps its value.
				if (conn != null) {
		            try {
		                // the response code may not be available any more; ignore
		            	mResponseCode = conn.getResponseCode();
		            } catch (Exception e) {
		
		            }
		            conn.disconnect();
		        }
			}
			
        if(mElapsedTime < 0) {
        	mElapsedTime = System.currentTimeMillis()- startTime;
        }
        
        SelvasLog.i(TAG, "[exec] mResponseCode : " + mResponseCode);
        SelvasLog.i(TAG, "[exec] mResponseBody : " + mResponseBody);
        SelvasLog.i(TAG, "[exec] mElapsedTime : " + mElapsedTime);
    }

	/**
	 * Builds {"error": code, "result": SelvasString 13, "exception": true}. If JSON building fails
	 * it returns null, which getResponseBody() turns into "".
	 */
	private String httpRequestErrorResponse(int errorCode) {
		String result = null;
		try {
			JSONObject obj = new JSONObject();
			obj.put("error", errorCode);
			obj.put("result", SelvasString.getString(SelvasString.se_str_HTTP_REQUEST_FAIL));
			obj.put("exception", true);
			result = obj.toString();
		} catch (JSONException e) {

		}

		return result;
	}
	
	private HttpsURLConnection makeHttpsConnection(URL url) throws IOException {
		if (url == null)
			return null;

		// The cast requires path() to give an https URL. Otherwise a ClassCastException goes to
		// the generic retry branch.
		HttpsURLConnection httpsLocalConnection = (HttpsURLConnection) url.openConnection();
		httpsLocalConnection.setHostnameVerifier(DEFAULT_HOSTNAME_VERIFIER);
		httpsLocalConnection.setConnectTimeout(DEFAULT_TIMEOUT);
		httpsLocalConnection.setReadTimeout(DEFAULT_TIMEOUT);
		
		httpsLocalConnection.setRequestProperty("Charset", "UTF-8");
		httpsLocalConnection.setDoInput(true);
		httpsLocalConnection.setUseCaches(false);

		return httpsLocalConnection;
	}
	
	private HttpURLConnection makeHttpConnection(URL url) throws IOException {
		if (url == null)
			return null;

		HttpURLConnection httpLocalConnection = (HttpURLConnection) url.openConnection();
		httpLocalConnection.setConnectTimeout(DEFAULT_TIMEOUT);
		httpLocalConnection.setReadTimeout(DEFAULT_TIMEOUT);
		
		httpLocalConnection.setRequestProperty("Charset", "UTF-8");
		httpLocalConnection.setDoInput(true);
		httpLocalConnection.setUseCaches(false);

		return httpLocalConnection;
	}

}
