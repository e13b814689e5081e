/*
 * Streams raw audio bytes into a speech recognition conversation, queueing every stream operation
 * on the executor from getThread so callers do not block on the stream. A caller first passes a
 * format to pushAudioFormat, which closes the audio gate, writes the format header on the executor
 * and then reopens the gate; pushAudio drops any bytes offered while the gate is closed. Each
 * accepted chunk is copied and written after a sleep that holds sending near the real-time byte
 * rate of the previous chunk. finishAudio, phraseFinishAudio and phraseCloseAudio close the gate
 * and reset isInitialized so the next push creates a new conversation. finalize marks the client
 * disposed so that queued tasks skip their work.
 */
package com.fenrorex.microsoft.recognizer.kotlin

import android.os.SystemClock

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

class RecognitionClient(preferences: AdmRecoOnlyPreferences,
                        recognitionMode: SpeechRecognitionMode,
                        events: ISpeechRecognitionServerEvents)
    : Conversation() {

    /**
     * Sets inherited conversation state from the constructor arguments, with intent handling
     * switched off, before initCSP is called.
     */
    init {
        m_isIntent = false
        m_eventHandlers = events
        m_recoMode = recognitionMode
        initCSP(preferences, true, true)
    }

    /**
     * Byte rate used for throttling while no format has been recorded yet.
     */
    private val MaximumBytesPreSecond = 48000

    //bing speech audio stream.
    private var audioStream: AudioStream? = null

    private var isInitialized = false

    /**
     * Uptime in milliseconds when the previous chunk was written; read by the throttle in
     * pushAudio.
     */
    private var sendTimeStamp: Long = 0

    private var audioFormat: SpeechAudioFormat? = null

    /**
     * Size of the previous chunk. Zero means the next chunk is written without waiting, and both
     * finish methods reset it so a new phrase starts unthrottled.
     */
    private var bytesWriteInLastSend: Int = 0

    private var isDisposed: Boolean = false

    /**
     * Gate for incoming audio: false until the format header is written, and false again after any
     * finish or close. It is atomic because both the caller's thread and the executor read and
     * write it.
     */
    private var audioWriteable = AtomicBoolean(false)

    fun pushAudioFormat(audioFormat: SpeechAudioFormat) {
        //first push audio format, stop receive audio data.
        audioWriteable.set(false)
        // A rate above 100 also keeps the later division by AverageBytesPerSecond away from zero.
        Contract.requires(audioFormat.AverageBytesPerSecond > 100)

        if (!isInitialized) {
            isInitialized = true
            createConversation()
        }

        sendAudioFormatOnThread(audioFormat)
    }

    fun pushAudio(arrayOfByte: ByteArray, count: Int) {

        if (audioWriteable.get()) {
            if (!isInitialized) {
                createConversation()
                isInitialized = true
            }

            // Copied because the caller may reuse its buffer before the queued task runs.
            val byteArray = arrayOfByte.clone()

            getThread().execute {

                if (!isDisposed) {

                    // Checked again because a finish or close may have run between queueing and
                    // execution.
                    if (audioWriteable.get()) {

                        if (audioStream == null) {
                            audioStream = streamAsync
                        }

                        try {
                            if (byteArray.isNotEmpty() && count > 0) {
                                // throttle so audio is not sent faster than its real-time byte rate
                                if (bytesWriteInLastSend > 0) {
                                    val localTimeDelta = SystemClock.uptimeMillis() - sendTimeStamp
                                    // Time the previous chunk represents at the stream's byte
                                    // rate. For example, 3200 bytes at 32000 bytes per second is
                                    // 100 ms; if only 30 ms have passed since that send, the task
                                    // sleeps 70 ms. Gaps of 16 ms or less are not slept.
                                    val speechServiceTimeDelta = (1000 * bytesWriteInLastSend /
                                            (if (null == audioFormat) MaximumBytesPreSecond else audioFormat?.AverageBytesPerSecond)!!).toLong()
                                    if (speechServiceTimeDelta - localTimeDelta > 16)
                                        sleep(speechServiceTimeDelta - localTimeDelta)
                                }
                                sendTimeStamp = SystemClock.uptimeMillis()
                                audioStream?.write(byteArray, 0, count)
                                bytesWriteInLastSend = count
                            }
                        } catch (ex: Exception) {
                            Logger.e(ex, "microsoft send audio exception")
                            // Send failures are reported to the event handler with code -1 instead
                            // of escaping the executor task.
                            m_eventHandlers.onError(-1, ex.toString())
                        }

                    }
                }
            }
        }
    }

    fun finishAudio() {
        Logger.i("microsoft finish audio")

        getThread().execute {
            finishStream()
        }
    }

    fun flushAudio() {
        Logger.i("microsoft flush audio")

        getThread().execute {
            flushStream()
        }
    }

    fun phraseFinishAudio() {
        Logger.i("phrase flush audio")

        getThread().execute {
            phraseFinishStream()
        }
    }

    public override fun finalize() {
        Logger.i("microsoft finalize")
        audioWriteable.set(false)
        try {
            if (!isDisposed) {
                isDisposed = true
                // The isDisposed flag lets super.finalize run at most once, even if finalize is
                // called again; queued tasks then skip their work.
                super.finalize()
            }
        } catch (ex: Exception) {
            Logger.e(ex, "microsot finalize exception")
        }
    }

    private fun sendAudioFormatOnThread(format: SpeechAudioFormat) {
        getThread().execute {
            if (!isDisposed) {
                Contract.requires(format.SamplesPerSecond == 8000 || format.SamplesPerSecond == 16000)
                Contract.requires(format.ChannelCount.toInt() == 1)

                // Stored so pushAudio throttles at this format's byte rate.
                audioFormat = format

                audioStream = streamAsync
                audioStream?.writeAudioFormat(format.EncodingFormat.value,
                        format.AverageBytesPerSecond,
                        format.BitsPerSample,
                        format.BlockAlign,
                        format.ChannelCount,
                        format.SamplesPerSecond,
                        format.FormatSpecificData)

                // Audio is accepted only after the header has been written to the stream.
                audioWriteable.set(true)
            }
        }
    }

    private fun flushStream() {
        try {
            audioStream?.flush()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    private fun phraseFinishStream() {
        try {
            audioWriteable.set(false)
            // Keeps the stream open but makes the next push create a new conversation.
            isInitialized = false
            audioStream?.flush()
        } catch (ex: Exception) {
            Logger.e(ex, "microsoft finish audio exception")
            m_eventHandlers.onError(-1, ex.toString())
        } finally {
            bytesWriteInLastSend = 0
        }
    }

    fun phraseCloseAudio() {
        getThread().execute {
            try {

                // Closes without flushing; while the stream is already null, this does nothing.
                if (null != audioStream) {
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

    private fun finishStream() {
        try {
            audioWriteable.set(false)
            isInitialized = false
            // Flushes before closing so buffered audio is written out, then drops the stream so
            // the next format obtains a fresh one.
            audioStream?.flush()
            audioStream?.close()
            audioStream = null
        } catch (ex: Exception) {
            Logger.e(ex, "microsoft finish audio exception")
            m_eventHandlers.onError(-1, ex.toString())
        } finally {
            bytesWriteInLastSend = 0
        }
    }

    private fun sleep(timeMs: Long) {
        try {
            // An interrupt only cuts the throttle short; the chunk is still written.
            Thread.sleep(timeMs)
        } catch (e: InterruptedException) {
        }
    }

    private fun getThread(): ThreadPoolExecutor {
        return ExecutorManager.build().recognitionThread
    }
}
