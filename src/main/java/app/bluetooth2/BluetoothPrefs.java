/*
 * Keeps Bluetooth settings and per-device transfer statistics in SharedPreferences, and holds
 * three upload endpoint URLs as mutable static strings. Statistics for a device live in their own
 * preferences file, named from a fixed prefix, the device address and a failure count, so each
 * address and count pair has separate "total", "success" and "upload" keys. All writes use commit,
 * which saves to disk before returning.
 */
package app.bluetooth2;

import android.content.Context;
import android.content.SharedPreferences;

public class BluetoothPrefs {
    public static String uploadFailedUrl = "http://203.0.113.10:5001/DeviceConfigsServer/uploadConnFailedPhone";
    public static String uploadLowSuccessUrl = "http://203.0.113.10:5001/DeviceConfigsServer/uploadLowSuccessPhone";
    public static String queryBtParamUrl = "http://203.0.113.10:5001/DeviceConfigsServer/queryBtParam";

    /**
     * Writes one int into the shared "newBluetoothConfig" file; a second call with the same key
     * replaces the value.
     */
    public static void saveConfig(Context activity, String strKey, int value) {
        SharedPreferences settings = activity.getSharedPreferences("newBluetoothConfig", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(strKey, value);
        editor.commit();
    }

    /**
     * Returns success divided by total as a float, e.g. 45 successes out of 60 gives 0.75; returns
     * null rather than 0 when total is 0 or absent, so an unboxing caller must check for null.
     */
    public static Float getSuccessRate(Context activity, String address, int transFailedNum) {
        int transCommandTotal;
        int transCommandSuccess;
        // The count is appended to the address with no separator, so each failure count reads a
        // different file.
        SharedPreferences settings = activity.getSharedPreferences("TRANSCOMMAND_STATISTICS" + address + transFailedNum, Context.MODE_PRIVATE);
        transCommandTotal = settings.getInt("total", 0);
        transCommandSuccess = settings.getInt("success", 0);
        if (transCommandTotal > 0) {
            Float transCommandSuccessRatio = (float) transCommandSuccess / transCommandTotal;
            return transCommandSuccessRatio;
        }
        return null;
    }

    /**
     * Sets "upload" to 1 in the same per-address, per-count file that getSuccessRate reads.
     */
    public static void markUploaded(Context activity, String address, int transFailedNum) {
        SharedPreferences settings = activity.getSharedPreferences("TRANSCOMMAND_STATISTICS" + address + transFailedNum, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("upload", 1);
        editor.commit();
        return;
    }

    /**
     * True when "total" is missing or 0; any other value, negative included, counts as not empty.
     */
    public static boolean isStatisticsEmpty(Context activity, String address, int transFailedNum) {
        int transCommandTotal;
        SharedPreferences settings = activity.getSharedPreferences("TRANSCOMMAND_STATISTICS" + address + transFailedNum, Context.MODE_PRIVATE);
        transCommandTotal = settings.getInt("total", 0);
        if (transCommandTotal == 0) {
            return true;
        } else {
            return false;
        }
    }
}
