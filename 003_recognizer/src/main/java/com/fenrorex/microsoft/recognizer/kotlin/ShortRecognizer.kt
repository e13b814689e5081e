/*
 * Adapts the speech service's recognition callbacks to the IMSRecognizer base class. Start, push
 * and stop forward to base methods, and final responses become RecognitionResult objects tagged
 * with language and session and passed to onResult. Partial responses are remembered so that a
 * NoMatch final response can still deliver the last partial text; a success clears that text so it
 * is not delivered twice.
 */
package com.fenrorex.microsoft.recognizer.kotlin

import android.content.Context

import com.fenrorex.logger.Logger
import com.fenrorex.universal.entity.language.Language
import com.microsoft.bing.speech.SpeechClientStatus
import com.microsoft.cognitiveservices.speechrecognition.ISpeechRecognitionServerEvents
import com.microsoft.cognitiveservices.speechrecognition.RecognitionResult
import com.microsoft.cognitiveservices.speechrecognition.RecognitionStatus

abstract class ShortRecognizer(context: Context, language: Language, private val session: Int)
    : IMSRecognizer(context, language), ISpeechRecognitionServerEvents {

    private var partialText: String? = ""

    override fun startRecognizer() {
        startRecognizer(LONG_MODE, this)
        // Cleared after starting so partial text from an earlier utterance does not serve as the
        // NoMatch fallback.
        partialText = ""
    }

    override fun pushAudio(audio: ByteArray) {
        writeAudio(audio)
    }

    override fun stopRecognizer() {
        finishRecognizer()
    }

    open override fun onIntentReceived(payload: String?) {
        Logger.i("onIntentReceived " + payload)
    }

    open override fun onAudioEvent(recording: Boolean) {
        Logger.i("onAudioEvent $recording")
    }

    open override fun onPartialResponseReceived(response: String?) {
        Logger.i("onPartialResponseReceived $response")
        // May be null; the NoMatch branch treats null and empty text alike.
        partialText = response
    }

    open override fun onFinalResponseReceived(response: RecognitionResult?) {
        Logger.i("onFinalResponseReceived : ${response?.RecognitionStatus}")
        when (response?.RecognitionStatus) {
            RecognitionStatus.RecognitionSuccess -> {
                // Cleared even when Results is empty, so a later NoMatch has no fallback text.
                partialText = null
                val result = response?.Results
                if (null != result && result.isNotEmpty()) {
                    // Only the first alternative is delivered.
                    val rlt = result[0].DisplayText
                    val data = com.fenrorex.universal.speech.RecognitionResult(language, rlt, session, false, false)
                    onResult(data)
                    Logger.i("microsoft recognizer isLast : ${data.last}, " +
                            "result : ${result[0].DisplayText}")
                }
            }
            RecognitionStatus.EndOfDictation -> {
                //message don't carry content.
                Logger.i("microsoft recognizer, end of dictation")
                // Carries no text, and its last boolean argument is true, unlike the other results
                // built here.
                val data = com.fenrorex.universal.speech.RecognitionResult(language, "", session, false, true)
                onResult(data)
            }
            RecognitionStatus.NoMatch -> {
                //don't recognize, fall back to the last partial text.
                val result = partialText
                val length = result?.length ?: 0
                if (length > 0 && null != result) {
                    val data = com.fenrorex.universal.speech.RecognitionResult(language, result, session, false, false)
                    onResult(data)
                    // Cleared after delivery so a repeated NoMatch does not send the same text
                    // again.
                    partialText = null
                }
            }
            else -> {
                // Other statuses, including a null response, are only logged, and onResult is not
                // called.
                Logger.w("onFinalResponseReceived error: ${response?.RecognitionStatus}")
            }
        }
    }

    open override fun onError(errorCode: Int, errorText: String?) {
        Logger.w("onError code = " + SpeechClientStatus.fromInt(errorCode) + ", describe = " + errorText)
        // Passes only the code to the base-class handler; the text is only logged.
        onError(errorCode)
    }

}
