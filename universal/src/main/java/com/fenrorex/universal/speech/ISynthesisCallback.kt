package com.fenrorex.universal.speech

interface ISynthesisCallback {
    fun onStarted(sessionId: Int)

    fun onFinished()

    fun onError(sessionId: Int, error: Int)

    /**
     * Raw 16 kHz 16-bit mono PCM.
     */
    fun onPCMAudio(audio: ByteArray)
}
