/*
 * Adapts Microsoft speech recognition to the IRecognition interface by choosing, per call, which
 * of four recognizers to run and forwarding their errors, results and volume to one shared
 * IRecognitionCallback. startRecognition records the mode and language and may start a microphone
 * or stream recognizer, while the write methods feed pushed audio, a file or a buffer to the
 * matching recognizer. Every start helper first calls finishRecognizer, so starting one recognizer
 * stops all the others. Each start helper needs a language, set by startRecognition or
 * languageSwitcher, or its non-null assertion throws.
 */
package com.fenrorex.microsoft.recognizer

import android.content.Context

import com.fenrorex.logger.Logger
import com.fenrorex.universal.entity.language.Language
import com.fenrorex.universal.speech.IRecognition
import com.fenrorex.universal.speech.IRecognitionCallback
import com.fenrorex.universal.speech.RecognitionResult
import com.fenrorex.universal.utils.FileUtils

/**
 * Microsoft speech recognition, built on four recognizers:
 * 1. Microphone recognition
 * 2. Short recognition of pushed audio
 * 3. Stream recognition of pushed audio
 * 4. Recognition of a whole audio file or buffer
 */
class MicrosoftRecognition(private val context: Context) : IRecognition {

    /**
     * Shared sink for every recognizer's events; while it is null, those events are dropped.
     */
    private var mCallback: IRecognitionCallback? = null

    /**
     * Stays -1 until startRecognition; writeShortAudio only acts in mode 0, and mode 1 is the
     * stream path.
     */
    private var workMode = -1
    private var isRecognizing = false
    private var mLanguage: Language? = null
    /**
     * Defaults to 1, so mode 0 leaves the microphone idle unless audioSourceBy(0) was called, and
     * audio must then arrive through writeShortAudio.
     */
    private var audioSource = 1

    //Short recognizer
    private var shortRecognizer: ShortRecognizer? = null
    //File recognizer
    private var fileRecognizer: FileRecognizer? = null
    //Stream recognizer
    private var streamRecognizer: StreamRecognizer? = null
    //MicRecognizer
    private var micRecognizer: MicRecognizer? = null

    override fun callback(callback: IRecognitionCallback): IRecognition {
        mCallback = callback
        return this
    }

    /**
     * Only stops the recognizers; the callback and language stay set, so startRecognition can be
     * called again.
     */
    override fun destroy() {
        stopRecognition()
    }

    override fun audioSourceBy(source: Int): IRecognition {
        audioSource = source
        return this
    }

    override fun getRecognitionMode(): Int {
        return workMode
    }

    override fun isRecognition(): Boolean {
        return isRecognizing
    }

    override fun languageSwitcher(language: Language): IRecognition {
        mLanguage = language
        return this
    }

    override fun startRecognition(mode: Int, language: Language) {
        isRecognizing = true
        workMode = mode
        mLanguage = language
        // For example, mode 0 with audioSource 1 starts nothing here, mode 1 starts a stream
        // recognizer, and any other mode only sets the flags.
        when(workMode){
            0 -> {
                //Recognize straight from the microphone only for audio source 0
                if (audioSource == 0){
                    startMicRecognizer(0)
                }
            }
            1 -> {
                startStreamRecognizer()
            }
        }

    }

    override fun stopRecognition() {
        // Cleared first so that writeShortAudio ignores audio that arrives during or after
        // shutdown.
        isRecognizing = false
        finishRecognizer()
    }

    //Closes all recognizers
    private fun finishRecognizer(){
        // Each stop helper tolerates a recognizer that was never created.
        stopShortRecognizer()
        stopFileRecognizer()
        stopStreamRecognizer()
        stopMicRecognizer()
    }

    /**
     * Ignores isRecognizing and workMode; a missing or empty file is skipped, and otherwise it
     * replaces whatever recognizer is running.
     */
    override fun writeFileAudio(session: Int, audioFile: String) {
        val audio = FileUtils.fileToBytes(audioFile)
        if (audio != null && !audio.isEmpty()){
            startFileRecognizer(session, audio)
        }
    }

