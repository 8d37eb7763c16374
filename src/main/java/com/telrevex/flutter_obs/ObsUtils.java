package com.telrevex.flutter_obs;

import android.os.Looper;
import android.util.Log;

import com.obs.services.ObsClient;

/**
 * Small helpers of the OBS upload: logging, closing a client, and the thread check.
 */
public class ObsUtils {
    private static final String TAG = "FlutterObs";

    public static void logI(String message) {
        Log.i(TAG, message);
    }

    /**
     * Closes the client; a null client or a failing close is ignored.
     */
    public static void close(ObsClient obsClient) {
        if (obsClient == null) {
            return;
        }
        try {
            obsClient.close();
        } catch (Exception e) {
            logI("obs client close failed: " + e.getMessage());
        }
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
