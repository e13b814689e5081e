/*
 * Streams audio into a speech recognition conversation inherited from Conversation. Every public
 * call is queued as a task on the shared recognition executor instead of running on the caller's
 * thread. A session starts with pushAudioFormat, which creates the conversation when needed, opens
 * a fresh audio stream and writes the format header, and only then sets audioWriteable; pushAudio
 * writes chunks only while that flag is set. The finish, phrase-finish and phrase-close paths all
 * clear the flag and isInitialized, so the next pushAudioFormat creates a conversation again
 * before audio flows. Failures while writing or finishing the stream are reported to the event
 * handlers with code -1.
 */
package com.fenrorex.microsoft.recognizer

import com.fenrorex.logger.Logger
import com.fenrorex.universal.thread.ExecutorManager
import com.microsoft.bing.speech.AudioStream
import com.microsoft.bing.speech.Conversation
import com.microsoft.cognitiveservices.speechrecognition.AdmRecoOnlyPreferences
import com.microsoft.cognitiveservices.speechrecognition.ISpeechRecognitionServerEvents
import com.microsoft.cognitiveservices.speechrecognition.SpeechAudioFormat
import com.microsoft.cognitiveservices.speechrecognition.SpeechRecognitionMode

import java.io.IOException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Holds the preferences, mode and event sink given at construction; RecognitionFactory builds
 * these from locale, client id and endpoint settings.
 */
class RecognitionClient(preferences: AdmRecoOnlyPreferences,
                        recognitionMode: SpeechRecognitionMode,
                        events: ISpeechRecognitionServerEvents) : Conversation() {

    private val MaximumBytesPreSecond = 48000
    private var audioStream: AudioStream? = null
    private var audioFormat: SpeechAudioFormat? = null
    private var isDisposed = false
    private var isInitialized = false
    private var bytesWriteInLastSend = 0
    private var sendTimeStamp: Long = 0
    /**
     * Gate for pushAudio: false until a format header is written on the current stream, and
     * cleared by every finish or close path and by finalize.
     */
    private var audioWriteable = AtomicBoolean(false)

    init {
        // init preferences
        m_isIntent = false
        // Receives the -1 error callbacks raised when writing, flushing or closing the stream
        // fails.
        m_eventHandlers = events
        m_recoMode = recognitionMode
        initCSP(preferences, true, true)

    }

    fun pushAudioFormat(audioFormat: SpeechAudioFormat) {
        thread.execute {
            // Writes are blocked while the format changes; the flag is set again only after the
            // new header has been written.
            audioWriteable.set(false)
            // Example: 16 kHz mono 16-bit audio averages 16000 × 2 = 32000 bytes per second, well
            // above the floor of 100 checked here.
            Contract.requires(audioFormat.AverageBytesPerSecond > 100)

            // Create a conversation if haven't already
            if (!isInitialized) {
                isInitialized = true
                createConversation()
            }

            if (!isDisposed) {
                // Only 8000 or 16000 Hz mono audio is accepted; a 44100 Hz or stereo format fails
                // these checks before any stream is requested.
                Contract.requires(audioFormat.SamplesPerSecond == 8000 || audioFormat.SamplesPerSecond == 16000)
                Contract.requires(audioFormat.ChannelCount.toInt() == 1)
                this.audioFormat = audioFormat

                // Get an new audio stream for sending chunk data
                audioStream = getStreamAsync()
                audioStream?.writeAudioFormat(audioFormat.EncodingFormat.value,
                        audioFormat.AverageBytesPerSecond,
                        audioFormat.BitsPerSample,
                        audioFormat.BlockAlign,
                        audioFormat.ChannelCount,
                        audioFormat.SamplesPerSecond,
                        audioFormat.FormatSpecificData)
                audioWriteable.set(true)
            }
        }
    }

    fun pushAudio(arrayOfByte: ByteArray, count: Int) {
        thread.execute {
            // A conversation is created only while the flag is set; chunks pushed while the flag
            // is false are dropped, not buffered.
            if (audioWriteable.get() && !isInitialized) {
                createConversation()
                isInitialized = true
            }
            if (!isDisposed && audioWriteable.get()) {
                // The stream is null after a close path, so a new one is requested before writing.
                if (audioStream == null) {
                    audioStream = getStreamAsync()
                }
                try {
                    // Writes a copy of the whole array; an empty array is skipped.
                    if (arrayOfByte.isNotEmpty()) audioStream?.write(arrayOfByte.clone(), 0, arrayOfByte.clone().size)
                } catch (e: java.lang.Exception) {
                    Logger.e(e, "microsoft send audio exception")
                    m_eventHandlers.onError(-1, e.toString())
                }
            }
        }
    }

    fun finishAudio() {
        Logger.i("microsoft finish audio")
        thread.execute {
            finishStream()
        }
    }

    fun flushAudio() {
        Logger.i("microsoft flush audio")
        thread.execute {
            flushStream()
        }
    }

    fun phraseFinishAudio() {
        Logger.i("phrase flush audio")
        thread.execute {
            phraseFinishStream()
        }
    }

    /**
     * isDisposed ensures the base finalize runs at most once even if this is called again; writes
     * are blocked first.
     */
    override fun finalize() {
        Logger.i("microsoft finalize")
        audioWriteable.set(false)
        try {
            if (!isDisposed) {
                isDisposed = true
                super.finalize()
            }
        } catch (e: java.lang.Exception) {
            Logger.e(e, "microsot finalize exception")
        }
    }

    private fun flushStream() {
        try {
            // Flushes without ending the phrase: the writeable flag and the stream stay as they
            // are, so pushAudio keeps writing.
            audioStream?.flush()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun phraseFinishStream() {
        try {
            // Ends a phrase by flushing but keeps the stream object; writes stay blocked until the
            // next pushAudioFormat creates a conversation and a new stream.
            audioWriteable.set(false)
            isInitialized = false
            audioStream?.flush()
        } catch (e: java.lang.Exception) {
            Logger.e(e, "microsoft finish audio exception")
            m_eventHandlers.onError(-1, e.toString())
        } finally {
            bytesWriteInLastSend = 0
        }
    }
    /**
     * Closes the stream without flushing and drops it; it is queued like the other calls and does
     * nothing when no stream is open.
     */
    fun phraseCloseAudio(){
        thread.execute {
            try {
                if (audioStream != null) {
                    audioWriteable.set(false)
                    isInitialized = false
                    audioStream?.close()
                    audioStream = null
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }


    /**
     * Finish stream.
     */
    private fun finishStream() {
        // Full finish: flush, then close, so buffered audio is sent before the stream ends;
        // failures go to the event handlers with code -1.
        try {
            audioWriteable.set(false)
            isInitialized = false
            audioStream?.flush()
            audioStream?.close()
            audioStream = null
        } catch (e: java.lang.Exception) {
            Logger.e(e, "microsoft finish audio exception")
            m_eventHandlers.onError(-1, e.toString())
        } finally {
            bytesWriteInLastSend = 0
        }
    }

    /**
     * Sleep
     * @param timeMs
     */
    private fun sleep(timeMs: Long) {
        try {
            Thread.sleep(timeMs)
        } catch (e: InterruptedException) {

        }

    }

    // Shared recognition executor, looked up on every access
    private val thread: ThreadPoolExecutor
        get() = ExecutorManager.build().recognitionThread

}
