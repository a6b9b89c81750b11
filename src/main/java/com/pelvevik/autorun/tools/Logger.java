/*
 * Thin wrappers over android.util.Log that map each name to a level: e and error write at error
 * level, log, debug and print at debug level, and info at info level. String.valueOf turns a null
 * message into the text "null". The Throwable overloads log the throwable's text together with its
 * stack trace.
 */
package com.pelvevik.autorun.tools;

import android.util.Log;

/**
 * 日志工具，基于 android.util.Log。
 */
public class Logger {

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void log(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void debug(String tag, String msg) {
        log(tag, msg);
    }

    public static void print(String tag, String msg) {
        log(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg) {
        e(tag, msg);
    }

    public static void error(String tag, Throwable tr) {
        // The throwable's toString becomes the message, and passing tr as the third argument also
        // prints its stack trace.
        Log.e(tag, String.valueOf(tr), tr);
    }

    public static void logException(String tag, Throwable tr) {
        error(tag, tr);
    }

    public static void printException(String tag, Throwable tr) {
        error(tag, tr);
    }
}
