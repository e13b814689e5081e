/*
 * Adapts a streaming speech recognition service to the recognizer lifecycle inherited from
 * IMSRecognizer: a session starts in LONG_MODE with this object as its event listener, audio
 * chunks are written into it, and stopping finishes it. Server callbacks arrive through the
 * ISpeechRecognitionServerEvents overrides, and most of them only log. A successful final response
 * becomes one result passed to onResult, while errors go to onError. Switching language changes
 * the shared language field and then stops and restarts the session.
 */
package com.fenrorex.microsoft.recognizer

import android.content.Context

import com.fenrorex.logger.Logger
import com.fenrorex.universal.entity.language.Language
import com.microsoft.bing.speech.SpeechClientStatus
import com.microsoft.cognitiveservices.speechrecognition.ISpeechRecognitionServerEvents
import com.microsoft.cognitiveservices.speechrecognition.RecognitionResult
import com.microsoft.cognitiveservices.speechrecognition.RecognitionStatus

abstract class StreamRecognizer(context: Context, language: Language): IMSRecognizer(context, language), ISpeechRecognitionServerEvents {
    override fun startRecognizer() {
        // Passing this registers the overrides below as the receiver of the server callbacks.
        startRecognizer(LONG_MODE, this)
    }

    override fun pushAudio(audio: ByteArray) {
        writeAudio(audio)
    }

    override fun stopRecognizer() {
        finishRecognizer()
    }

    fun switchLanguage(language: Language) {
        // The language is set before the restart so that the new session and later results use it.
        this.language = language
        restartRecognizer()
    }

    private fun restartRecognizer() {
        stopRecognizer()
        // This is a fixed 100 ms gap between finishing and starting again. An interrupt is only
        // printed, so the restart still happens.
        sleep(100)
        startRecognizer()
    }

    private fun sleep(timeMs: Long) {
        try {
            Thread.sleep(timeMs)
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
    }

    override fun onIntentReceived(payload: String?) {
        Logger.i("onIntentReceived $payload")
    }

    override fun onAudioEvent(recording: Boolean) {
        Logger.i("onAudioEvent $recording")
    }

    override fun onPartialResponseReceived(response: String?) {
        Logger.i("onPartialResponseReceived $response")
    }

    override fun onFinalResponseReceived(response: RecognitionResult?) {
        // A null response gives a null status, which falls to the else branch and is logged as a
        // warning.
        when (response?.RecognitionStatus) {
            RecognitionStatus.RecognitionSuccess -> {
                response?.Results?.let {
                    if(it.isNotEmpty()) {

                        // Only the first entry's DisplayText is reported, and the other entries
                        // are only logged. The fifth argument is true once isRecognizing is false.
                        val result = com.fenrorex.universal.speech.RecognitionResult(
                            language,
                            it[0].DisplayText,
                            0,
                            true,
                            !isRecognizing
                        )
                        onResult(result)

                        it.indices.forEach { index ->
                            val text = it[index]
                            Logger.i("microsoft recognizer isLast : ${result.last}, result : ${text.DisplayText}")
                        }
                    }
                }
            }
            else -> Logger.w("onFinalResponseReceived error: ${response?.RecognitionStatus}")
        }
    }

    override fun onError(errorCode: Int, errorText: String?) {
        Logger.w("onError code = ${SpeechClientStatus.fromInt(errorCode)}, describe = $errorText")
        // After logging, the raw code is forwarded to the single-argument onError overload.
        onError(errorCode)
    }
}
