/*
 * Default handler for uncaught exceptions, installed once by Selvas.initialize. It records the
 * crash's stack trace through SelvasCrashLog.cachedCrashLog, which stores it and starts the
 * upload (entries still stored are sent again on the next initialize), and then hands the crash
 * on to the handler that was the default when this one was built.
 */
package com.evraren.internal.statisticsLog.v2;

import android.app.Activity;

import com.evraren.internal.util.SelvasLog;

import java.io.PrintWriter;
import java.io.StringWriter;

public class SelvasUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "SelvasUncaughtExceptionHandler";

    private final Thread.UncaughtExceptionHandler mPreviousHandler;

    public SelvasUncaughtExceptionHandler(Activity activity) {
        mPreviousHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        try {
            StringWriter stackTrace = new StringWriter();
            e.printStackTrace(new PrintWriter(stackTrace));
            SelvasLog.e(TAG, "[uncaughtException] thread : " + t.getName());
            SelvasCrashLog.getInstance().cachedCrashLog(stackTrace.toString());
        } catch (Throwable recordError) {
            // Recording must not hide the original crash from the previous handler.
        }
        if (mPreviousHandler != null) {
            mPreviousHandler.uncaughtException(t, e);
        }
    }
}
