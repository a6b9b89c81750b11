/*
 * Forwards error-level messages unchanged to Logger.e, which writes them.
 */
package com.pelvevik.autorun.tools;

/**
 * 旧的日志入口，转给 Logger。
 */
public class LogUtil {

    public static void e(String tag, String msg) {
        Logger.e(tag, msg);
    }
}