    /**
     * In mode 0 the state drives one utterance: 0 sends a whole buffer to a file recognizer, 1
     * opens a short recognizer, 2 appends audio to it, and 3 appends the last chunk and closes it.
     */
    override fun writeShortAudio(state: Int, session: Int, audio: ByteArray?) {
        if (!isRecognizing){
            return
        }
        when(workMode){
            0 -> {
                when (state) {
                    0 -> {
                        if (audio != null && !audio.isEmpty()){
                            startFileRecognizer(session, audio)
                        }
                    }
                    1 -> {
                        mCallback?.onBeginSpeech()
                        //When speech begins, a short recognizer is started
                        startShortRecognizer(session)
                    }
                    2 -> {
                        if (audio != null && !audio.isEmpty())
                            pushShortAudio(audio)
                    }
                    // The final chunk is pushed before the stop so it reaches the recognizer.
                    3 -> {
                        if (audio != null && !audio.isEmpty())
                            pushShortAudio(audio)
                        Logger.i("stt, stop short recognizer")
                        mCallback?.onEndSpeech()
                        stopShortRecognizer()
                    }
                }
            }
        }
    }

    /**
     * Has no isRecognizing check; audio is dropped silently unless startRecognition in mode 1 has
     * created a stream recognizer.
     */
    override fun writeStreamAudio(audio: ByteArray) {
        pushStreamAudio(audio)
    }

    private fun stopMicRecognizer() {
        micRecognizer?.stopRecognizer()
    }

    private fun startMicRecognizer(session: Int) {
        finishRecognizer()
        // Throws if no language has been set.
        micRecognizer = object : MicRecognizer(context, session, mLanguage!!) {
            override fun onError(errorCode: Int) {
                mCallback?.onError(errorCode)
            }

            override fun onResult(result: RecognitionResult) {
                mCallback?.onResult(result)
            }
        }
        micRecognizer?.startRecognizer()
    }

    /**
     * 开始文件识别器
     */
    private fun startFileRecognizer(session: Int, audio: ByteArray) {
        finishRecognizer()
        fileRecognizer = object : FileRecognizer(context, mLanguage!!, session) {
            override fun onError(errorCode: Int) {
                mCallback?.onError(errorCode)
            }

            override fun onResult(result: RecognitionResult) {
                mCallback?.onResult(result)
            }

            override fun onVolume(volume: Int) {
                mCallback?.onVolume(volume)
            }
        }
        // The recognizer is started before the buffer is pushed, so it is open when the whole
        // buffer arrives.
        fileRecognizer?.startRecognizer()
        fileRecognizer?.pushAudio(audio)
    }

    private fun stopFileRecognizer() {
        fileRecognizer?.stopRecognizer()
        // Nulling the reference means later calls find no file recognizer to stop.
        fileRecognizer = null
    }

    private fun startShortRecognizer(session: Int) {
        finishRecognizer()
        shortRecognizer = object : ShortRecognizer(context, mLanguage!!, session) {
            override fun onError(errorCode: Int) {
                mCallback?.onError(errorCode)
            }

            override fun onResult(result: RecognitionResult) {
                mCallback?.onResult(result)
            }

            override fun onVolume(volume: Int) {
                mCallback?.onVolume(volume)
            }
        }
        shortRecognizer?.startRecognizer()
    }

    private fun pushShortAudio(audio: ByteArray) {
        shortRecognizer?.pushAudio(audio)
    }

    private fun stopShortRecognizer() {
        shortRecognizer?.stopRecognizer()
    }

    private fun startStreamRecognizer() {
        finishRecognizer()
        streamRecognizer = object : StreamRecognizer(context, mLanguage!!) {
            override fun onError(errorCode: Int) {
                mCallback?.onError(errorCode)
            }

            override fun onResult(result: RecognitionResult) {
                mCallback?.onResult(result)
            }

            override fun onVolume(volume: Int) {
                mCallback?.onVolume(volume)
            }
        }
        streamRecognizer?.startRecognizer()
    }

    private fun pushStreamAudio(audio: ByteArray) {
        streamRecognizer?.pushAudio(audio)
    }

    private fun stopStreamRecognizer() {
        streamRecognizer?.stopRecognizer()
        streamRecognizer = null
    }
}
