/*
 * Thin static wrapper over android.util.Log with tag-and-message calls; the warning and error
 * calls can also carry a throwable.
 */
package com.amazon.whisperlink.util;

/**
 * Platform log, written to the Android log.
 */
public class Log {
    /**
     * Holds only the Metrics kind that metric takes; no handler can be set here.
     */
    public interface LogHandler {
        enum Metrics {
            COUNTER
        }
    }

    public static void debug(String tag, String message) {
        android.util.Log.d(tag, message);
    }

    public static void info(String tag, String message) {
        android.util.Log.i(tag, message);
    }

    public static void warning(String tag, String message) {
        android.util.Log.w(tag, message);
    }

    public static void warning(String tag, String message, Throwable t) {
        android.util.Log.w(tag, message, t);
    }

    public static void error(String tag, String message) {
        android.util.Log.e(tag, message);
    }

    public static void error(String tag, String message, Throwable t) {
        android.util.Log.e(tag, message, t);
    }

    /**
     * Metrics have no collector here; each one is logged as a line.
     */
    public static void metric(String tag, String name, LogHandler.Metrics type, double value) {
        // A null tag falls back to "Metric". For example, name "conn", COUNTER and 1.0 are logged
        // at info level as "conn COUNTER 1.0".
        android.util.Log.i(tag == null ? "Metric" : tag, name + " " + type + " " + value);
    }
}
