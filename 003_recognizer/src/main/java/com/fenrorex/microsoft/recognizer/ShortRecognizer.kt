/*
 * Adapts recognition server callbacks to the IMSRecognizer result flow for one session number.
 * partialText holds the latest partial hypothesis, so a NoMatch final can still emit it; a
 * successful final emits the first result's display text instead. End of dictation emits an empty
 * result with its fifth flag set and closes phrase audio. Errors also close phrase audio before
 * the code is forwarded.
 */
package com.fenrorex.microsoft.recognizer

import android.content.Context

import com.fenrorex.logger.Logger
import com.fenrorex.universal.entity.language.Language
import com.microsoft.bing.speech.SpeechClientStatus
import com.microsoft.cognitiveservices.speechrecognition.ISpeechRecognitionServerEvents
import com.microsoft.cognitiveservices.speechrecognition.RecognitionResult
import com.microsoft.cognitiveservices.speechrecognition.RecognitionStatus

abstract class ShortRecognizer(context: Context, language: Language,private val session: Int) : IMSRecognizer(context, language), ISpeechRecognitionServerEvents {


    /**
     * Latest partial text; reset on start and nulled once a final uses it, so NoMatch emits a
     * given partial at most once.
     */
    private var partialText: String? = ""


    override fun startRecognizer() {
        startRecognizer(LONG_MODE, this)
        // Cleared after starting, so partial text from an earlier session is not carried into this
        // one.
        partialText = ""
    }

    override fun pushAudio(audio: ByteArray) {
        writeAudio(audio)
    }

    override fun stopRecognizer() {
        phraseFinishRecognizer()
    }

    override fun onPartialResponseReceived(response: String?) {
        Logger.i("onPartialResponseReceived " + response)
        partialText = response
    }

    /**
     * Called when a final response is received.

     * @param response The final result.
     */
    override fun onFinalResponseReceived(response: RecognitionResult?) {

        Logger.i("onFinalResponseReceived : " + response?.RecognitionStatus)

        when (response?.RecognitionStatus) {
            RecognitionStatus.RecognitionSuccess -> {
                partialText = null
                val results = response!!.Results
                // Only the first alternative is used; a missing or empty list emits nothing.
                if (results != null && results!!.isNotEmpty()) {
                    val text = results!![0]
                    val result = com.fenrorex.universal.speech.RecognitionResult(language, text.DisplayText, session, false, false)
                    onResult(result)
                    Logger.i("microsoft recognizer isLast : ${result.last}, result : ${results!![0].DisplayText}")
                }
            }
            RecognitionStatus.NoMatch -> {
                // Example: a partial "hello" followed by NoMatch emits "hello"; a null or empty
                // partial emits nothing.
                if ((partialText?.length ?: 0) > 0) {
                    var result = com.fenrorex.universal.speech.RecognitionResult(language, partialText!!, session, false, false)
                    onResult(result)
                    partialText = null
                }
            }
            RecognitionStatus.EndOfDictation -> {
                Logger.i("microsoft recognizer, end of dictation")
                // The text is empty and the fifth flag is true here, while every other result this
                // class emits passes false for it.
                var result = com.fenrorex.universal.speech.RecognitionResult(language, "", session, false, true)
                onResult(result)
                phraseCloseAudio()
            }
            // Initial silence produces neither a result nor an error.
            RecognitionStatus.InitialSilenceTimeout -> {

            }
            else -> Logger.w("onFinalResponseReceived error: " + response?.RecognitionStatus)
        }
    }

    override fun onIntentReceived(payload: String?) {
        Logger.i("onIntentReceived $payload")
    }

    /**
     * Called when the microphone status has changed.
     * @param recording The current recording state
     */
    override fun onAudioEvent(recording: Boolean) {
        Logger.i("onAudioEvent $recording")

    }

    /**
     * Called on an error from the speech recognition API.

     * @param errorCode A SpeechClientStatus error code.
     * @param errorText A text description of the error.
     */
    override fun onError(errorCode: Int, errorText: String?) {
        Logger.w("onError code = ${SpeechClientStatus.fromInt(errorCode)}, describe = $errorText")
        // Phrase audio is closed before the numeric code is passed to the int overload of onError.
        phraseCloseAudio()
        onError(errorCode)
    }

}
