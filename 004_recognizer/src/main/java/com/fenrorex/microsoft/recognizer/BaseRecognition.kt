/*
 * Wraps the Microsoft Speech SDK continuous recognizer for one session and language, turning its
 * events into RecognitionResult, volume, session and error callbacks on mCallback. A subclass
 * decides in onRecognizerStart which audio source to build (pushed stream, microphone stream or
 * WAV file) and passes it to startContinuousRecognizer, which creates the recognizer once and
 * wires its listeners. The isRecognition flag, set by startRecognizer and cleared by
 * stopRecognizer, gates putAudio and decides whether a final result is marked finished. Blocking
 * waits on SDK futures and on stream completion run in GlobalScope coroutines.
 */
package com.fenrorex.microsoft.recognizer

import android.content.Context
import com.fenrorex.microsoft.MSUtils
import com.fenrorex.microsoft.log.MSLogger
import com.fenrorex.universal.entity.language.Language
import com.fenrorex.universal.speech.RecognitionResult
import com.fenrorex.universal.utils.ConfigUtils
import com.fenrorex.universal.utils.Utils
import com.microsoft.cognitiveservices.speech.CancellationErrorCode
import com.microsoft.cognitiveservices.speech.SessionEventArgs
import com.microsoft.cognitiveservices.speech.SpeechConfig
import com.microsoft.cognitiveservices.speech.SpeechRecognitionCanceledEventArgs
import com.microsoft.cognitiveservices.speech.SpeechRecognitionEventArgs
import com.microsoft.cognitiveservices.speech.SpeechRecognitionResult
import com.microsoft.cognitiveservices.speech.SpeechRecognizer
import com.microsoft.cognitiveservices.speech.audio.AudioConfig
import com.microsoft.cognitiveservices.speech.audio.PullAudioInputStreamCallback
import com.microsoft.cognitiveservices.speech.util.EventHandler
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.util.concurrent.Future

abstract class BaseRecognition(private val session: Int, private val context: Context, private val language: Language) {
    val TAG = "MSRecognizer"
    private var speechConfig: SpeechConfig? = null
    /**
     * True between a successful startRecognizer and stopRecognizer; putAudio drops audio while it
     * is false.
     */
    private var isRecognition = false
    /**
     * Set on each final result; lets a later no-error cancel skip sending an extra empty result.
     */
    private var isFinished = false
    private var audioMicrophone: MicrophoneStream? = null
    private var audioStream: AudioStream? = null
    var mRecognizer: SpeechRecognizer? = null
    var mCallback: ICallback? = null

    init {
        // May leave speechConfig null if subscription setup throws; that null is then passed to
        // SpeechRecognizer.
        speechConfig = getSpeechConfig()
    }

