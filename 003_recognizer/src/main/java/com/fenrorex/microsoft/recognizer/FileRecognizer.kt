/*
 * Feeds a whole audio buffer to the speech service in long-dictation mode and turns the service's
 * final responses into app results. startRecognizer() must run first, since it opens the client
 * and sets the shared isRecognizing flag. pushAudio() then slices the buffer into chunks and stops
 * recognition once the buffer is used up. Callbacks arrive through the service event interface,
 * and a result is marked last when the flag has already been cleared.
 */
package com.fenrorex.microsoft.recognizer

import android.content.Context

import com.fenrorex.logger.Logger
import com.fenrorex.universal.entity.language.Language
import com.microsoft.bing.speech.SpeechClientStatus
import com.microsoft.cognitiveservices.speechrecognition.ISpeechRecognitionServerEvents
import com.microsoft.cognitiveservices.speechrecognition.RecognitionResult
import com.microsoft.cognitiveservices.speechrecognition.RecognitionStatus

/**
 *
 * @ClassName:      FileRecognizer.kt
 * @Description:
 * 长文件语音转译
 */
abstract class FileRecognizer(context: Context, language: Language, private val session: Int) : IMSRecognizer(context, language), ISpeechRecognitionServerEvents {

    /**
     * Largest chunk, in bytes, sent per writeAudio call.
     */
    private val PACKET_LENGTH = 8192

    override fun startRecognizer() {
        startRecognizer(LONG_MODE, this)
    }

    override fun pushAudio(audio: ByteArray) {
        // Slices the buffer in order: 20000 bytes go out as 8192, 8192 and 3616, then the
        // remainder is 0 and recognition stops. Nothing is sent if the flag is already false on
        // entry.
        var index = 0
        //循环推送数据
        while (isRecognizing) {
            val lesv = audio.size - index
            val length = if (lesv > PACKET_LENGTH) PACKET_LENGTH else lesv

            // 数据推送完毕，停止识别
            if (length !in 1..Int.MAX_VALUE) {
                // stopRecognizer() ends the audio with finishAudio() and clears the flag. The
                // continue then re-tests the loop condition and exits.
                stopRecognizer()
                isRecognizing = false
                continue
            }

            val array = ByteArray(length)
            System.arraycopy(audio, index, array, 0, length)
            writeAudio(array)

            index += length
        }
    }

    private fun delay(timeMs: Long) {
        try {
            Thread.sleep(timeMs)
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
    }

    override fun stopRecognizer() {
        finishRecognizer()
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

    /**
     * 识别到一句话的结果
     *
     */
    override fun onFinalResponseReceived(response: RecognitionResult?) {
        when (response?.RecognitionStatus) {
            RecognitionStatus.RecognitionSuccess -> {
                val re = response?.Results
                if (re != null && re.isNotEmpty()) {
                    // The last flag is !isRecognizing, so a response that arrives after
                    // stopRecognizer() is marked last; only the first alternative's text is
                    // delivered.
                    val rst = com.fenrorex.universal.speech.RecognitionResult(language, re[0].DisplayText, session,
                            false, !isRecognizing)
                    onResult(rst)

                    // Every alternative is logged with that same last flag.
                    re.indices
                            .map { re[it] }
                            .forEach {
                                Logger.i("microsoft recognizer isLast : ${rst.last}, result : ${it.DisplayText}")
                            }
                }
            }
            else -> {
                Logger.w("onFinalResponseReceived error: ${response?.RecognitionStatus}")
            }
        }

    }

    override fun onError(errorCode: Int, errorText: String?) {
        Logger.w("onError code = ${SpeechClientStatus.fromInt(errorCode)}, describe = $errorText")
        // Hands the raw code to the single-argument onError that subclasses implement.
        onError(errorCode)
    }

}
