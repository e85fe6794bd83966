package com.pelsavia.FnPS;

import android.util.Log;

/**
 * Tries the native logger first and falls back to android.util.Log only when it returns false.
 * Each method returns 0 when native handled the message, else the Log call's result.
 */
public class FnPLog {
    /**
     * Priority constant passed to the native logger; falls back to Log.v.
     */
    public static final int VERBOSE = 4;

    /**
     * Priority constant passed to the native logger; falls back to Log.d.
     */
    public static final int DEBUG = 1;

    /**
     * Priority constant passed to the native logger; falls back to Log.i.
     */
    public static final int INFO = 3;

    /**
     * Priority constant passed to the native logger; falls back to Log.w.
     */
    public static final int WARN = 5;

    /**
     * Priority constant passed to the native logger; falls back to Log.e.
     */
    public static final int ERROR = 2;

    /**
     * Priority constant passed to the native logger; falls back to Log.wtf.
     */
    public static final int ASSERT = 0;

    /**
     * Send a {@link #DEBUG} log message.
     *
     * @param tag used to identify the source of a log message.  It usually identifies
     *            the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static int d(String tag, String msg) {
        if (!nativeLogMessage(DEBUG, tag, msg)) {
            return Log.d(tag, msg);
        }
        return 0;
    }

    /**
     * Send a {@link #INFO} log message.
     *
     * @param tag used to identify the source of a log message.  It usually identifies
     *            the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static int i(String tag, String msg) {
        if (!nativeLogMessage(INFO, tag, msg)) {
            return Log.i(tag, msg);
        }
        return 0;
    }

    /**
     * Send a {@link #WARN} log message.
     *
     * @param tag used to identify the source of a log message.  It usually identifies
     *            the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static int w(String tag, String msg) {
        if (!nativeLogMessage(WARN, tag, msg)) {
            return Log.w(tag, msg);
        }
        return 0;
    }

    /**
     * Send a {@link #ERROR} log message.
     *
     * @param tag used to identify the source of a log message.  It usually identifies
     *            the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static int e(String tag, String msg) {
        if (!nativeLogMessage(ERROR, tag, msg)) {
            return Log.e(tag, msg);
        }
        return 0;
    }

    /**
     * What a Terrible Failure: Report a condition that should never happen.
     *
     * @param tag used to identify the source of a log message.  It usually identifies
     *            the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static int wtf(String tag, String msg) {
        if (!nativeLogMessage(ASSERT, tag, msg)) {
            return Log.wtf(tag, msg);
        }
        return 0;
    }

    /**
     * Send a {@link #VERBOSE} log message.
     *
     * @param tag used to identify the source of a log message.  It usually identifies
     *            the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static int v(String tag, String msg) {
        if (!nativeLogMessage(VERBOSE, tag, msg)) {
            return Log.v(tag, msg);
        }
        return 0;
    }

    /**
     * Returns whether the message was handled natively. An unlinked native method throws
     * UnsatisfiedLinkError rather than returning false, so the Log fallback covers only a false
     * return.
     */
    public static native boolean nativeLogMessage(int priority, String tag, String msg);
}
