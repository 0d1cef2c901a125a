/*
 * Tracks an app usage session and reports it as statistics logs. startSession sends START when a
 * new session id is created, or SESSION otherwise. A single-thread scheduler then sends SESSION
 * every SESSION_GAP seconds while the app counts as running. When that check fails, or stopSession
 * is forced, a STOP log is sent, pending tasks are dropped and the stop time is stored through
 * SharedUtil; that time decides whether the next start gets a fresh session id.
 */
package com.evraren.internal.statisticsLog.v2;

import android.app.KeyguardManager;
import android.content.Context;

import com.evraren.internal.context.InternalContext;
import com.evraren.internal.util.DeviceUtils;
import com.evraren.internal.util.SelvasLog;
import com.evraren.internal.util.SharedUtil;
import com.evraren.internal.util.Util;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

/*! \class SelvasSessionHandler
 *  \brief
 * 
 *  Session Handler.
 */
public class SelvasSessionHandler {
    private final static long   SESSION_GAP                     = 30;   // second
    
    private static SelvasSessionHandler sSelvasSessionHandler   = null;
    /**
     * Milliseconds a stop may last before the next start creates a new session id; 10,000 by
     * default, changed by setSessionInterval.
     */
    private long                        mSessionInterval        = 10 * 1000;
    private boolean                     mIsRunning              = false;
    private String                      mSessionId              = null;
    
    private final ScheduledThreadPoolExecutor   mScheduledThreadPoolExecutor    = new ScheduledThreadPoolExecutor(1);
    private final SessionRunnable               mSessionRunnable                = new SessionRunnable();
    
    class SessionRunnable implements Runnable{
        @Override
        public void run() {
            // Each run either reports and re-arms itself, or ends the session with a forced stop;
            // the stop sets mIsRunning false, so nothing is rescheduled.
            if(isRunningApp() && mIsRunning) {
                sendSessionLog();
                // Clearing first leaves only the run scheduled below pending in the queue.
                clearScheduledThreadPoolQueue();    //큐 지우고 (지우지않으면 여기쌓임 ㅡㅡ)
                mScheduledThreadPoolExecutor.schedule(mSessionRunnable, SESSION_GAP, TimeUnit.SECONDS);    //여기서 예약하네 ㅋㅋ
            } else {
                stopSession(true);
            }
        }
        
    }
    
    private SelvasSessionHandler(){}
    
    public static SelvasSessionHandler getInstance() {
        if(sSelvasSessionHandler == null) {
            sSelvasSessionHandler = new SelvasSessionHandler();
        }
        return sSelvasSessionHandler;
    }
    
    /**
     * Starts Session.
     */
    public synchronized void startSession() {
        // A repeated call while running does nothing, so it does not start a second chain of
        // scheduled runs.
        if(!mIsRunning){
            mIsRunning = true;
            
            boolean setSessionId = isSetSessionId(false);
            try {
                SelvasStatisticsV2Log statisticsV2Log;
                // START marks a newly created session id; an existing id goes on with a SESSION
                // log.
                if(setSessionId) {
                    statisticsV2Log = new SelvasStatisticsV2Log.Builder(SelvasStatisticsV2Constants.StatisticsV2Session.START).
                            setTarget(SelvasStatisticsV2Log.getScreen()).
                            build();
                } else {
                    statisticsV2Log = new SelvasStatisticsV2Log.Builder(SelvasStatisticsV2Constants.StatisticsV2Session.SESSION).
                            setTarget(SelvasStatisticsV2Log.getScreen()).
                            build();
                }
                
                SelvasStatisticsV2.getInstance().sendLog(statisticsV2Log);
            } catch( JSONException e ) {
                e.printStackTrace();
            }

            mScheduledThreadPoolExecutor.schedule(mSessionRunnable, SESSION_GAP, TimeUnit.SECONDS);
        }
        
    }
    
