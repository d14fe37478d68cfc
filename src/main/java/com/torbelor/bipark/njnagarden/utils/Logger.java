/*
 * Writes error and info messages to Logcat under one fixed tag, and String.valueOf turns null or
 * any object into text.
 */
package com.torbelor.bipark.njnagarden.utils;

import android.util.Log;

/**
 * description：日志工具
 */
public class Logger {

    private static final String TAG = "njnagarden";

    private static final Logger logger = new Logger();

    public static Logger getLogger() {
        return logger;
    }

    public void e(Object msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public void i(Object msg) {
        Log.i(TAG, String.valueOf(msg));
    }
}
