/*
 * Each function forwards its message to the android.util.Log call of the same priority; the
 * overload of e taking a Throwable passes it along so its stack trace is logged.
 */
package com.fenrorex.logger

import android.util.Log

/**
 * The engines' log, written to logcat under one tag.
 */
object Logger {
    private const val TAG = "Fenrorex"

    fun i(message: String) {
        Log.i(TAG, message)
    }

    fun d(message: String) {
        Log.d(TAG, message)
    }

    fun w(message: String) {
        Log.w(TAG, message)
    }

    fun e(message: String) {
        Log.e(TAG, message)
    }

    fun e(e: Throwable, message: String) {
        Log.e(TAG, message, e)
    }
}
