package logging;

import android.util.Log;

/**
 * The plugins' log: errors and exceptions under one tag.
 */
public class Logger {
    private static final String TAG = "ScreenRecord";

    public static void e(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    public static void logException(Throwable e) {
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }
}
