/*
 * Runs repeated short-phrase recognition sessions on the Microsoft service, gated by voice
 * activity detection. startRecognizer creates a VADDetection and opens a session at once.
 * pushAudio forwards only the audio the detector accepts. Detector callbacks open or close
 * sessions as speech begins and ends. Each final response reports the first hypothesis and then
 * restarts the session, or closes the audio once stopRecognizer has set isFinished.
 */
package com.fenrorex.microsoft.recognizer

import android.content.Context

import com.fenrorex.logger.Logger
import com.fenrorex.universal.entity.language.Language
import com.fenrorex.universal.speech.VADDetection
import com.microsoft.bing.speech.SpeechClientStatus
import com.microsoft.cognitiveservices.speechrecognition.ISpeechRecognitionServerEvents
import com.microsoft.cognitiveservices.speechrecognition.RecognitionResult
import com.microsoft.cognitiveservices.speechrecognition.RecognitionStatus

abstract class PhraseRecognizer(
        context: Context,
        language: Language,
        private val session: Int
) : IMSRecognizer(context, language), ISpeechRecognitionServerEvents {


    /**
     * 是否关闭
     */
    @Volatile private var isFinished = false
    /**
     * 是否工作
     */
    @Volatile private var isStarted = false

    /**
     * The isStarted and isFinished checks stop a session from being opened twice or reopened after
     * stopRecognizer.
     */
    private val vadCallback = object : VADDetection.ICallback{
        override fun onBeginSpeak() {
            Logger.i("onBeginSpeak")
            if (!isStarted && !isFinished) {
                start()
            }
        }

        override fun onEndSpeak() {
            Logger.i("onEndSpeak")
            if (isStarted && !isFinished) {
                stop()
            }
        }

        override fun onMute() {
        }

        override fun onVolume(volume: Int) {
        }

    }

    private var vadDetection : VADDetection ?= null

    /**
     * Opens a session right away instead of waiting for onBeginSpeak.
     */
    public override fun startRecognizer() {
        //定制vad判断的延迟 误前误后值
        vadDetection = VADDetection(2000, 1000, vadCallback)
        vadDetection?.setNoSpeakDB(15)

        isFinished = false
        start()
    }

    /**
     * Audio pushed before startRecognizer or after stopRecognizer is dropped, because vadDetection
     * is null then.
     */
    public override fun pushAudio(audio: ByteArray) {
        if (vadDetection  ?. putAudio(audio) == true) {
            writeAudio(audio)
        }
    }

    public override fun stopRecognizer() {
        // Set before stop so that a final response arriving later closes the audio instead of
        // restarting, and is marked as the last result.
        isFinished = true
        stop()

        vadDetection = null
    }

    private fun start() {

        isStarted = true
        startRecognizer(getSHORT_MODE(),this)
    }

    private fun stop() {
        isStarted = false
        phraseFinishRecognizer()
    }

    /**
     * Success and NoMatch both take the success path; for example, NoMatch with an empty Results
     * list reports nothing but still restarts or closes.
     */
    override fun onFinalResponseReceived(response: RecognitionResult?) {
        Logger.i("onFinalResponseReceived : " + response?.RecognitionStatus)

        when(response?.RecognitionStatus){
            RecognitionStatus.RecognitionSuccess,
            RecognitionStatus.NoMatch -> {
                val results = response.Results
                if (results != null && results.isNotEmpty()) {
                    val result = com.fenrorex.universal.speech.RecognitionResult(
                            getLanguage(),
                            results[0].DisplayText,
                            session, false, isFinished
                    )
                    onResult(result)
                    Logger.i("microsoft recognizer isLast : ${result.last}-$isFinished" +
                            ", result : ${results[0].DisplayText}")
                }
                if (!isFinished) {
                    restart()
                } else {
                    phraseCloseAudio()
                }
            }
            else -> {
                Logger.w("onFinalResponseReceived error: ${response?.RecognitionStatus}")
                // When the response or its status is null, the code falls back to -1.
                onError(response?.RecognitionStatus?.value ?: -1, "microsoft recognizer error")
            }
        }
    }

    override fun onIntentReceived(payload: String?) {
        Logger.i("onIntentReceived $payload")
    }

    override fun onPartialResponseReceived(response: String?) {
        Logger.i("onPartialResponseReceived $response")
    }

    /**
     * Service errors end the current phrase session but do not set isFinished, then are passed on
     * as a code alone.
     */
    override fun onError(errorCode: Int, errorText: String?) {
        Logger.w("onError code = ${SpeechClientStatus.fromInt(errorCode)}, describe = $errorText")
        phraseFinishRecognizer()
        onError(errorCode)
    }

    /**
     * Runs stop then start, so isStarted ends true and a new session opens.
     */
    private fun restart() {
        Logger.i("restart recognizer")
        stop()
        start()
    }

    override fun onAudioEvent(recording: Boolean) {
        Logger.i("onAudioEvent $recording")
    }
}
