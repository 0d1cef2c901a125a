/*
 * Keeps crash reports as a JSON array mirrored to storage through SharedUtil and uploads them in
 * one POST. cachedCrashLog adds an entry, stores the whole array, then calls sendCrashLog.
 * sendCrashLog allows one upload at a time by waiting on mSync until the response callback clears
 * mIsSendingLogs. A 200 response removes the sent entries from the stored and in-memory arrays;
 * any other status keeps them for the next attempt.
 */
package com.evraren.internal.statisticsLog.v2;

import com.evraren.api.Constants;
import com.evraren.internal.request.RequestHandler;
import com.evraren.internal.request.ResponseListener;
import com.evraren.internal.util.SelvasLog;
import com.evraren.internal.util.SharedUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*! \class SelvasCrashLog
 *  \brief Crash log
 * 
 *  Crash Log 발생하면 기록한다.
 */
public class SelvasCrashLog {

    private static String           TAG             = "CrashLog";
    private static SelvasCrashLog   sInstance       = null;
    private JSONArray               mCrashLogs      = null;
    /**
     * Monitor guarding mIsSendingLogs and mCrashLogs; wait and notifyAll are done on this object.
     */
    private String                  mSync           = null;
    private boolean                 mIsSendingLogs  = false;

    private SelvasCrashLog() {
        mSync = "sync";
        try {
            // Restores entries stored by earlier runs; stored data that does not parse as an array
            // starts an empty one.
            mCrashLogs = new JSONArray(SharedUtil.getInstance().getCrashLog());
        } catch (JSONException e) {
            mCrashLogs = new JSONArray();
        }
    }

    /** Gets instance SelvasCrashLog.
     * @return SelvasCrashLog Instance
     */
    public static SelvasCrashLog getInstance() {
        if (sInstance == null) {
            sInstance = new SelvasCrashLog();
        }

        return sInstance;
    }

    /*
     * Rebuilds mCrashLogs, keeping only entries that are JSON objects.
     */
    private void keepObjectEntriesOnly() {
        // The old array is set aside and a fresh one filled, so mCrashLogs is replaced rather than
        // edited in place.
        JSONArray oldCrashLogs = mCrashLogs;
        mCrashLogs = new JSONArray();

        for (int i = 0; i < oldCrashLogs.length(); i++) {
            JSONObject crashLog = oldCrashLogs.optJSONObject(i);
            if (crashLog != null) {
                mCrashLogs.put(crashLog);

            }
        }
    }

    /**
     * Send crash log to the Selvas Hub statistics server.
     */
    public void sendCrashLog() {
        SelvasLog.d(TAG, "[sendCrashLog]");
        synchronized (mSync) {
            // Blocks while an earlier upload is in flight; the flag is cleared and waiters woken
            // only from the response callback, and an interrupt just re-checks the flag.
            while(mIsSendingLogs) {
                try {
                    mSync.wait();
                } catch (InterruptedException e) {
                }
            }
            mIsSendingLogs = true;
            try {
                // With nothing to send the flag is released and no request is made.
                if(mCrashLogs.length() < 1) {
                    mIsSendingLogs = false;
                    SelvasLog.d("SelvasCrashLog", "[sendCrashLog] return, mCrashLogs : " + mCrashLogs);
                    return;
                }
                keepObjectEntriesOnly();

                JSONObject crashLogArgs = new JSONObject();
                JSONObject crashLogParam = new JSONObject();

                crashLogArgs.put("logs", new JSONArray(mCrashLogs.toString()));
                // Body is {"logs": [...], "client_timestamp": ...}, the timestamp being the device
                // clock passed through getFixedServerTime.
                crashLogArgs.put("client_timestamp", SelvasStatisticsV2Log.getFixedServerTime(System.currentTimeMillis()));

                String url = "";
                // The first matching Constants flag, in this order, picks the endpoint; otherwise
                // the statistics domain from SelvasStatisticsV2 is used. All targets share the
                // same crash path.
                if(Constants.getInstance().isFrAPI2()) {
                    url = "https://stat.example/statistics/v1/3/logs/crash";
                } else if(Constants.getInstance().isBMLive()) {
                    url = "https://stat-bm.example/statistics/v1/3/logs/crash";
                } else if(Constants.getInstance().isHubAPI2()) {
                    url = "https://stat2.example/statistics/v1/3/logs/crash";
                } else {
                    SelvasStatisticsV2.getInstance();
                    url = String.valueOf(SelvasStatisticsV2.getHubStatDomain()).replace("/logs/client", "/logs/crash");
                }

                crashLogParam.put("object", Constants.ApiURL.CRASH_LOG_URL);
                crashLogParam.put("url", url);
                crashLogParam.put("method", "POST");
                // The request goes without an access token.
                crashLogParam.put("isAttachToken", false);
                crashLogParam.put("argument", crashLogArgs);
                final int sentCount = mCrashLogs.length();

                RequestHandler.getInstance().request(crashLogParam, new ResponseListener() {
                    @Override
                    public void onResponse(String requestElapsedTime, String requestId, int httpStatus, String requestResponse) {
                        synchronized (mSync) {
                            // Only status 200 removes the sent logs; for any status the flag is released
                            // so a waiting sendCrashLog can go on.
                            if (httpStatus == 200) {
                                JSONArray remaining = new JSONArray();
                                for (int i = sentCount; i < mCrashLogs.length(); i++) {
                                    remaining.put(mCrashLogs.opt(i));
                                }
                                mCrashLogs = remaining;
                                SharedUtil.getInstance().putCrashLog(mCrashLogs.toString());
                            }
                            mIsSendingLogs = false;
                            mSync.notifyAll();
                        }
                    }
                });
            } catch (JSONException e) {
            }
        }
    }
    
    
    /***********************************************************************
     * 
     * BuglyCrash 
     *  (※ 버그리 로그는 출력만 한다)  
     * 
     ***********************************************************************/ 
    
    /**
     * Callback Bugly log 
     */
    public void buglyCrashLog(int crashType, String errorType, String errorMessage, String errorStack) {
        // Bugly crash data is only written to the debug log, never stored or sent.
        SelvasLog.d(TAG, "var1 : " + crashType + ", var2 : " + errorType + ", var3 : " + errorMessage + ", var4 : " + errorStack);
    }
    
    /*
     * Crash log 발생함. 로그 캐시 저장하고 서버에 보낸다.
     */
    void cachedCrashLog(String stacktrace) {
        try {
            // The entry is a CRASH statistics log with the stack trace added under "log". The
            // array is stored before sending, so the crash is kept if the upload fails.
            SelvasStatisticsV2Log statisticsLog = new SelvasStatisticsV2Log.Builder(SelvasStatisticsV2Constants.StatisticsV2Crash.CRASH).build();
            JSONObject crashLog = statisticsLog.getLog();
            crashLog.put("log", stacktrace);
            synchronized (mSync) {
                mCrashLogs.put(crashLog);
                SharedUtil.getInstance().putCrashLog(mCrashLogs.toString());
            }

            sendCrashLog();            
        } catch (JSONException e) {
        }
    }
}
