/*
 * Turns text into speech by posting SSML to a remote synthesis service and playing the PCM audio
 * that comes back. Each put or start call queues a SynthesisRunning task on the synthesis
 * executor. The task splits the text into chunks, gets a bearer token, builds SSML for each chunk
 * from the language configuration, and posts the chunks one after another. Successful audio goes
 * to PCMPlayer, the audio callback and ISynthesisCallback. startSynthesis and stopSynthesis bump
 * generation and clear the queue, so older tasks stop requesting chunks and discard late
 * responses, while putSynthesis appends without cancelling anything.
 */
package com.fenrorex.microsoft.speech

import android.content.Context
import android.os.SystemClock
import android.text.TextUtils
import com.fenrorex.microsoft.MSConstant
import com.fenrorex.microsoft.MSError
import com.fenrorex.microsoft.MSUtils
import com.fenrorex.microsoft.entity.Voicer
import com.fenrorex.microsoft.log.MSLogger
import com.fenrorex.microsoft.token.Authentication
import com.fenrorex.universal.common.Constant
import com.fenrorex.universal.entity.language.Language
import com.fenrorex.universal.player.AudioData
import com.fenrorex.universal.player.IPlayerCallback
import com.fenrorex.universal.player.PCMPlayer
import com.fenrorex.universal.speech.ISynthesis
import com.fenrorex.universal.speech.ISynthesisCallback
import com.fenrorex.universal.speech.ITTSAudioCallback
import com.fenrorex.universal.speech.SynthesisData
import com.fenrorex.universal.thread.ExecutorManager
import com.fenrorex.universal.utils.ConfigUtils
import com.fenrorex.universal.utils.FileUtils
import com.fenrorex.universal.utils.SpeechUtils
import java.io.IOException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

class MicrosoftSynthesis(private val context: Context) : ISynthesis {

    /**
     * Created and started in init, cleared by start and stop, and destroyed in destroy. It only
     * receives audio while autoPlayEnabled is true.
     */
    private var player: PCMPlayer? = null
    private var callback: ISynthesisCallback? = null
    private var audioCallback: ITTSAudioCallback? = null
    /**
     * Set true by put and start and false by stop. Executor threads read it before fetching a
     * token, before each chunk and after each response.
     */
    @Volatile
    private var synthesising = false
    /**
     * Bumped by startSynthesis and stopSynthesis. A task from before the bump requests no more
     * chunks and drops a response that comes back after it.
     */
    @Volatile
    private var generation = 0
    /**
     * When this is false, audio is not written to the player and onFinished fires after each
     * successful chunk instead of coming from the player.
     */
    private var autoPlayEnabled = true
    private var autoCleanEnabled = false
    /**
     * Holds the last call started by any task, so stopSynthesis can cancel it. Each new chunk
     * request overwrites it.
     */
    private var currentCall: okhttp3.Call? = null

    /**
     * Relays player events to the current ISynthesisCallback. onFinished drops the session id.
     */
    private val playerCallback = object : IPlayerCallback {
        override fun onPlayerStarted(sessionId: Int) {
            callback?.onStarted(sessionId)
        }

        override fun onPlayerFinished(sessionId: Int) {
            callback?.onFinished()
        }

        override fun onPlayerFailure(sessionId: Int, error: Int) {
            callback?.onError(sessionId, error)
        }

    }

    /**
     * The token fetched here is discarded. The player callback is registered before startPlay.
     */
    init {
        getSynthesisToken()
        player = PCMPlayer()
        player?.callback(playerCallback)
        player?.startPlay()
    }

    /**
     * Each configuration setter stores its value and returns this, so calls can be chained.
     */
    override fun autoCleanPlay(clean: Boolean): ISynthesis {
        autoCleanEnabled = clean
        return this
    }

    override fun autoPlay(autoPlay: Boolean): ISynthesis {
        autoPlayEnabled = autoPlay
        return this
    }

    override fun callback(callback: ISynthesisCallback): ISynthesis {
        this.callback = callback
        return this
    }

    override fun ttsAudioCallback(callback: ITTSAudioCallback): ISynthesis {
        this.audioCallback = callback
        return this
    }

    override fun destroy() {
        // Stopping first cancels queued tasks and the in-flight call before the player is
        // released.
        stopSynthesis()
        player?.destroy()
    }

    /**
     * Appends after pending work without bumping generation or clearing the queue. It also turns
     * synthesising back on after a stop. It always returns true, and failures arrive only through
     * callback.onError.
     */
    override fun putSynthesis(data: SynthesisData): Boolean {
        synthesising = true
        enqueueSynthesis(data)
        return true
    }

