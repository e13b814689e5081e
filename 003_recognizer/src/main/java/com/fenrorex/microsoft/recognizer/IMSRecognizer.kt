/*
 * Base for recognizers that push their own audio to a data client rather than reading the
 * microphone. A subclass calls the protected startRecognizer() to build the client and send the
 * audio format, then writeAudio() for each chunk, and finishRecognizer() or
 * phraseFinishRecognizer() to end. The isRecognizing flag ties these together: it is set when the
 * format is sent and cleared on finish, so later writes and flushes do nothing.
 */
package com.fenrorex.microsoft.recognizer

import android.content.Context

import com.fenrorex.device.KeyImpl
import com.fenrorex.logger.Logger
import com.fenrorex.universal.entity.language.Language
import com.fenrorex.universal.speech.RecognitionResult
import com.fenrorex.universal.utils.ConfigUtils
import com.fenrorex.universal.utils.Utils
import com.microsoft.cognitiveservices.speechrecognition.ISpeechRecognitionServerEvents
import com.microsoft.cognitiveservices.speechrecognition.SpeechAudioFormat
import com.microsoft.cognitiveservices.speechrecognition.SpeechRecognitionMode

/**
 *
 * @ClassName:      IMSRecognizer.kt
 * @Description:    Abstract class -- microsoft recognizer
 */
abstract class IMSRecognizer(private val context: Context, var language: Language) {

    /**
     * Every client receives this 16-bit PCM, 16000 Hz format before any audio.
     */
    private val RECOGNITION_AUDIO_FORMAT = SpeechAudioFormat.create16BitPCMFormat(16000)

    val SHORT_MODE = SpeechRecognitionMode.ShortPhrase
    val LONG_MODE = SpeechRecognitionMode.LongDictation

    private var mClient: RecognitionClient? = null
    var isRecognizing = false

    abstract fun startRecognizer()

    abstract fun pushAudio(audio: ByteArray)

    abstract fun stopRecognizer()

    abstract fun onResult(result: RecognitionResult)

    abstract fun onVolume(volume: Int)

    abstract fun onError(errorCode: Int)

    protected fun startRecognizer(recognitionMode: SpeechRecognitionMode, events: ISpeechRecognitionServerEvents) {
        // The key comes from the recognizer config when one is present, otherwise from KeyImpl.
        mClient = RecognitionFactory.createDataClient(
                context.applicationContext,
                recognitionMode,
                language.recognition.language,
                ConfigUtils.getKey(context, 2)?.recognizer?.key ?: KeyImpl.getMicrosoftSpeechKey(),
                events)
        // Sending the format also sets isRecognizing, which writeAudio needs before it pushes
        // anything.
        writeFormat()
        Logger.i("start microsoft short recognizer : ${language.recognition.language}")
    }

    private fun writeFormat() {
        mClient?.pushAudioFormat(RECOGNITION_AUDIO_FORMAT)
        isRecognizing = true
    }

    protected fun writeAudio(audio: ByteArray) {
        if (isRecognizing) {
            // Volume is reported through onVolume for each chunk before the chunk is sent.
            measureVolume(audio)
            mClient?.pushAudio(audio, audio.size)
        }
    }

    /**
     * 结束识别
     */
    protected fun finishRecognizer() {
        if (isRecognizing) {
            Logger.i("finish microsoft short recognizer")
            // Cleared before finishAudio so that writes after this point are dropped and
            // FileRecognizer marks the following results as last.
            isRecognizing = false
            mClient?.finishAudio()
        }
    }

    /**
     * 结束识别
     */
    protected fun phraseFinishRecognizer() {
        if (isRecognizing) {
            Logger.i("finish microsoft short recognizer")
            isRecognizing = false
            mClient?.phraseFinishAudio()
        }
    }

    /**
     * 短音频识别 == 结束识别
     */
    protected fun phraseCloseAudio() {
        // Unlike the other finish calls, this one neither checks nor clears the flag.
        mClient?.phraseCloseAudio()
    }

    /**
     * 冲刷已推送的音频
     */
    protected fun flushAudio() {
        if (isRecognizing) {
            mClient?.flushAudio()
        }
    }

    /**
     * 推送无用的静音数据填充
     */
    private fun pushNullAudio() {
        val bytes = ByteArray(3200)
        for (i in bytes.indices) {
            bytes[i] = 0
        }
        for (j in 0..10) {
            pushAudio(bytes)
        }
    }

    private fun measureVolume(audio: ByteArray) {
        onVolume(Utils.volumeMeasure(audio))
    }

}
