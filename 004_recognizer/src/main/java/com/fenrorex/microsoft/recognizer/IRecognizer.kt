/*
 * Wraps a speech SDK SpeechRecognizer for continuous recognition and turns its events into
 * ICallback calls and RecognitionResult objects. A subclass implements onRecognizerStart, which
 * picks an audio source with getStreamAudio, getMicAudio or getFileAudio and passes it to
 * startContinuousRecognizer. The speech config is built once in init from the property's context
 * and language. Pushed audio reaches the AudioStream through putAudio or putBigAudio only while
 * isRecognition is true; startRecognizer sets that flag and stopRecognizer clears it. The
 * recognized and canceled handlers read isRecognition and isFinished to decide whether a result is
 * final, and background waits run on GlobalScope coroutines that block on futures or sleep.
 */
package com.fenrorex.microsoft.recognizer

import com.fenrorex.microsoft.MSUtils
import com.fenrorex.microsoft.log.MSLogger
import com.fenrorex.universal.speech.RecognitionResult
import com.fenrorex.universal.utils.ConfigUtils
import com.fenrorex.universal.utils.Utils
import com.microsoft.cognitiveservices.speech.CancellationErrorCode
import com.microsoft.cognitiveservices.speech.SpeechConfig
import com.microsoft.cognitiveservices.speech.SpeechRecognitionEventArgs
import com.microsoft.cognitiveservices.speech.SpeechRecognitionResult
import com.microsoft.cognitiveservices.speech.SpeechRecognizer
import com.microsoft.cognitiveservices.speech.audio.AudioConfig
import com.microsoft.cognitiveservices.speech.audio.PullAudioInputStreamCallback

import java.util.concurrent.Future

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

abstract class IRecognizer(val property: Property) {

    val TAG = "recognizer"

    /**
     * Chunk size in bytes used by putBigAudio; each full chunk is followed by a 100 ms pause.
     */
    private val BUFFER_LENGTH: Int = 3200

    /**
     * The recognized handler sets this to whether recognition had already stopped; the canceled
     * handler sends an empty result only while it is false.
     */
    private var isFinished = false

    /**
     * True between a successful startRecognizer and stopRecognizer; it gates putAudio and keeps
     * recognized results marked not final while set.
     */
    private var isRecognition = false

    private var audioStream: AudioStream? = null
    private var speechConfig: SpeechConfig? = null
    private var audioMicrophone: MicrophoneStream? = null

    var mRecognizer: SpeechRecognizer? = null

    init {
        // If building the config throws, the exception is only printed and speechConfig stays
        // null.
        speechConfig = getSpeechConfig()
    }

