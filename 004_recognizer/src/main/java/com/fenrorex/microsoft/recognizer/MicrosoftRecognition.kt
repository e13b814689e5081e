/*
 * Implements IRecognition by routing audio to one of four recognizer kinds, keeping at most one
 * instance of each. startRecognition records the mode and language. Mode 1 starts a
 * StreamRecognizer that writeStreamAudio feeds, while mode 0 waits for writeShortAudio, which
 * picks the microphone, a whole buffer, or a begin/feed/end utterance sequence. All recognizers
 * report through recognizerCallback, which forwards errors, volume and results to the
 * IRecognitionCallback set by callback().
 */
package com.fenrorex.microsoft.recognizer

import android.content.Context
import com.fenrorex.universal.entity.language.Language
import com.fenrorex.universal.speech.IRecognition
import com.fenrorex.universal.speech.IRecognitionCallback
import com.fenrorex.universal.speech.RecognitionResult

class MicrosoftRecognition(private val context: Context) : IRecognition {

    /**
     * 0 selects the microphone in short mode; any other value, including the default 1, means
     * audio arrives through writeShortAudio.
     */
    private var audioSource: Int = 1
    private var recognizing: Boolean = false
    /**
     * Stays -1 until startRecognition; 0 is short mode and 1 is stream mode.
     */
    private var recognizeMode: Int = -1
    private var mCallback: IRecognitionCallback? = null
    private var language: Language? = null

    private var shortRecognizer: ShortRecognizer? = null
    private var fileRecognizer: FileRecognizer? = null
    private var streamRecognizer: StreamRecognizer? = null
    private var micShortRecognizer: MicShortRecognizer? = null

    /**
     * Shared by every recognizer this class creates; session begin and end events are dropped.
     */
    private val recognizerCallback = object : ICallback {
        override fun onError(code: Int) {
            mCallback?.onError(code)
        }

        override fun onSessionBegin(session: Int) {
        }

        override fun onSessionEnd(session: Int) {
        }

        // Tags the result with the current mode before forwarding: mode 0 sets stream false, mode
        // 1 sets it true, and any other mode leaves the flag as it came.
        override fun onResult(result: RecognitionResult) {
            when (recognizeMode) {
                0 -> result.setStream(false)
                1 -> result.setStream(true)
            }
            mCallback?.onResult(result)
        }

        override fun onVolume(volume: Int) {
            mCallback?.onVolume(volume)
        }
    }

    override fun callback(callback: IRecognitionCallback): IRecognition {
        this.mCallback = callback
        return this
    }

    override fun destroy() {
        stopRecognition()
    }

    fun getRecognitionMode(): Int = recognizeMode

    fun isRecognition(): Boolean = recognizing

    override fun languageSwitcher(language: Language): IRecognition {
        this.language = language
        return this
    }

    override fun audioSourceBy(source: Int): IRecognition {
        audioSource = source
        return this
    }

    /**
     * Only mode 1 starts a recognizer here; in mode 0, recognizers start from writeShortAudio
     * calls.
     */
    override fun startRecognition(mode: Int, language: Language) {
        recognizing = true
        this.language = language
        recognizeMode = mode
        when (recognizeMode) {
            1 -> {
                startStreamRecognizer()
            }
        }
    }

    /**
     * Stops and clears all four recognizers, so later put calls on them do nothing until a new
     * start.
     */
    override fun stopRecognition() {
        recognizing = false
        stopFileRecognizer()
        stopShortRecognizer()
        stopStreamRecognizer()
        stopMicShortRecognizer()
    }

    /**
     * Runs whether or not recognizing is set, and replaces any running file recognizer.
     */
    override fun writeFileAudio(session: Int, audioFile: String) {
        startFileRecognizer(session, audioFile)
    }

    /**
     * Ignored unless recognizing is set and the mode is 0. With a non-microphone source, state 0
     * recognizes a complete buffer at once, 1 starts an utterance, 2 appends audio to it, and 3
     * appends optional final audio and stops it. Null or empty audio is skipped.
     */
    override fun writeShortAudio(state: Int, session: Int, audio: ByteArray?) {
        if (recognizing) {
            when (recognizeMode) {
                0 -> {
                    when (audioSource) {
                        // With the microphone source, every call restarts the microphone
                        // recognizer, whatever its state.
                        0 -> {
                            startMicShortRecognizer(session)
                        }
                        else -> {
                            when (state) {
                                0 -> {
                                    if (audio != null && audio.isNotEmpty()) {
                                        startFileRecognizerWithAudio(session, audio)
                                    }
                                }
                                1 -> {
                                    mCallback?.onBeginSpeech()
                                    startShortRecognizer(session)
                                }
                                2 -> {
                                    if (audio != null && audio.isNotEmpty()) {
                                        putShortAudio(audio)
                                    }
                                }
                                3 -> {
                                    if (audio != null && audio.isNotEmpty()) {
                                        putShortAudio(audio)
                                    }
                                    mCallback?.onEndSpeech()
                                    stopShortRecognizer()
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Audio is dropped when no stream recognizer is running.
     */
    override fun writeStreamAudio(audio: ByteArray) {
        streamRecognizer?.putAudio(audio)
    }

    /**
     * language must be set, by startRecognition or languageSwitcher, before any start helper runs,
     * or language!! throws. Each helper stops the previous instance of its kind before replacing
     * it.
     */
    private fun startShortRecognizer(session: Int) {
        shortRecognizer?.stopRecognizer()
        shortRecognizer = ShortRecognizer(session, context, language!!)
        shortRecognizer?.mCallback = recognizerCallback
        shortRecognizer?.startRecognizer()
    }

    private fun putShortAudio(audio: ByteArray) {
        shortRecognizer?.putAudio(audio)
    }

    private fun stopShortRecognizer() {
        shortRecognizer?.stopRecognizer()
        shortRecognizer = null
    }

    private fun startMicShortRecognizer(session: Int) {
        micShortRecognizer?.stopRecognizer()
        micShortRecognizer = MicShortRecognizer(session, context, language!!)
        micShortRecognizer?.mCallback = recognizerCallback
        micShortRecognizer?.startRecognizer()
    }

    private fun stopMicShortRecognizer() {
        micShortRecognizer?.stopRecognizer()
        micShortRecognizer = null
    }

    private fun startFileRecognizer(session: Int, path: String) {
        fileRecognizer?.stopRecognizer()
        fileRecognizer = FileRecognizer(session, context, language!!)
        fileRecognizer?.mCallback = recognizerCallback
        fileRecognizer?.startRecognizer(path)
    }

    private fun startFileRecognizerWithAudio(session: Int, audio: ByteArray) {
        fileRecognizer?.stopRecognizer()
        fileRecognizer = FileRecognizer(session, context, language!!)
        fileRecognizer?.mCallback = recognizerCallback
        fileRecognizer?.startRecognizer(audio)
    }

    private fun stopFileRecognizer() {
        fileRecognizer?.stopRecognizer()
        fileRecognizer = null
    }

    private fun startStreamRecognizer() {
        streamRecognizer?.stopRecognizer()
        streamRecognizer = StreamRecognizer(context, language!!)
        streamRecognizer?.mCallback = recognizerCallback
        streamRecognizer?.startRecognizer()
    }

    private fun stopStreamRecognizer() {
        streamRecognizer?.stopRecognizer()
        streamRecognizer = null
    }
}
