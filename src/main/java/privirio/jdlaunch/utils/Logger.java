/*
 * Logs exceptions with their stack trace at error level; a null message prints as null.
 */
package privirio.jdlaunch.utils;

import android.util.Log;

public class Logger {
    private static final String TAG = "jdlaunch";

    public static void logException(Exception e) {
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }
}
