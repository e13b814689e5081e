/*
 * Receives session, result, error and volume events from the recognizers. The last three members
 * have defaults, so implementers need only the first five.
 */
package com.fenrorex.microsoft.recognizer

import com.fenrorex.universal.speech.RecognitionResult

interface ICallback {

    fun onError(code: Int)

    fun onSessionBegin(session: Int)

    fun onSessionEnd(session: Int)

    fun onResult(result: RecognitionResult)

    fun onVolume(volume: Int)

    /** IRecognizer's events; the recognizers on BaseRecognition don't raise these. */
    fun onInterimResult(session: Int, languageId: Int, text: String) {}

    fun onFinish(session: Int) {}

    fun onVolume(session: Int, volume: Int) = onVolume(volume)
}
