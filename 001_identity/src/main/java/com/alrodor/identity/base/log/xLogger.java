/*
 * Thin wrappers over android.util.Log for debug and error messages, under the fixed tag Identity
 * unless the caller passes its own tag.
 */
package com.alrodor.identity.base.log;

import android.util.Log;

public class xLogger {

    private static final String TAG = "Identity";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
