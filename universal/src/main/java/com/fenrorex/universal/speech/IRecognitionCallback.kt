/*
 * Receives an engine's speech start and end, results, volume and error codes.
 */
package com.fenrorex.universal.speech

interface IRecognitionCallback {
    fun onBeginSpeech()

    fun onEndSpeech()

    fun onResult(result: RecognitionResult)

    fun onVolume(volume: Int)

    fun onError(code: Int)
}
