package com.fenrorex.universal.speech

/**
 * A text to speech engine as the app drives it.
 */
interface ISynthesis {
    fun autoCleanPlay(clean: Boolean): ISynthesis

    fun autoPlay(autoPlay: Boolean): ISynthesis

    fun callback(callback: ISynthesisCallback): ISynthesis

    fun ttsAudioCallback(callback: ITTSAudioCallback): ISynthesis

    /**
     * Queues the text after what waits.
     */
    fun putSynthesis(data: SynthesisData): Boolean

    /**
     * Replaces what waits with the text.
     */
    fun startSynthesis(data: SynthesisData): Boolean

    fun stopSynthesis()

    fun destroy()
}
