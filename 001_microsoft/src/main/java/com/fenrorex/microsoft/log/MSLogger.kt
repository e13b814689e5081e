/*
 * Forwards messages to Logger at info, debug, warning and error levels, prefixing each with
 * "engine 2" and an event tag. Overloads without an event use "common", and the Throwable
 * overloads pass the exception on to Logger.e.
 */
package com.fenrorex.microsoft.log

import com.fenrorex.logger.Logger

object MSLogger {

    fun i(message: String) {
        i("common", message)
    }

    fun i(event: String, message: String) {
        // For example, i("synthesis", "done") logs "engine 2, synthesis, done".
        Logger.i("engine 2, $event, $message")
    }

    fun d(message: String) {
        d("common", message)
    }

    fun d(event: String, message: String) {
        Logger.d("engine 2, $event, $message")
    }

    fun w(message: String) {
        w("common", message)
    }

    fun w(event: String, message: String) {
        Logger.w("engine 2, $event, $message")
    }

    fun e(message: String) {
        e("common", message)
    }

    fun e(event: String, message: String) {
        Logger.e("engine 2, $event, $message")
    }

    fun e(e: Throwable, message: String) {
        e(e, "common", message)
    }

    fun e(e: Throwable, event: String, message: String) {
        Logger.e(e, "engine 2, $event, $message")
    }

}
