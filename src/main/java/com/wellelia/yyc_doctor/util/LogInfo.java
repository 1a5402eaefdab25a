package com.wellelia.yyc_doctor.util;

import android.util.Log;

/**
 * Log wrapper with the app's fixed tag.
 */
public class LogInfo {

    private static final String TAG = "yyc_doctor";

    public static void e(String message) {
        Log.e(TAG, "" + message);
    }

    public static void i(String message) {
        Log.i(TAG, "" + message);
    }
}