    private fun getSpeechConfig(): SpeechConfig? {
        var speechConfig: SpeechConfig? = null
        try {
            speechConfig = SpeechConfig.fromSubscription(MSUtils.getRecognitionKey(property.context), MSUtils.getRegion(property.context))
            // The language comes from ConfigUtils.getRecognizeISO for the language id, and falls
            // back to the property's own recognition language when that returns null.
            speechConfig?.speechRecognitionLanguage = ConfigUtils.getRecognizeISO(property.context, 2, property.language.id)?.language ?: property.language.recognition.language
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return speechConfig
    }

    private fun getRecognizer(audioConfig: AudioConfig): SpeechRecognizer? {
        // The recognizer and its listeners are created only on the first call; later calls return
        // the cached instance and do not use the audioConfig argument.
        if (mRecognizer == null) {
            mRecognizer = SpeechRecognizer(speechConfig, audioConfig)
            //中间结果
            mRecognizer?.recognizing?.addEventListener { _: Any, speechRecognitionResultEventArgs: SpeechRecognitionEventArgs ->
                mCallback?.onInterimResult(property.session, property.language.id, speechRecognitionResultEventArgs.result.text)
            }
            //最终结果
            mRecognizer?.recognized?.addEventListener { _, speechRecognitionResultEventArgs ->
                printResult("final result: ", speechRecognitionResultEventArgs.result)
                // A recognized event that arrives while isRecognition is still true gives finish
                // false; after stopRecognizer has run, the next one is sent as final.
                isFinished = !isRecognition
                onResult(isFinished, speechRecognitionResultEventArgs.result.text)
            }

            mRecognizer?.canceled?.addEventListener { _, canceledEvent ->
                val errorCode = when (canceledEvent?.errorCode) {
                    CancellationErrorCode.AuthenticationFailure -> 5001
                    CancellationErrorCode.BadRequest -> 5022
                    CancellationErrorCode.ServiceUnavailable, CancellationErrorCode.ServiceError -> 5025
                    CancellationErrorCode.RuntimeError -> 5026
                    CancellationErrorCode.ServiceTimeout -> 52001
                    CancellationErrorCode.ConnectionFailure -> 1007
                    CancellationErrorCode.TooManyRequests -> 5023
                    CancellationErrorCode.Forbidden -> 5024
                    else -> 0
                }
                if(errorCode != 0){
                    MSLogger.w(TAG, "cancel error: ${canceledEvent.errorCode}, des : ${canceledEvent.errorDetails}")
                    onError(errorCode)
                } else {
                    MSLogger.i(TAG, "cancel code: ${canceledEvent.errorCode}, des : ${canceledEvent.errorDetails}")
                    // A cancel with no mapped error still closes the result with empty text when
                    // no final result has been sent.
                    if (!isFinished) {
                        onResult(!isRecognition, "")
                    }
                }
            }

            //开始
            mRecognizer?.sessionStarted?.addEventListener { sender, sessionArgs ->
                mCallback?.onSessionBegin(property.session)
            }

            // A session stop is reported as session end and then as finish.
            mRecognizer?.sessionStopped?.addEventListener { sender, sessionArgs ->
                mCallback?.onSessionEnd(property.session)
                mCallback?.onFinish(property.session)
            }

        }
        return mRecognizer!!
}

    var mCallback: ICallback? = null

    private fun printResult(message: String, result: SpeechRecognitionResult?) {
        if (result != null) {
            MSLogger.i(TAG, "$message text: ${result.text} \n reason : ${result.reason} duration :${result.duration} id: ${result.resultId} offset: ${result.offset}")
        } else {
            MSLogger.i(TAG, "$message, result is null")
        }
    }

    open fun startRecognizer(): Boolean {
        MSLogger.i(TAG,"start recognizer")
        // isRecognition takes the subclass's return value, so after a failed start putAudio
        // ignores its input.
        isRecognition = onRecognizerStart()
        return isRecognition
    }

    abstract fun onRecognizerStart(): Boolean

    open fun stopRecognizer() {
        isRecognition = false
        // Only the streams are closed here; mRecognizer is not stopped by this method.
        audioStream?.close()
        audioMicrophone?.close()
        MSLogger.i(TAG,"stop recognizer")
    }

    internal fun getStreamAudio(): AudioConfig {
        // Any earlier stream is closed before a fresh one is made, so only the newest AudioStream
        // gets putAudio data.
        audioStream?.close()
        audioStream = AudioStream()
        return AudioConfig.fromStreamInput(audioStream as PullAudioInputStreamCallback)
    }

    internal fun getMicAudio(): AudioConfig {
        audioMicrophone?.close()
        audioMicrophone = MicrophoneStream()
        return AudioConfig.fromStreamInput(audioMicrophone as PullAudioInputStreamCallback)
    }

    internal fun getFileAudio(filePath: String): AudioConfig {
        // The recognizer reads the WAV file itself; putAudio does not feed this source.
        return AudioConfig.fromWavFileInput(filePath)
    }

    internal fun startContinuousRecognizer(audioConfig: AudioConfig): Boolean {
        try {
            mRecognizer = getRecognizer(audioConfig)
            // The start is asynchronous, so true is returned as soon as the call is made, before
            // the future completes. Only a synchronous exception leads to onError(5026).
            val task = mRecognizer?.startContinuousRecognitionAsync()
            setOnCompletedListener(task, object : OnTaskCompletedListener<Void?> {
                override fun onCompleted(result: Void?) {
                    MSLogger.i(TAG, "continuous recognizer begin")
                }
            })
            return true
        } catch (exec: Exception) {
            exec.printStackTrace()
            onError(5026)
        }
        return false
    }

    internal fun stopContinuousRecognizer(){
        try {
            // With no recognizer the task is null, and the listener still runs with null and logs
            // the end message.
            val task = mRecognizer?.stopContinuousRecognitionAsync()
            setOnCompletedListener(task, object : OnTaskCompletedListener<Void?> {
                override fun onCompleted(result: Void?) {
                    MSLogger.i(TAG, "continuous recognizer end")
                }

            })
        } catch (exec: Exception) {
            exec.printStackTrace()
        }
    }

    open fun putAudio(audio: ByteArray) {
        if (isRecognition) {
            audioStream?.putAudio(audio)
            // The volume of each chunk is measured and reported to the callback along with the
            // audio.
            val volume = Utils.volumeMeasure(audio)
            mCallback?.onVolume(property.session, volume)
        } else {
            MSLogger.i(TAG, "putAudio is recognizing : $isRecognition")
        }
    }

    interface OnTaskCompletedListener<T> {
        fun onCompleted(result: T?)
    }

    private fun <T> setOnCompletedListener(task: Future<T>?, listener: OnTaskCompletedListener<in T>) {
        // task.get blocks a worker thread until the SDK future completes. An exception from get is
        // not caught here, so it ends the coroutine without calling the listener.
        GlobalScope.launch  {
            val result = task?.get()
            listener.onCompleted(result)
        }
    }

    // Polls the audio stream every 100 ms, giving up with false after 60 attempts
    fun waitAudioFinished(listener: OnTaskCompletedListener<Boolean?>) {
        GlobalScope.launch {
            var waitCount = 0
            while (true) {
                waitCount++

                when {
                    // A null stream, as when only getMicAudio or getFileAudio was used, gives the
                    // listener false at the first poll.
                    audioStream == null -> {
                        listener.onCompleted(false)
                        break
                    }
                    audioStream?.isFinished() == true -> {
                        listener.onCompleted(true)
                        break
                    }
                    // After 60 polls (about 6 s) the listener gets false.
                    waitCount >= 60 -> {
                        listener.onCompleted(false)
                        break
                    }
                }

                sleep(100)
            }
        }
    }

    private fun sleep(timeMs: Long) {
        try {
            Thread.sleep(timeMs)
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
    }

    // Feeds the audio in BUFFER_LENGTH chunks spaced 100 ms apart, then the remainder, then stops
    fun putBigAudio(audio: ByteArray) {
        GlobalScope.launch {
            // For 8000 bytes, count is 2 full 3200-byte chunks and remain is 1600, and the
            // remainder is fed last with no pause after it.
            val count = audio.size / BUFFER_LENGTH
            val remain = audio.size % BUFFER_LENGTH

            if (count > 0) {

                var buffer = ByteArray(BUFFER_LENGTH)
                var fromIndex = 0

                for (index in 0 until count) {
                    System.arraycopy(audio, fromIndex, buffer, 0, buffer.size)
                    putAudio(buffer)
                    fromIndex += BUFFER_LENGTH
                    sleep(100)
                }
            }

            if (remain > 0) {
                val buffer = ByteArray(remain)
                System.arraycopy(audio, audio.size - remain, buffer, 0, buffer.size)
                putAudio(buffer)
            }

            // Stopping after the last chunk clears isRecognition, so the next recognized result is
            // sent as final. This also runs for empty audio, where count and remain are both 0.
            stopRecognizer()
        }
    }

    open fun onResult(finish: Boolean, text: String) {
        // The session, language and recogMode comparison come from property; finish sets whether
        // the result is final.
        val result = RecognitionResult(property.language, text, property.session, property.recogMode == 1, finish)
        this.mCallback?.onResult(result)
    }

    /**
     * Receives the mapped cancellation codes, and 5026 when starting the recognizer throws.
     */
    abstract fun onError(code: Int)

}
