/*
 * Raised by PCMPlayer from its playing thread as sessions start, finish or fail.
 */
package com.fenrorex.universal.player

interface IPlayerCallback {
    fun onPlayerStarted(sessionId: Int)

    fun onPlayerFinished(sessionId: Int)

    fun onPlayerFailure(sessionId: Int, error: Int)
}
