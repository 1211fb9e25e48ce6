/*
 * Writes each message to the Android error log under one fixed tag.
 */
package com.android.boot;

import android.util.Log;

public class Logger {

    public static void log(String msg) {
        Log.e("gxx", msg);
    }
}
