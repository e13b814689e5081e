/*
 * Runs continuous dictation straight from the device microphone and forwards each final phrase as
 * an app result. startRecognizer() builds a microphone client and starts capture, and this same
 * object receives the service callbacks. Capture ends when stopRecognizer() is called, when the
 * service reports that recording has stopped, or when an end-of-dictation status arrives. Results
 * from this class are never marked last.
 */
package com.fenrorex.microsoft.recognizer

import android.content.Context

import com.fenrorex.device.KeyImpl
import com.fenrorex.logger.Logger
import com.fenrorex.universal.entity.language.Language
import com.fenrorex.universal.utils.ConfigUtils
import com.microsoft.bing.speech.SpeechClientStatus
import com.microsoft.cognitiveservices.speechrecognition.ISpeechRecognitionServerEvents
import com.microsoft.cognitiveservices.speechrecognition.MicrophoneRecognitionClient
import com.microsoft.cognitiveservices.speechrecognition.RecognitionResult
import com.microsoft.cognitiveservices.speechrecognition.RecognitionStatus
import com.microsoft.cognitiveservices.speechrecognition.SpeechRecognitionMode
import com.microsoft.cognitiveservices.speechrecognition.SpeechRecognitionServiceFactory

/**
 *
 * @ClassName:      MicRecognizer.kt
 * @Description:    Mic语音识别： 连续识别
 */
abstract class MicRecognizer(private val context: Context, private val session: Int, private val language: Language) : ISpeechRecognitionServerEvents {

    private var mClient: MicrophoneRecognitionClient? = null

    fun startRecognizer() {
        // The key comes from the recognizer config when present, otherwise from KeyImpl.
        mClient = SpeechRecognitionServiceFactory.createMicrophoneClient(
                SpeechRecognitionMode.LongDictation,
                language.recognition.language,
                this@MicRecognizer,
                ConfigUtils.getKey(context, 2)?.recognizer?.key ?: KeyImpl.getMicrosoftSpeechKey())
        mClient?.startMicAndRecognition()
        Logger.i("start mic recognizer")
    }

    fun stopRecognizer() {
        mClient?.endMicAndRecognition()
        // Dropping the client makes later mClient calls, such as those in the callbacks, do
        // nothing.
        mClient = null
        Logger.i("stop mic recognizer")
    }

    override fun onIntentReceived(payload: String?) {

    }

    override fun onAudioEvent(recording: Boolean) {
        Logger.i("onAudioEvent : $recording")
        // When the service stops recording, the client is ended and released.
        if (!recording) {
            stopRecognizer()
        }
    }

    override fun onPartialResponseReceived(text: String?) {
        Logger.i("onPartialResponseReceived $text")
    }

    override fun onFinalResponseReceived(respond: RecognitionResult?) {
        when (respond?.RecognitionStatus) {
            RecognitionStatus.DictationEndSilenceTimeout, RecognitionStatus.EndOfDictation -> {
                // Ends capture but keeps the client reference, unlike stopRecognizer().
                mClient?.endMicAndRecognition()
            }
            else -> {
                // Any other status, error statuses and a null response included, still forwards
                // the first alternative when results exist.
                val re = respond?.Results
                if (re != null && re.isNotEmpty()) {
                    val rst = com.fenrorex.universal.speech.RecognitionResult(language, re[0].DisplayText, session,
                            false, false)
                    onResult(rst)
                    Logger.i("microsoft recognizer isLast : ${rst.last}, result : ${re[0].DisplayText}")
                }
            }
        }
    }

    override fun onError(errorCode: Int, errorText: String) {
        Logger.w("onError code = ${SpeechClientStatus.fromInt(errorCode)} describe : $errorText")
        // Passes the bare code to the abstract onError(Int) that subclasses implement.
        onError(errorCode)
    }

    abstract fun onResult(result: com.fenrorex.universal.speech.RecognitionResult)

    abstract fun onError(code: Int)

}
