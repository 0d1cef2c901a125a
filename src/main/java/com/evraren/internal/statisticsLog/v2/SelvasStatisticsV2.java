/*
 * Caches statistics log entries and uploads them to a statistics endpoint in batches. The public
 * sendLog runs on a thread pool. It appends the entry, comma-terminated, to SelvasStatisticsCache
 * and then schedules mSendCachedLogRunnable on a one-thread scheduler, either 100 ms later or
 * after a back-off in minutes that grows with consecutive failures. sendCachedLog reads the whole
 * cache, wraps it as a JSON array and passes it to the private sendLog, which posts at most ten
 * entries per request through RequestHandler. On success it chains the remainder before deleting
 * the sent file. mSync and mIsSendingLogs keep one upload in flight, and the response listener
 * releases them.
 */
package com.evraren.internal.statisticsLog.v2;

import android.text.TextUtils;

import com.evraren.api.Constants;
import com.evraren.internal.context.InternalContext;
import com.evraren.internal.request.RequestHandler;
import com.evraren.internal.request.ResponseListener;
import com.evraren.internal.util.SelvasLog;
import com.evraren.internal.util.Util;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelvasStatisticsV2 {

    private static SelvasStatisticsV2 sInstance = null;
    private String TAG = SelvasStatisticsV2.class.getSimpleName();
    /**
     * Full upload endpoint, shared statically. The constructor only fills it when it is still
     * null, so a setHubStatUrl call made before the first getInstance wins. If it stays null or
     * empty, entries are cached but never uploaded.
     */
    private static volatile String mStatDomain = null;

    private final long DELAY_MILLIS = 100;
    /**
     * Per-request cap; larger batches are split and sent one chunk after another.
     */
    private final int MAX_LOG_COUNT = 10;
    /**
     * Set from the start of sendCachedLog until the last response of a chained upload arrives.
     * While it is set, the public sendLog only caches.
     */
    private volatile boolean mIsSendingLogs = false;
    private final Object mSync = new Object();
    /**
     * Consecutive failed uploads. It is reset by HTTP 200 or by a response whose "exception" flag
     * is true, and it selects the back-off delay.
     */
    private volatile int mSendFailedCount;
    private final ExecutorService mExecutor;
    /**
     * One thread, so scheduled uploads run one after another; sendLog keeps at most one task
     * pending in its queue.
     */
    private final ScheduledThreadPoolExecutor mScheduledThreadPoolExecutor;

    /**
     * Two core threads, up to ten, idle extras dropped after 60 s. A SynchronousQueue buffers
     * nothing, so a task is either handed to a thread at once or rejected; the handler logs and
     * runs it on a thread of its own.
     */
    private final class Executor extends ThreadPoolExecutor {

        private static final long EXCESS_THREAD_LIFETIME = 60L;
        private static final int MAX_THREADS = 10;
        private static final int MIN_THREADS = 2;

        Executor() {
            super(MIN_THREADS, MAX_THREADS, EXCESS_THREAD_LIFETIME, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(),
                    new RejectedExecutionHandler() {
                        @Override
                        public void rejectedExecution(Runnable runnable, ThreadPoolExecutor executor) {
                            SelvasLog.e(TAG, "Can't submit runnable " + runnable.toString());
                            new Thread(runnable).start();
                        }
                    });
        }
    }

    /**
     * Domain choice is checked in the order FrAPI2, BMLive, HubAPI2, then the
     * "com.evraren.statDomain" application metadata with the logs path appended. Without that
     * metadata the domain stays null.
     */
    private SelvasStatisticsV2() {

        mExecutor = new Executor();

        if (mStatDomain == null) {
            if (Constants.getInstance().isFrAPI2()) {
                mStatDomain = "https://hub-stat.analytics-host.example/statistics/v1/3/logs/client";
            } else if (Constants.getInstance().isBMLive()){
                mStatDomain = "https://hub-stat-bm.analytics-host.example/statistics/v1/3/logs/client";
            } else if (Constants.getInstance().isHubAPI2()) {
                mStatDomain = "https://hub-stat2.analytics-host.example/statistics/v1/3/logs/client";
            } else if (mStatDomain == null) {
                String externalStatDomain = Util.getMetatStringData(InternalContext.getInstance().getApplicationContext(), "com.evraren.statDomain");
                if(externalStatDomain!=null) {
                    mStatDomain = externalStatDomain + "/statistics/v1/3/logs/client";
                }
            }
        }

        mSendFailedCount = 0;

        mScheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(1);
    }

    /**
     * Appends the fixed logs path to the given base. A null argument yields the text "null" plus
     * the path, not a null domain.
     */
    public static void setHubStatUrl(String newUrl) {
        mStatDomain = newUrl + "/statistics/v1/3/logs/client";
    }

    public static String getHubStatDomain(){
        return mStatDomain;
    }

    public static synchronized SelvasStatisticsV2 getInstance() {
        if (sInstance == null) {
            sInstance = new SelvasStatisticsV2();
        }
        return sInstance;
    }

    /**
     * The entry is always cached before any check, so logs made while uploads are disabled,
     * backing off or in flight are kept for a later upload.
     */
    public void sendLog(final SelvasStatisticsV2Log log) {
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                StringBuilder sb = new StringBuilder();
                // The trailing comma lets cached entries be concatenated into a comma-separated
                // list; sendCachedLog strips the final comma.
                sb.append(log.getLog()).append(",");
                SelvasStatisticsCache.getInstance().cacheLogs(sb.toString());
                // Returning here leaves the entry in the cache; it goes out with the next upload
                // that reads the cache.
                if (TextUtils.isEmpty(mStatDomain) || mIsSendingLogs) {
                    return;
                }

                // Back off after consecutive send failures
                long delayMins = 0;
                // Worked values: one failure waits 3 minutes, two wait 30, three or more wait 60.
                if (mSendFailedCount > 0) {
                    if(mSendFailedCount > 2) {
                        delayMins = 60;
                    }else if(mSendFailedCount > 1) {
                        delayMins = 30;
                    }else{
                        delayMins = 3;
                    }
                }

                BlockingQueue<Runnable> queue = mScheduledThreadPoolExecutor.getQueue();

                if (delayMins > 0) {
                    SelvasLog.d(TAG, "[run] delayMins : " + delayMins);
                    // During back-off an upload already pending is left in place. Otherwise every
                    // new log would stack another task or push the deadline further out.
                    if (queue.isEmpty()) {
                        mScheduledThreadPoolExecutor.schedule(mSendCachedLogRunnable,
                                delayMins,
                                TimeUnit.MINUTES);
                    }
                } else {
                    // With no failures, each log cancels the pending upload and rearms it. For
                    // example, five logs 20 ms apart give one upload about 100 ms after the last.
                    if (!queue.isEmpty()) {
                        queue.clear();
                    }
                    mScheduledThreadPoolExecutor.schedule(mSendCachedLogRunnable,
                            DELAY_MILLIS,
                            TimeUnit.MILLISECONDS);
                }
            }
        });
    }

    private final Runnable mSendCachedLogRunnable = new Runnable() {

        @Override
        public void run() {
            sendCachedLog();
        }
    };

    /**
     * Waits on mSync, which releases the lock, until no other upload holds the flag, then claims
     * it. Every exit path must clear the flag and notify, or later uploads block forever.
     */
    private void sendCachedLog() {
        synchronized (mSync) {
            while (mIsSendingLogs) {
                try {
                    mSync.wait();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            mIsSendingLogs = true;

            String cachedLog = SelvasStatisticsCache.getInstance().getLogs();

            if (cachedLog == null) {
                SelvasLog.e(TAG, "[sendCachedLog] cachedLog is null");
                mIsSendingLogs = false;
                mSync.notifyAll();
                return;
            }

            // Cached entries are comma-terminated; drop the trailing comma and wrap as a JSON array
            StringBuilder logs = new StringBuilder();
            // For example, a cache of "{a},{b}," becomes "[{a},{b}]".
            logs.append("[")
                    .append(cachedLog.substring(0, cachedLog.length() - 1))
                    .append("]");
            JSONArray logArray;
            try {
                logArray = new JSONArray(logs.toString());
                sendLog(logArray);
            } catch (JSONException e) {
                e.printStackTrace();
                SelvasStatisticsCache.getInstance().deleteSendFile();
                mSync.notifyAll();
                mIsSendingLogs = false;
                SelvasLog.d(TAG, "[sendCachedLog] mIsSendingLogs : " + mIsSendingLogs);
            }

        }
    }

    /**
     * Runs under mSync. The listener takes mSync again when the response arrives, and it is the
     * normal place where mIsSendingLogs is cleared.
     */
    private void sendLog(JSONArray logs) {
        synchronized (mSync) {
            JSONObject statisticsV2Args = new JSONObject();
            JSONObject statisticsV2Param = new JSONObject();
            try {
                // Send at most MAX_LOG_COUNT entries per request
                if (logs.length() >= MAX_LOG_COUNT) {
                    JSONArray subBufferedLogs = new JSONArray();
                    for (int i = 0; i < MAX_LOG_COUNT; i++) {
                        subBufferedLogs.put(logs.getJSONObject(i));
                    }
                    statisticsV2Args.put(SelvasStatisticsV2Constants.LOGS, subBufferedLogs);
                } else {
                    statisticsV2Args.put(SelvasStatisticsV2Constants.LOGS, logs);
                }

                String clientTime = SelvasStatisticsV2Log.getFixedServerTime(System.currentTimeMillis());
                statisticsV2Args.put(SelvasStatisticsV2Constants.CLIENT_TIMESTAMP, clientTime);

                // Request description handed to RequestHandler.request: target url, JSON body
                // under "argument", and the POST method.
                statisticsV2Param.put("not_statistics", false);
                statisticsV2Param.put("url", mStatDomain);
                statisticsV2Param.put("argument", statisticsV2Args);
                statisticsV2Param.put("isAttachToken", false);
                statisticsV2Param.put("method", "POST");
            } catch (JSONException e1) {
                e1.printStackTrace();
                mIsSendingLogs = false;
                SelvasLog.d(TAG, "[sendLog] mIsSendingLogs : " + mIsSendingLogs);
            }

            ResponseListener listener = new ResponseListener() {
                @Override
                public void onResponse(String elapsedTime, String requestId, int status, String response) {
                    synchronized (mSync) {
                        if (status == HttpsURLConnection.HTTP_OK) {
                            mSendFailedCount = 0;
                            // With exactly ten entries the remainder is empty, so this falls
                            // through to delete the cache file.
                            if (logs.length() >= MAX_LOG_COUNT) {
                                JSONArray restBufferedLogs = new JSONArray();
                                for (int i = MAX_LOG_COUNT; i < logs.length(); i++) {
                                    try {
                                        restBufferedLogs.put(logs.getJSONObject(i));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                if (restBufferedLogs.length() > 0) {
                                    sendLog(restBufferedLogs);
                                    // Returning skips the flag reset, so mIsSendingLogs stays true
                                    // across the whole chain of chunk uploads.
                                    return;
                                }
                            }
                            // The cache file is deleted only after the last chunk is confirmed.
                            SelvasStatisticsCache.getInstance().deleteSendFile();
                        } else {
                            try {
                                // A body with "exception" true resets the counter, so the next log
                                // uploads without back-off. Any other failure, including an
                                // unparseable body, lengthens the delay.
                                JSONObject jsonObject = new JSONObject(response);
                                boolean isException = jsonObject.optBoolean("exception", false);
                                if (isException) {
                                    mSendFailedCount = 0;
                                } else {
                                    mSendFailedCount++;
                                }
                            } catch (JSONException e) {
                                mSendFailedCount++;
                            }
                            // Puts the batch back into cache format. "[{a},{b}]" gets a comma
                            // before "]", giving "[{a},{b},]", then the brackets are stripped to
                            // leave "{a},{b},". In a chained upload only the unsent remainder is
                            // written back.
                            StringBuilder failLogBuilder = new StringBuilder(logs.toString());
                            failLogBuilder.insert(failLogBuilder.length() - 1, ",");
                            SelvasStatisticsCache.getInstance().rewriteFailLog(failLogBuilder.substring(1, failLogBuilder.length() - 1));
                        }
                        // Reached after a final success or any failure; it wakes a sendCachedLog
                        // waiting at mSync.wait.
                        mIsSendingLogs = false;
                        mSync.notifyAll();
                    }
                }
            };
            RequestHandler.getInstance().request(statisticsV2Param, listener);
        }
    }
}