    /**
     * Stops Session.
     */
    public synchronized void stopSession(boolean isForce) {
   
        // isForce stops even while the app still counts as running; without it a stop happens only
        // once isRunningApp is false.
        if(!mIsRunning) {
            mIsRunning = false;
        } else if(!isRunningApp() || isForce) {
            mIsRunning = false;
            
            clearScheduledThreadPoolQueue();
            try {
                SelvasStatisticsV2Log statisticsV2Log;   
                statisticsV2Log = new SelvasStatisticsV2Log.Builder(SelvasStatisticsV2Constants.StatisticsV2Session.STOP).
                        setTarget(SelvasStatisticsV2Log.getScreen()).
                        build();
                SelvasStatisticsV2.getInstance().sendLog(statisticsV2Log);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            SharedUtil sharedUtil = SharedUtil.getInstance();
            // isSetSessionId compares the time stored here against the current time on the next
            // start.
            sharedUtil.putLastOnStopTime();
        }
    }
    
    private void sendSessionLog() {
        try {
            SelvasStatisticsV2Log statisticsV2Log;   
            statisticsV2Log = new SelvasStatisticsV2Log.Builder(SelvasStatisticsV2Constants.StatisticsV2Session.SESSION).
                    setTarget(SelvasStatisticsV2Log.getScreen()).
                    build();
            SelvasStatisticsV2.getInstance().sendLog(statisticsV2Log);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Force restarts session.<br>
     * 포그라운드에서만 셋션이 시작 된다.
     */
    public void forceStartSession() {
        // Like startSession, it is ignored when a session is already running.
        if(isRunningApp()) {
            startSession();
        }
    }
    
    /**
     * Gets session id.
     * @return mSessionId 
     */
    public String getSessionId() {
        if(mSessionId == null) {
           isSetSessionId(false);
        }
        return mSessionId;
    }

    /**
     * Sets a new session id if none exists, if forced, or if the session interval has passed.
     * @return true if a new session id was set
     */
    public boolean isSetSessionId(boolean isForce) {
        SharedUtil sharedUtil = SharedUtil.getInstance();
        boolean isSet = false;
        // With the default 10,000 ms interval, a start 15 s after the last stop creates a new id,
        // and one 5 s after keeps the old id. The absolute value counts a clock set backwards as
        // elapsed time too.
        if(mSessionId == null || isForce || (Math.abs(System.currentTimeMillis() - sharedUtil.getLastOnStopTime())) > mSessionInterval){
            // The id is the current time in whole seconds followed by the device udid; 5,999 ms
            // gives "5" plus the udid.
            mSessionId = (System.currentTimeMillis()/1000) + DeviceUtils.getInstance().getUdid();
            isSet = true;
        }
        return isSet;
    }
    
    /** Sets session interval
     * @param second
     */
    public void setSessionInterval(int second) {
        mSessionInterval = second * 1000;
    }
    
    /** Reset session
     */
    public void resetSession() {
        isSetSessionId(true);
    }
    
    /**
     * 큐값 지우기 (세션 로깅 누적방지)
     */
    private void clearScheduledThreadPoolQueue() {
        // Removes tasks waiting in the executor's queue; a run already executing is not affected.
        BlockingQueue<Runnable> runQueue = mScheduledThreadPoolExecutor.getQueue();
        if(!runQueue.isEmpty()) {
            runQueue.clear();
        }        
    }
    
    private boolean isRunningApp() {
        boolean isRunning = false;
        Context context = InternalContext.getInstance().getApplicationContext();
        if(context != null) {
            // While the keyguard restricts input the app is treated as not running, so a locked
            // screen ends the session at the next check.
            KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            boolean isPhoneLocked = km.inKeyguardRestrictedInputMode();
            if(!isPhoneLocked) {
                isRunning = Util.isRunningApp(context);    
            } else {
                SelvasLog.i("session", "keyguard");
            }
        }
        return isRunning;
    }
}