    override fun startSynthesis(data: SynthesisData): Boolean {
        // A running task built under the old value stops after its current chunk. For example, a
        // task holding 3 sees 4 here, skips its remaining chunks and drops its in-flight response.
        generation++
        synthesising = true
        // Removes only tasks not yet taken by a thread. A task already running is handled by the
        // generation check.
        getSynthesisExecutor().queue.clear()
        player?.cleanPlay()
        enqueueSynthesis(data)
        return true
    }

    override fun stopSynthesis() {
        generation++
        synthesising = false
        player?.cleanPlay()
        // Cancelling makes the blocking execute throw an IOException, which requestSynthesis
        // reports as onError 5003 for that session.
        currentCall?.cancel()
        getSynthesisExecutor().queue.clear()
    }


    /**
     * Captures generation when constructed, which happens on the caller's thread inside
     * enqueueSynthesis. A task queued right after startSynthesis therefore carries the new value.
     */
    private inner class SynthesisRunning(private val params: SynthesisData) : Runnable {
        private var dataList: List<SynthesisData>? = null
        private var token: String? = null
        private val taskGeneration = generation

        init {
            // Long text is split into chunks, each synthesized as its own request
            val textList: List<String> = SpeechUtils.splitSpeakText(params.text, MSConstant.SYNTHESIS_MAX_LENGTH)
            if (textList.isNotEmpty()) {
                val list = ArrayList<SynthesisData>()
                for (text in textList) {
                    // Each copy keeps the original sessionId and language, so three chunks give
                    // three requests under one session.
                    list.add(params.copy(text = text))
                }
                dataList = list
            }
        }

        override fun run() {
            if (synthesising) {
                // Uses the cached token if one exists, otherwise blocks this executor thread until
                // one is fetched.
                token =
                    if (hasSynthesisToken()) getSynthesisToken() else getSynthesisTokenSync()
                if (!TextUtils.isEmpty(token)) {
                    if (dataList != null && dataList!!.size > 0) {
                        for (params in dataList!!) {
                            // Chunks are sent in order, each request blocking. Once stopped or
                            // superseded, the loop runs on but skips every remaining chunk.
                            if (synthesising && taskGeneration == generation) {
                                requestSynthesis(params)
                            }
                        }
                    }
                } else {
                    MSLogger.d("synthesis", "token is null")
                    // A missing token fails the whole request once, under the original session id.
                    callback?.onError(params.sessionId, MSError.ERR_UNABLE_TO_AUTH)
                }
            } else {
                MSLogger.d("synthesis", "is synthesis = $synthesising")
            }
        }

        private fun requestSynthesis(data: SynthesisData) {
            val ssml: String? = buildSsml(data)
            // buildSsml returns null for empty text or when no ISO configuration exists for the
            // language.
            if (ssml == null || TextUtils.isEmpty(ssml)) {
                MSLogger.w("on synthesis", "ssml is null")
                callback?.onError(data.sessionId, 5017)
                return
            }
            val mediaType = MediaType.parse(MSConstant.SYNTHESIS_CONTENT_TYPE)
            val requestBody = RequestBody.create(mediaType, ssml)
            val request: Request = Request.Builder()
                .url(MSUtils.getSynthesisUrl(context))
                .post(requestBody)
                .addHeader("X-Microsoft-OutputFormat", MSConstant.SYNTHESIS_AUDIO_FORMAT)
                .addHeader("Authorization", "Bearer $token")
                .addHeader("User-Agent", "Fenrorex SpeechToText")
                .addHeader("Transfer-Encoding", "chunked")
                .addHeader("Content-type", "audio/wav; codec=audio/pcm; samplerate=16000")
                .build()
            try {
                // A new client is built for every chunk, with write, connect and read timeouts of
                // 3, 6 and 10 seconds.
                val httpClient = OkHttpClient.Builder()
                    .retryOnConnectionFailure(true)
                    .writeTimeout(3000, TimeUnit.MILLISECONDS)
                    .connectTimeout(6000, TimeUnit.MILLISECONDS)
                    .readTimeout(10000, TimeUnit.MILLISECONDS)
                    .build()
                val uptimeMillis = SystemClock.uptimeMillis()
                currentCall = httpClient.newCall(request)
                // Blocks the executor thread until the whole response arrives or the call fails.
                val response: okhttp3.Response? = currentCall?.execute()
                val delta = SystemClock.uptimeMillis() - uptimeMillis
                MSLogger.i("synthesis time: $delta")
                // Responses that arrive after a stop or a new start are discarded, including error
                // responses.
                if (synthesising && taskGeneration == generation) {
                    // Any status other than MSError.ERR_NONE is reported with its HTTP code, or -1
                    // if there is no response.
                    if (response?.code() != MSError.ERR_NONE) {
                        MSLogger.w(
                            "on synthesis",
                            "error code : ${response?.code()}, message : ${response?.message()}"
                        )
                        callback?.onError(data.sessionId, response?.code() ?: -1)
                    } else {
                        // The body is read fully into memory, so playback of a chunk starts only
                        // after all of it has downloaded.
                        val bytes: ByteArray = response!!.body()!!.bytes()
                        if (autoPlayEnabled) {
                            val audioData = AudioData(data.sessionId, bytes)
                            player?.writeAudio(audioData)
                        }
                        if (audioCallback != null) {
                            // Format 2 is passed through unchanged to the audio callback.
                            notifyTtsAudio(data.sessionId, 2, bytes)
                        }
                        callback?.onPCMAudio(bytes)
                        if (!autoPlayEnabled) {
                            callback?.onFinished()
                        }
                    }
                }
                // The response is closed even when it was discarded.
                response?.close()
            } catch (e: IOException) {
                // Timeouts, network failures and cancellation all end up here as error 5003.
                MSLogger.e(e, "on synthesis", "exception")
                callback?.onError(data.sessionId, 5003)
            }
        }

        /**
         * Looks up the synthesis ISO entry for engine 2 and the language id. Gender 1 maps to
         * male, and any other value to female.
         */
        private fun buildSsml(data: SynthesisData): String? {
            val text: String = data.text
            val language: Language = data.language
            var ssml: String? = null
            if (text.isNotEmpty()) {
                val isoBean = ConfigUtils.getSynthesisISO(context, 2, language.id)
                if (isoBean != null) {
                    val voicerName: String? = isoBean.voicer
                    var genderName = MSConstant.GENDER_FEMALE
                    when (isoBean.gender) {
                        1 -> genderName = MSConstant.GENDER_MALE
                        2 -> genderName = MSConstant.GENDER_FEMALE
                    }
                    val voicer = Voicer(language = isoBean.language, name = voicerName, gender = genderName)
                    ssml = wrapSsml(voicer, text)
                } else {
                    MSLogger.w("synthesis language iso is null")
                }
            }
            return ssml
        }


        /**
         * With language L, gender G, no name and text a&b, this returns <speak version='1.0'
         * xml:lang='L'><voice xml:lang='L' xml:gender='G'>a&amp;b</voice></speak>.
         */
        private fun wrapSsml(voicer: Voicer, text: String?): String? {
            if (text != null && !TextUtils.isEmpty(text)) {
                val ssml = StringBuffer()
                ssml.append("<speak version='1.0' xml:lang='")
                    .append(voicer.language)
                    .append("'>")
                    .append("<voice xml:lang='")
                    .append(voicer.language)
                    .append("' xml:gender='")
                    .append(voicer.gender)
                    .append("'")
                val voicerName: String? = voicer.name
                // The name attribute is added only when non-empty. Both branches close the voice
                // start tag.
                if (!TextUtils.isEmpty(voicerName)) {
                    ssml.append(" name='")
                        .append(voicerName)
                        .append("'>")
                } else {
                    ssml.append(">")
                }
                // Plain text is escaped so characters like '&' or '<' don't break the SSML document
                ssml.append(TextUtils.htmlEncode(text)).append("</voice>").append("</speak>")
                return ssml.toString()
            }
            return null
        }

        private fun notifyTtsAudio(sessionId: Int, format: Int, bytes: ByteArray) {
            // Every chunk is written to the same path Constant.PATH_SYNTHESIS_AUDIO. The callback
            // fires only if the write reports success.
            val result = FileUtils.bytesToFile(Constant.PATH_SYNTHESIS_AUDIO, bytes)
            if (result) {
                audioCallback?.onTTSAudio(sessionId, format, Constant.PATH_SYNTHESIS_AUDIO)
            }
        }
    }

    private fun enqueueSynthesis(data: SynthesisData) {
        // Building the task splits the text and captures generation on the caller's thread before
        // execution.
        getSynthesisExecutor().execute(SynthesisRunning(data))
    }

    private fun getSynthesisToken(): String? {
        // Each token helper builds Authentication from the context on every call.
        return Authentication.build(context).getSynthesisToken()
    }

    private fun hasSynthesisToken(): Boolean {
        return Authentication.build(context).hasSynthesisToken()
    }

    private fun getSynthesisTokenSync(): String? {
        return Authentication.build(context).getSynthesisTokenSynch()
    }

    /**
     * Start and stop clear this executor's queue, dropping every task on it that has not yet
     * started.
     */
    private fun getSynthesisExecutor(): ThreadPoolExecutor = ExecutorManager.build().getSynthesisThread()
}
