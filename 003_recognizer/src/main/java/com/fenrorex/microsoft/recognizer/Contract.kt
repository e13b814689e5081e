/*
 * Design-by-contract checks: requires() calls fail() on a false condition, and fail() prints a
 * stack trace, logs an engine error and exits the process with status -1.
 */
package com.fenrorex.microsoft.recognizer

import com.fenrorex.logger.Logger

/**
 *
 * @ClassName:      Contract.kt
 * @Description:
 * design by Contract
 */
object Contract {

    fun notImplemented() {
    }

    fun requires(condition: Boolean) {
        if (!condition) {
            fail()
        }
    }

    fun fail() {
        try {
            throw Exception()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            Logger.e("microsoft speech to text engine exception")
            System.exit(-1)
        }
    }
}
