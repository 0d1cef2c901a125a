/*
 * Wraps android.util.Log so that every message gets the "[Evraren]" prefix and is written only
 * while a static, process-wide debug flag is set. The flag starts false, so nothing is logged
 * until setDebugMode(true) is called.
 */
package com.evraren.internal.util;

import android.util.Log;

public class SelvasLog {

    private static boolean isDebug = false;
    private static String PREFIX = "[Evraren]";

    public static boolean getDebugMode() {
        return isDebug;
    }

    public static void setDebugMode(boolean debug) {
        isDebug = debug;
    }

    public static void v(String tag, String msg) {
        // The prefix is joined inside the check, so with debug off no string is built here and the
        // call does nothing.
        if (isDebug) {
            Log.v(tag, PREFIX + msg);
        }
    }

    public static void d(String tag, String msg) {
        if (isDebug) {
            Log.d(tag, PREFIX + msg);
        }
    }

    public static void i(String tag, String msg) {
        if (isDebug) {
            Log.i(tag, PREFIX + msg);
        }
    }

    public static void w(String tag, String msg) {
        if (isDebug) {
            Log.w(tag, PREFIX + msg);
        }
    }

    public static void e(String tag, String msg) {
        if (isDebug) {
            Log.e(tag, PREFIX + msg);
        }
    }

    public static void e(String tag, String msg, Throwable e) {

        if (isDebug) {
            Log.e(tag, PREFIX + msg, e);
        }
    }


}
