/*
 * Android log shortcuts: errors and debug lines go under one fixed tag unless a tag is given.
 */
package com.zenteno.pengyouwan.pywhybrid.localsource.utils;

import android.util.Log;

public class LogUtil {

    private static final String TAG = "pywhybrid";

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }
}
