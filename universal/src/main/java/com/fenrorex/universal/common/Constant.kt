package com.fenrorex.universal.common

import java.io.File

object Constant {
    /**
     * The last synthesized audio, as raw PCM, in the process's temporary folder (the app's cache
     * folder on Android).
     */
    val PATH_SYNTHESIS_AUDIO: String = File(System.getProperty("java.io.tmpdir"), "synthesis_audio.pcm").path
}
