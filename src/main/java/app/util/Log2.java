/*
 * Passes SDK log lines to android.util.Log behind three static switches: the verbose switch covers
 * verbose and debug, the info switch covers info and warn, and the error switch covers error
 * alone.
 */
package app.util;

import android.util.Log;

/**
 * The SDK's log: android.util.Log behind three switches that DeviceManager turns off.
 */
public class Log2 {
    /**
     * All three start on. Clearing one silences its levels for every caller at once, since the
     * switches are static.
     */
    public static boolean verboseEnabled = true;
    public static boolean infoEnabled = true;
    public static boolean errorEnabled = true;

    public static void verbose(String tag, String msg) {
        if (verboseEnabled) Log.v(tag, msg);
    }

    public static void debug(String tag, String msg) {
        if (verboseEnabled) Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        if (infoEnabled) Log.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        if (infoEnabled) Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        if (errorEnabled) Log.e(tag, msg);
    }
}
