/*
 * Dispatches server API calls. request() and contentRequest() turn a JSON parameter map into a
 * request object and wrap it in a Worker with the caller's listener. enqueueRequest() then runs
 * the worker on a pooled thread or, for login-style URLs, on a dedicated top-priority thread.
 * Pooled workers are kept in mRequestList by id so they can be cancelled. When a run ends with
 * error 3401, the runnable calls checkCrc() and then refreshToken(), both issued through request()
 * themselves, and resubmits itself once a new token is stored.
 */
package com.evraren.internal.request;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.evraren.api.Constants;
import com.evraren.api.Selvas;
import com.evraren.api.SelvasString;
import com.evraren.internal.context.InternalContext;
import com.evraren.internal.info.SelvasAppInfoClass;
import com.evraren.internal.info.SelvasUserInfoClass;
import com.evraren.internal.util.DeviceUtils;
import com.evraren.internal.util.SelvasLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestHandler {


    /**
     * Keys read from the parameter object given to request(); checkCrc() and refreshToken() build
     * their parameters with the same literal strings.
     */
    public static final String SELVAS_OBJECT = "object";
    public static final String SELVAS_METHOD = "method";
    public static final String SELVAS_ARGUMENT = "argument";
    public static final String SELVAS_HEADER = "header";

	/**
	 * Optional flags; both default to true when absent from the parameters.
	 */
	public static final String SELVAS_IS_ATTACH_TOKEN = "isAttachToken";
    public static final String SELVAS_NOT_STATISTICS = "not_statistics";
    /**
     * When present and non-empty, this value replaces the URL looked up from the object key.
     */
    public static final String SELVAS_URL = "url";

	private static final String TAG = "RequestHandler";
    private static RequestHandler mInstance = null;
    
    /**
     * Pool sizing for Executor: three core threads, at most eight, and extra threads are dropped
     * after two idle seconds.
     */
    private static final int MIN_THREADS = 3;
    private static final int MAX_THREADS = 8;
    private static final int EXCESS_THREAD_LIFETIME = 2;

    private static final int REQEUST_LIST_CMD_ADD = 1;
    private static final int REQEUST_LIST_CMD_REMOVE = 2;

    private final ExecutorService mExecutor = new Executor();
    /**
     * Pooled workers by id, guarded by this instance's lock. Threads started directly in
     * enqueueRequest() are never entered, so cancelRequest() cannot reach them.
     */
    private final HashMap<String, Worker> mRequestList = new HashMap<String, Worker>();

    private RequestHandler() {
    }

    /**
     * Creates the shared instance on first call and returns the same one afterwards.
     */
    public static RequestHandler getInstance() {
        if (mInstance == null) {
            mInstance = new RequestHandler();
        }
        return mInstance;
    }

    /**
     * Synchronized on this instance, so a removal by a finishing runnable waits until the
     * submit-and-add block in enqueueRequest() releases the lock.
     */
    private synchronized void updateRequestList(int command, String requestId, Worker worker) {
        if (mRequestList == null) return;
        switch(command) {
            case REQEUST_LIST_CMD_ADD:
                mRequestList.put(requestId, worker);
                break;
            case REQEUST_LIST_CMD_REMOVE:
                mRequestList.remove(requestId);
                break;
        }
    }

    /**
     * Returns the worker id at once. The listener is called later from a worker thread, or before
     * returning when a token is required but none is stored. If the method key is missing,
     * getString throws and the exception is only printed; the returned id then belongs to a worker
     * that never runs or answers.
     */
    public String request(final JSONObject param, final ResponseListener listener) {
        final Worker worker = new Worker();
        worker.setResponseListener(listener);

        try {
            Constants.ApiURL apiUrl = (Constants.ApiURL)param.opt(SELVAS_OBJECT);
            boolean isAttachToken = param.optBoolean(SELVAS_IS_ATTACH_TOKEN, true);
			boolean isNotStatistiscs = param.optBoolean(SELVAS_NOT_STATISTICS, true);

            String url = param.optString(SELVAS_URL, null);
            // An empty url string is treated the same as a missing one.
            if (url == null || url.length() < 1) {
                url = Constants.getInstance().getApiUrl(apiUrl);
            }
            GenericRequest req = new GenericRequest(
                    url,
                    param.getString(SELVAS_METHOD),
                    param.optJSONObject(SELVAS_ARGUMENT),
                    param.optJSONObject(SELVAS_HEADER),
                    isNotStatistiscs);
			
			if (isAttachToken) {
                // add access token.
                SelvasUserInfoClass userInfoClass = SelvasUserInfoClass.getInstance();
                String accessToken = userInfoClass.getAccessToken();
                // With no stored token the call is answered immediately with HTTP 200 and a body
                // whose error is 3000, and nothing is sent.
                if (accessToken != null && accessToken.length() >= 1) {
                    req.setAccessToken(accessToken);
                } else {
                    JSONObject response = new JSONObject();
                    response.put("error", 3000);
                    response.put("result", SelvasString.getString(SelvasString.se_str_ERROR));
                    listener.onResponse(req.getElapsedTime(), worker.getId(),
                            200, response.toString());
                    return worker.getId();
                }
            }
			
            worker.setRequest(req);
            worker.setApiUrl(apiUrl);
            enqueueRequest(worker);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return worker.getId();
    }

    /**
     * Builds a FileRequest when isFile is set, which needs a filePath key; otherwise it builds a
     * BytesRequest from the argument object. No access token or ApiURL is set on the worker here.
     * The object key is read with get(), so a missing key aborts the call just as a missing method
     * does.
     */
    public String contentRequest(boolean isFile, JSONObject param, final ResponseListener listener) {
        final Worker worker = new Worker();
        worker.setResponseListener(listener);

        try {
            Constants.ApiURL apiUrl = (Constants.ApiURL)param.get(SELVAS_OBJECT);
            String url = Constants.getInstance().getApiUrl(apiUrl);
            BaseRequest r;
            if (isFile) {
                r = new FileRequest(url, param.getString(SELVAS_METHOD), param.optJSONObject(SELVAS_ARGUMENT), param.getString("filePath"));
            } else {
                r = new BytesRequest(param.optJSONObject(SELVAS_ARGUMENT));
            }
            worker.setRequest(r);
            enqueueRequest(worker);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return worker.getId();
    }

    private void enqueueRequest(final Worker worker) {
        Runnable requestRunnable = new Runnable() {

            @Override
            public void run() {
                // A worker flagged as canceled is dropped without calling its listener.
                if (worker.isCanceled()) {
                    SelvasLog.e(TAG, "requestRunnable canceled");
                    updateRequestList(REQEUST_LIST_CMD_REMOVE, worker.getId(), null);
                    SelvasLog.i(TAG, "requestRunnable done");
                    return;
                }

                worker.getRequest().exec();

                // expired access token: verify integrity, refresh the token and resubmit
                if (worker.getErrorCode() == 3401) {

                    // Keeps a handle on this runnable so the token callbacks can resubmit the same
                    // work. setFuture stores the new Future so a later cancel reaches the retry.
                    // The retry always goes through the pool, even for work first started on a
                    // dedicated thread.
                    final Runnable self = this;
                    checkCrc(new Selvas.SelvasResponseListener() {
                        @Override
                        public void onSuccess(int httpStatus, int selvasStatus, JSONObject result) {
                            // The check counts as failed only when the reply explicitly sets
                            // result to false; a missing field counts as passed.
                            boolean isChecked = result.optBoolean("result", true);
                            if (isChecked) {
                                refreshToken(new Selvas.SelvasResponseListener() {
                                    @Override
                                    public void onSuccess(int httpStatus, int selvasStatus, JSONObject result) {
                                        worker.setAccessToken(SelvasUserInfoClass.getInstance().getAccessToken());
                                        worker.setFuture(mExecutor.submit(self));
                                    }

                                    @Override
                                    public void onError(int httpStatus, int selvasStatus, JSONObject result) {
                                        worker.fireResponse();
                                    }
                                });
                            } else {
                                // A failed integrity check ends the request with error 954 instead
                                // of refreshing the token.
                                JSONObject jsonObjectC = new JSONObject();

                                try {
                                    jsonObjectC.put("error", 954);
                                    jsonObjectC.put("result", "mismatch crc data");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                worker.fireErrorResponse(200, jsonObjectC.toString());
                            }
                        }

                        @Override
                        public void onError(int httpStatus, int selvasStatus, JSONObject result) {
                            refreshToken(new Selvas.SelvasResponseListener() {
                                @Override
                                public void onSuccess(int httpStatus, int selvasStatus, JSONObject result) {
                                    worker.setAccessToken(SelvasUserInfoClass.getInstance().getAccessToken());
                                    worker.setFuture(mExecutor.submit(self));
                                }

                                @Override
                                public void onError(int httpStatus, int selvasStatus, JSONObject result) {
                                    worker.fireResponse();
                                }
                            });
                        }
                    });
                    // Returns without removing the worker from mRequestList, so it stays
                    // cancellable while the check and refresh run.
                    return;
                }
                // Removed before the listener fires. A cancel arriving after this finds no entry,
                // while an earlier cancel suppresses the response below.
                updateRequestList(REQEUST_LIST_CMD_REMOVE, worker.getId(), null);

                if (worker.isCanceled()) {
                    SelvasLog.e(TAG, "requestRunnable canceled");
                } else {
                    worker.fireResponse();
                }
            }
        };
        Constants.ApiURL apiUrl = worker.getApiUrl();
        // These authentication-related calls bypass the pool and the cancel registry.
        if (apiUrl == Constants.ApiURL.USER_INFO_URL
                || apiUrl == Constants.ApiURL.LOGINEX_URL
                || apiUrl == Constants.ApiURL.REGIST_URL
                || apiUrl == Constants.ApiURL.CRC_CHECK_URL
                || apiUrl == Constants.ApiURL.LOGIN_URL) {
            Thread thread = new Thread(requestRunnable);
            thread.setPriority(Thread.MAX_PRIORITY);
            thread.start();
        } else {
            // Submitting and registering under one lock sets the future before cancelRequest() can
            // see the worker. It also adds the entry before the runnable's own removal, which
            // needs the same lock.
            synchronized (this) {
                worker.setFuture(mExecutor.submit(requestRunnable));
                updateRequestList(REQEUST_LIST_CMD_ADD, worker.getId(), worker);
            }
        }
    }

    /**
     * Sends the app version, manifest digests, udid, package name and store type to the CRC
     * endpoint, authenticated by client id and secret key instead of an access token. A non-200
     * status gives onError with code 1000. Body error 1000 gives onSuccess with the rest of the
     * body, any other code gives onError, and an unparsable body gives onError with 40.
     */
    public void checkCrc(final Selvas.SelvasResponseListener chkListener) {
        JSONObject chkArgs = new JSONObject();
        JSONObject chkParam = new JSONObject();
        JSONObject chkHeader = new JSONObject();
        Context context = InternalContext.getInstance().getApplicationContext();

        try {
            chkHeader.put("x-profile", "v1n");
            SelvasAppInfoClass appInfoClass = SelvasAppInfoClass.getInstance();
            chkHeader.put("Authorization",
                "client_id=\"" + appInfoClass.getGameClientId() + "\"," +
                "secret_key=\"" + appInfoClass.getGameSecretKey() + "\""
            );

            chkArgs.put("app_version", SelvasAppInfoClass.getInstance().getAppVersion());
            chkArgs.put("crc_files", getSha1DigestFile(context));
            chkArgs.put("udid", DeviceUtils.getInstance().getUdid());
            chkArgs.put("package_name", context.getPackageName());
            chkArgs.put("market", SelvasAppInfoClass.getInstance().getStoreType());
            chkParam.put("object", Constants.ApiURL.CRC_CHECK_URL);
            chkParam.put("method", "POST");
            chkParam.put("argument", chkArgs);
            chkParam.put("header", chkHeader);
            chkParam.put("isAttachToken", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        request(chkParam, new ResponseListener() {
            @Override
            public void onResponse(String elapsedTime, String requestId, int status, String response) {
                if (status != 200) {
                    chkListener.onError(status, 1000, null);
                } else {
                    try {
                        JSONObject chkExResp = new JSONObject(response);
                        int error = chkExResp.optInt("error");
                        // Stripped so the listener receives only the remaining payload.
                        chkExResp.remove("error");
                        if (error == 1000) {
                            chkListener.onSuccess(status, error, chkExResp);
                        } else {
                            chkListener.onError(status, error, chkExResp);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        chkListener.onError(status, 40, null);
                    }
                }
            }
        });
    }

    /**
     * Reads the installed package's JAR manifest and returns, for classes.dex and the named
     * assembly, objects holding the file name and its SHA1-Digest value. An entry without
     * attributes is skipped. Any failure while opening or reading yields whatever was collected so
     * far, possibly an empty array.
     */
    private JSONArray getSha1DigestFile(Context context) {
        JarFile archive = null;

        ApplicationInfo ai = context.getApplicationInfo();
        String source = ai.sourceDir;

        JSONArray crcArray = new JSONArray();

        try {
            archive = new JarFile(source);
            Manifest mf = archive.getManifest();

            Map map = mf.getEntries();
            Attributes attr = (Attributes)map.get("classes.dex");
            if (attr != null) {
                String sha1 = attr.getValue("SHA1-Digest");
                JSONObject dex = new JSONObject();
                dex.put("file_name", "classes.dex");
                dex.put("crc", sha1);
                crcArray.put(dex);
            }

            Attributes attr1 = (Attributes)map.get("assets/bin/Data/Managed/Assembly-CSharp.dll");
            if (attr1 != null) {
                String sha1 = attr1.getValue("SHA1-Digest");
                JSONObject dll = new JSONObject();
                dll.put("file_name", "assets/bin/Data/Managed/Assembly-CSharp.dll");
                dll.put("crc", sha1);
                crcArray.put(dll);
            }
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            if (archive != null) {
                try {
                    archive.close();
                } catch(Exception | Error e) {
                }
            }
        }
        return crcArray;
    }

    /**
     * Posts the stored refresh token to the refresh endpoint. isAttachToken is left at its default
     * of true, so with no access token stored request() answers at once and this reports
     * onError(200, 3000). On error 1000 both new tokens are stored before onSuccess, so the retry
     * reads the new access token. A non-200 status gives 600 and an unparsable body 40.
     */
    private void refreshToken(final Selvas.SelvasResponseListener listener) {
        SelvasLog.i(TAG, "refreshToken");
        JSONObject args = new JSONObject();
        JSONObject header = new JSONObject();
        JSONObject param = new JSONObject();

        try {
            header.put("x-profile", "v1n");
            args.put("refresh_token", SelvasUserInfoClass.getInstance().getRefreshToken());
            param.put("object", Constants.ApiURL.REFRESH_URL);
            param.put("method", "POST");
            param.put("argument", args);
            param.put("header", header);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        request(param, new ResponseListener() {
            @Override
            public void onResponse(String elapsedTime, String requestId, int status, String response) {
                if (status != 200) {
                    listener.onError(status, 600, null);
                } else {
                    try {
                        JSONObject resp = new JSONObject(response);
                        int err = resp.optInt("error");
                        if (1000 == err) {
                            JSONObject result = resp.optJSONObject("result");
                            String accessToken = result.optString("access_token");
                            String refreshToken = result.optString("refresh_token");

                            SelvasUserInfoClass.getInstance().setAccessToken(accessToken);
                            SelvasUserInfoClass.getInstance().setRefreshToken(refreshToken);
                            listener.onSuccess(status, err, null);
                        } else {
                            listener.onError(status, err, null);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.onError(status, 40, null);
                    }
                }
            }

        });
    }

    public synchronized void cancelRequest(String requestId) {
        SelvasLog.i(TAG, "cancelRequest:" + requestId);
        if (mRequestList == null) return;
        Worker worker = mRequestList.get(requestId);
        if(worker != null){
            // cancel(true) interrupts the thread if the task is running; the flag then keeps the
            // runnable from firing its listener once exec() returns.
            worker.getFuture().cancel(true);
            worker.setIsCanceled(true);
            updateRequestList(REQEUST_LIST_CMD_REMOVE, worker.getId(), null);
        } else {
            SelvasLog.e(TAG, "request id not found.");
        }
    }

    /**
     * Holds the lock for the whole pass; each nested cancelRequest() re-enters it.
     */
    public synchronized void cancelAllRequest() {
        if (mRequestList == null) return;
        SelvasLog.i(TAG, "cancelAllRequest");
        // copy, since cancelRequest removes entries from the map
        Collection<Worker> col = new ArrayList<Worker>(mRequestList.values());
        for(Worker w : col){
            cancelRequest(w.getId());
        }
        SelvasLog.i(TAG, "cancelAllRequest done"); 
    }

    /**
     * The SynchronousQueue keeps no backlog: each submit goes to an idle thread or a new one, up
     * to eight, and a ninth concurrent task is rejected. The handler then runs it on a fresh
     * unpooled thread. Because the rejected runnable is the Future built by submit, that Future
     * still completes and can be cancelled.
     */
    private final class Executor extends ThreadPoolExecutor {

        Executor() {
            super(MIN_THREADS, MAX_THREADS, EXCESS_THREAD_LIFETIME, TimeUnit.SECONDS,
                    new SynchronousQueue<Runnable>(), new RejectedExecutionHandler() {
                        @Override
                        public void rejectedExecution(Runnable runnable,
                                ThreadPoolExecutor threadPoolExecutor) {
                            SelvasLog.e(TAG, "Can't submit runnable " + runnable.toString());
                            new Thread(runnable).start();
                        }
                    });
        }
    }
}
