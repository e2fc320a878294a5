/*
 * Sends each message to two outputs: a log4j logger named after the tag, then Android Logcat
 * through android.util.Log. Each method returns the int from the matching Log call. v maps to
 * log4j trace, and the other levels map to the log4j level of the same name.
 */
package com.dravenix.rtk.bridge.utils;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.log4j.Logger;

/**
 * Logging facade.
 *
 * <p>This wrapper:
 * <ul>
 *   <li>forwards to {@code android.util.Log} for Logcat visibility</li>
 *   <li>forwards to log4j, using the tag as logger name ("App" when empty)</li>
 * </ul>
 */
public final class AppLogger {
    private AppLogger() {
    }

    /**
     * Only log4j gets the fallback name "App" for a null or empty tag; Logcat still receives the
     * original tag.
     */
    private static Logger logger(String tag) {
        return Logger.getLogger(tag == null || tag.isEmpty() ? "App" : tag);
    }

    /**
     * Prints the full stack trace into a string. A null throwable gives an empty string, so the
     * throwable-taking i then logs the message followed by a bare newline.
     */
    private static String stackTrace(Throwable t) {
        if (t == null) {
            return "";
        }
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    public static int v(String tag, String message) {
        logger(tag).trace(message);
        return Log.v(tag, message);
    }

    public static int d(String tag, String message) {
        logger(tag).debug(message);
        return Log.d(tag, message);
    }

    public static int d(String tag, String message, Throwable t) {
        logger(tag).debug(message, t);
        return Log.d(tag, message, t);
    }

    public static int i(String tag, String message) {
        logger(tag).info(message);
        return Log.i(tag, message);
    }

    public static int i(String tag, String message, Throwable t) {
        // Unlike the other throwable overloads, log4j gets the trace folded into the message text
        // rather than the throwable itself.
        logger(tag).info(message + "\n" + stackTrace(t));
        return Log.i(tag, message, t);
    }

    public static int w(String tag, String message) {
        logger(tag).warn(message);
        return Log.w(tag, message);
    }

    public static int w(String tag, String message, Throwable t) {
        logger(tag).warn(message, t);
        return Log.w(tag, message, t);
    }

    public static int e(String tag, String message) {
        logger(tag).error(message);
        return Log.e(tag, message);
    }

    public static int e(String tag, String message, Throwable t) {
        logger(tag).error(message, t);
        return Log.e(tag, message, t);
    }
}
