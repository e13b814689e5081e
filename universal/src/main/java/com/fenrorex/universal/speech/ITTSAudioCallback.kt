package com.fenrorex.universal.speech

interface ITTSAudioCallback {
    /**
     * path is the file that holds the audio; format names the engine that made it.
     */
    fun onTTSAudio(sessionId: Int, format: Int, path: String)
}
