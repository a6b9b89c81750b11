/*
 * log discards every message; logException passes only the exception's message to it.
 */
package com.torreria;

public class LogUtil {
    private static final boolean debug = false;

    public static void log(String tag, String msg) {
    }

    public static void logException(String tag, Exception e) {
        LogUtil.log(tag, e.getMessage());
    }
}