    private fun getSpeechConfig(): SpeechConfig? {
        var speechConfig: SpeechConfig? = null
        try {
            speechConfig = SpeechConfig.fromSubscription(MSUtils.getRecognitionKey(context),
                    MSUtils.getRegion(context))
            if (null != speechConfig) {
                // A configured recognition ISO for this language id takes precedence; the
                // language's own recognition locale is the fallback when none is configured.
                var iso = ConfigUtils.getRecognizeISO(context, 2, language.id)?.language
                if (null == iso) {
                    iso = language.recognition.language
                }
                speechConfig.speechRecognitionLanguage = iso
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return speechConfig
    }

    private fun getRecognizer(audioConfig: AudioConfig): SpeechRecognizer {
        // Only the first call's audioConfig is used; later calls return the cached recognizer, so
        // its listeners are attached once and never duplicated.
        if (null == mRecognizer) {
            mRecognizer = SpeechRecognizer(speechConfig, audioConfig)
            mRecognizer?.recognizing?.addEventListener(object : EventHandler<SpeechRecognitionEventArgs> {
                override fun onEvent(o: Any?, speechRecognitionResultEventArgs: SpeechRecognitionEventArgs) {
                    printResult("intermediate result: ", speechRecognitionResultEventArgs.result)
                }
            })

            mRecognizer?.recognized?.addEventListener(object : EventHandler<SpeechRecognitionEventArgs> {
                override fun onEvent(o: Any?, speechRecognitionResultEventArgs: SpeechRecognitionEventArgs) {
                    printResult("final result: ", speechRecognitionResultEventArgs.result)
                    // A final result that arrives after stopRecognizer (isRecognition false) is
                    // flagged as finished, e.g. the last phrase flushed on stop gets finish =
                    // true.
                    isFinished = !isRecognition
                    mCallback?.onResult(toResult(isFinished, speechRecognitionResultEventArgs.result.text))
                }
            })
            mRecognizer?.canceled?.addEventListener(object : EventHandler<SpeechRecognitionCanceledEventArgs> {
                override fun onEvent(o: Any?, speechRecognitionCanceledEventArgs: SpeechRecognitionCanceledEventArgs?) {
                    val code = when (speechRecognitionCanceledEventArgs?.errorCode) {
                        CancellationErrorCode.NoError -> 0             //无错误
                        CancellationErrorCode.AuthenticationFailure -> 5001//验证错误
                        CancellationErrorCode.BadRequest -> 5022      //错误请求
                        CancellationErrorCode.ConnectionFailure -> 1007    //连接失败
                        CancellationErrorCode.Forbidden -> 5024 //禁止访问错误
                        CancellationErrorCode.RuntimeError -> 5026       //运行时错误
                        CancellationErrorCode.ServiceError -> 5025         //系统服务错误
                        CancellationErrorCode.ServiceTimeout -> 52001
                        CancellationErrorCode.TooManyRequests -> 5023
                        CancellationErrorCode.ServiceUnavailable -> 5025
                        else -> 0
                    }
                    // Code 0 covers both NoError and any unmapped reason; those are treated as a
                    // normal end rather than an error.
                    if (0 != code) {
                        MSLogger.w(TAG, "cancel error: ${speechRecognitionCanceledEventArgs?.errorCode}, des : ${speechRecognitionCanceledEventArgs?.errorDetails}")
                        onError(code)
                    } else {
                        MSLogger.i(TAG, "cancel code: ${speechRecognitionCanceledEventArgs?.errorCode}, des : ${speechRecognitionCanceledEventArgs?.errorDetails}")
                        if (!isFinished) {
                            // Sends an empty result so the caller still gets a closing event when
                            // the cancel follows no finished final result.
                            mCallback?.onResult(RecognitionResult(language, "", session, false, !isRecognition))
                        }
                    }
                }
            })
            mRecognizer?.sessionStarted?.addEventListener(object : EventHandler<SessionEventArgs> {
                override fun onEvent(o: Any?, sessionEventArgs: SessionEventArgs) {
                    mCallback?.onSessionBegin(session)
                }
            })
            mRecognizer?.sessionStopped?.addEventListener(object : EventHandler<SessionEventArgs> {
                override fun onEvent(o: Any?, sessionEventArgs: SessionEventArgs) {
                    mCallback?.onSessionEnd(session)
                }
            })
        }
        return mRecognizer!!
    }

    open fun startRecognizer(): Boolean {
        MSLogger.i(TAG, "start recognizer")
        // The subclass's start outcome becomes the flag that lets putAudio push audio.
        isRecognition = onRecognizerStart()
        return isRecognition
    }

    open fun stopRecognizer() {
        // Cleared before closing the streams so putAudio stops writing into them; continuous
        // recognition itself is not stopped here.
        isRecognition = false
        audioStream?.close()
        audioMicrophone?.close()
        MSLogger.i(TAG, "stop recognizer")
    }

    internal fun getStreamAudio(): AudioConfig {
        // Closes the previous pushed stream so only the newest one receives putAudio and is
        // checked by waitAudioFinished.
        audioStream?.close()
        audioStream = AudioStream()
        return AudioConfig.fromStreamInput(audioStream as PullAudioInputStreamCallback)
    }

    internal fun getMicAudio(): AudioConfig {
        // putAudio never writes to this microphone stream; it only feeds audioStream.
        audioMicrophone?.close()
        audioMicrophone = MicrophoneStream()
        return AudioConfig.fromStreamInput(audioMicrophone as PullAudioInputStreamCallback)
    }

    internal fun getFileAudio(filePath: String): AudioConfig {
        return AudioConfig.fromWavFileInput(filePath)
    }

    internal fun startContinuousRecognizer(audioConfig: AudioConfig): Boolean {
        // An error from building or starting the recognizer is reported as a runtime error (5026),
        // and the start fails.
        try {
            mRecognizer = getRecognizer(audioConfig)
            // Returns true as soon as the start request is issued; completion is only logged later
            // from a background coroutine.
            setOnCompletedListener(mRecognizer?.startContinuousRecognitionAsync(), object : OnTaskCompletedListener<Void> {
                override fun onCompleted(result: Void?) {
                    MSLogger.i(TAG, "continuous recognizer begin")
                }
            })
            return true
        }catch (e:Exception){
            e.printStackTrace()
            onError(5026)
        }
        return false
    }

    internal fun stopContinuousRecognizer(){
        try {
            // With no recognizer the task is null, so the listener receives null instead of
            // waiting.
            setOnCompletedListener(mRecognizer?.stopContinuousRecognitionAsync(), object : OnTaskCompletedListener<Void> {
                override fun onCompleted(result: Void?) {
                    MSLogger.i(TAG, "continuous recognizer end")
                }
            })
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    fun putAudio(audio: ByteArray) {
        // Audio is forwarded, and its volume reported, only while recognition is active; otherwise
        // the chunk is discarded with a log line.
        if (isRecognition) {
            audioStream?.putAudio(audio)
            val volume = Utils.volumeMeasure(audio)
            mCallback?.onVolume(volume)
        } else {
            MSLogger.i(TAG, "putAudio is recognizing : $isRecognition")
        }

    }

    fun printResult(message: String, result: SpeechRecognitionResult?) {
        if (null != result) {
            MSLogger.i(TAG, "$message text: ${result.text} \n reason : ${result.reason} duration :${result.duration} id: ${result.resultId} offset: ${result.offset}")
        } else {
            MSLogger.i(TAG, "$message, result is null")
        }
    }

    /**
     * Future.get blocks, so it runs inside a GlobalScope coroutine instead of the caller's thread;
     * the listener is invoked on that coroutine's thread.
     */
    fun <T> setOnCompletedListener(task: Future<T>?, listener: OnTaskCompletedListener<T>) {
        GlobalScope.launch {
            val result = task?.get()
            listener.onCompleted(result)
        }
    }

    private fun toResult(finish: Boolean, text: String): RecognitionResult {
        // The finish argument is passed through unchanged; the fourth constructor argument is
        // always false here.
        return RecognitionResult(language, text, session, false, finish)
    }

    /**
     * Must pick an audio source and call startContinuousRecognizer; its return value becomes
     * isRecognition.
     */
    abstract fun onRecognizerStart(): Boolean
    /**
     * Receives the mapped cancel codes and 5026 from a failed start.
     */
    abstract fun onError(code: Int)

    // Polls the audio stream every 100 ms, at most 60 times, until it reports finished; then false
    fun waitAudioFinished(listener: OnTaskCompletedListener<Boolean>) {
        GlobalScope.launch {
            var count = 0
            while (true) {
                count++
                if (null == audioStream) {
                    listener.onCompleted(false)
                    break
                }
                if (audioStream?.isFinished() == true) {
                    listener.onCompleted(true)
                    break
                } else {
                    // Checks 1 to 59 each sleep 100 ms, and the 60th failing check reports false,
                    // giving about 5.9 s before timing out.
                    if (count < 60) {
                        sleep(100)
                    } else {
                        listener.onCompleted(false)
                        break
                    }
                }
            }
        }
    }

    private fun sleep(timeMs: Long) {
        try {
            // An interrupt is only printed, so the polling loop keeps going and still ends by the
            // count limit.
            Thread.sleep(timeMs)
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
    }

    /**
     * Callback for the background waits above; result is null when the task was null or completed
     * without a value.
     */
    interface OnTaskCompletedListener<T> {
        fun onCompleted(result: T?)
    }

}
