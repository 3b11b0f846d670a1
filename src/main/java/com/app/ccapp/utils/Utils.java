/*
 * Writes a debug-level message to the Android log under the given tag.
 */
package com.app.ccapp.utils;

import android.util.Log;

public class Utils {

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }
}
