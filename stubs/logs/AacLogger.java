// Stand-in for a library logger (made-up name logs.AacLogger, also seen as logging.AacLogger and
// k1.AacLogger): error and warning lines to logcat.
package logs;

import android.util.Log;

public final class AacLogger {
    private static final String TAG = "AacLogger";

    private AacLogger() {
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }
}
