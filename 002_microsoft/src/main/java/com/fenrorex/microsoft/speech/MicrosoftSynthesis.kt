/*
 * Turns text into speech by posting SSML to an HTTP synthesis endpoint and routing the returned
 * audio to a PCMPlayer, a file and callbacks. Each request becomes a SynthesisRunning task on a
 * shared executor: it splits the text into chunks, gets a token, then builds and sends SSML for
 * each chunk in turn. The synthesizing flag and generation counter are written by the caller's
 * thread and read by tasks on the executor, so startSynthesis and stopSynthesis can end a running
 * task between chunks and drop pending ones by clearing the executor queue and the player. Player
 * events reach the ISynthesisCallback through playerCallback.
 */
package com.fenrorex.microsoft.speech

import android.content.Context
import android.text.TextUtils
import com.fenrorex.logger.Logger
import com.fenrorex.microsoft.MSConstants
import com.fenrorex.microsoft.TokenManager
import com.fenrorex.microsoft.entity.Voicer
import com.fenrorex.universal.common.Constant
import com.fenrorex.universal.http.HttpModel
import com.fenrorex.universal.player.AudioData
import com.fenrorex.universal.player.IPlayerCallback
import com.fenrorex.universal.player.PCMPlayer
import com.fenrorex.universal.speech.ISynthesis
import com.fenrorex.universal.speech.ISynthesisCallback
import com.fenrorex.universal.speech.ITTSAudioCallback
import com.fenrorex.universal.speech.SynthesisData
import com.fenrorex.universal.thread.ExecutorManager
import com.fenrorex.universal.utils.FileUtils
import com.fenrorex.universal.utils.SpeechUtils
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import java.io.IOException

/**
 * 微软语音合成
 */
class MicrosoftSynthesis(private val context: Context) : ISynthesis {
    private var player: PCMPlayer? = null
    private var callback: ISynthesisCallback? = null
    private var audioCallback: ITTSAudioCallback? = null

    @Volatile
    private var synthesizing = false
    /**
     * Bumped by startSynthesis and stopSynthesis, so a task from before it sends no more chunks.
     */
    @Volatile
    private var generation = 0
    private var autoPlay = true
    private var autoCleanPlay = false

    /**
     * Relays player events to the current callback; onFinished drops the session id the player
     * reports.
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
     * The token is requested and the player started before any task runs, so writeAudio in a task
     * goes to a player that has already had startPlay.
     */
    init {
        getToken()
        player = PCMPlayer()
        player?.callback(playerCallback)
        player?.startPlay()
    }

    override fun autoCleanPlay(clean: Boolean): ISynthesis {
        this.autoCleanPlay = clean
        return this
    }

    override fun autoPlay(autoPlay: Boolean): ISynthesis {
        this.autoPlay = autoPlay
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
        stopSynthesis()
        player?.destroy()
    }

    /**
     * Appends behind queued or running tasks without bumping generation, so earlier text still
     * plays. Setting synthesizing also re-enables tasks after a stop, and the result is true in
     * every case.
     */
    override fun putSynthesis(data: SynthesisData): Boolean {
        synthesizing = true
        enqueue(data)
        return true
    }

    /**
     * Order matters: the increment comes first so a running task stops at its next chunk check.
     * For example, a task with chunks A, B and C is sending B and the generation goes from 3 to 4,
     * so C is skipped. The new task is built after the increment and so carries 4.
     */
    override fun startSynthesis(data: SynthesisData): Boolean {
        generation++
        synthesizing = true
        // Drops tasks that have not started yet; the running one ends through the generation
        // check.
        getExecutor().queue.clear()
        player?.cleanPlay()
        enqueue(data)
        return true
    }

    /**
     * Clearing synthesizing makes a running task skip its remaining chunks, and any task that
     * still reaches run exits at its first check.
     */
    override fun stopSynthesis() {
        generation++
        synthesizing = false
        player?.cleanPlay()
        getExecutor().queue.clear()
    }

    private fun enqueue(data: SynthesisData) {
        getExecutor().execute(SynthesisRunning(data))
    }

    /**
     * Each helper builds a TokenManager for the given context on every call.
     */
    private fun hasToken() = TokenManager.build(context).hasSpeechToken()
    private fun getToken() = TokenManager.build(context).getSpeechToken()
    private fun getSynchToken() = TokenManager.build(context).getSpeechTokenSynch()

    /**
     * Tasks run on this executor, and its queue is what startSynthesis and stopSynthesis clear.
     */
    private fun getExecutor() = ExecutorManager.build().synthesisThread

    private inner class SynthesisRunning(private val params: SynthesisData) : Runnable {
        private var chunks: MutableList<SynthesisData>? = null

        private var token: String? = null
        /**
         * Captured when enqueue constructs the task, so it holds the generation current at that
         * moment.
         */
        private val taskGeneration = generation

        /**
         * When splitting yields nothing, chunks stays null and run sends no request and reports
         * nothing.
         */
        init {
            val texts = SpeechUtils.splitSpeakText(params.text, MSConstants.SYNTHESIS_MAX_LENGTH)
            if (texts.isNotEmpty()) {
                chunks = mutableListOf()
                texts.forEach {
                    chunks?.add(params.copy(text = it))
                }
            }
        }

        override fun run() {
            // Checked when the task runs, not when it was queued.
            if (synthesizing) {
                // A cached token is used when present; otherwise it is fetched synchronously on
                // the synthesis thread. With an empty token nothing is sent and 401 is reported.
                token = if (hasToken()) getToken() else getSynchToken()
                if (!TextUtils.isEmpty(token)) {
                    if ((chunks?.size ?: 0) > 0) {
                        // Chunks are sent one after another in this task, so their audio is
                        // written in text order, until a stop or a new start.
                        chunks?.forEach { if (synthesizing && taskGeneration == generation) synthesize(it) }
                    }
                } else {
                    Logger.d("microsoft synthesis, token is null")
                    callback?.onError(params.sessionId, 401)
                }
            } else {
                Logger.d("microsoft synthesis, isSynthesis = $synthesizing")
            }
        }

        /**
         * Every chunk is written to the same fixed path, so each save overwrites the previous
         * audio. onTTSAudio is called only when the write succeeds.
         */
        private fun saveAudio(sessionId: Int, audioType: Int, bs: ByteArray) {
            if (FileUtils.bytesToFile(Constant.PATH_SYNTHESIS_AUDIO, bs)) {
                audioCallback?.onTTSAudio(sessionId, audioType, Constant.PATH_SYNTHESIS_AUDIO)
            }
        }

        /**
         * Builds SSML, posts it synchronously on the executor thread, then hands the bytes to the
         * player, file and callbacks. Any failure is reported per chunk, and the caller's loop
         * goes on to the next chunk.
         */
        private fun synthesize(data: SynthesisData) {
            val ssml = buildSsml(data)
            if (!TextUtils.isEmpty(ssml)) {
                val type = MediaType.parse(MSConstants.SYNTHESIS_CONTENT_TYPE)
                // ssml is non-null here because the isEmpty check above fails on null.
                val body = RequestBody.create(type, ssml!!)
                val request = Request.Builder().url(MSConstants.SYNTHESIS_URL)
                        .post(body)
                        .addHeader("X-MICROSOFT-OutputFormat", MSConstants.SYNTHESIS_AUDIO_FORMAT)
                        .addHeader("Authorization", "Bearer " + token)
                        .addHeader("X-Search-AppId", "YOUR_APP_ID")
                        .addHeader("X-Search-ClientID", "YOUR_CLIENT_ID")
                        .addHeader("User-Agent", "TTSAndroid")
                        .addHeader("Accept", "*/*")
                        .build()
                Logger.i("microsoft synthesis, ssml " + ssml)
                try {
                    val response = HttpModel.getOkHttpClient().newCall(request).execute()
                    if (response != null) {
                        // A non-OK reply closes the response and passes its status code to
                        // onError; this chunk produces no audio.
                        if (response.code() != MSConstants.HTTP_REPLY_OK) {
                            Logger.w("microsoft synthesis, error code ${response.code()}")
                            response.close()
                            callback?.onError(data.sessionId, response.code())
                            return
                        }
                        // bytes() reads the whole body into memory before any of it is played.
                        val bs = response.body()!!.bytes()
                        // With autoPlay, completion comes from the player through playerCallback.
                        // Without it, onFinished fires here once per chunk, so text split into
                        // three chunks gives three onFinished calls.
                        if (autoPlay) {
                            val audioData = AudioData(data.sessionId, bs)
                            player?.writeAudio(audioData)
                        }
                        if (audioCallback != null) {
                            saveAudio(data.sessionId, 2, bs)
                        }
                        callback?.onPCMAudio(bs)
                        if (!autoPlay) {
                            callback?.onFinished()
                        }
                    } else {
                        Logger.w("microsoft synthesis, response is null")
                    }
                } catch (e: IOException) {
                    Logger.e(e, "microsoft synthesis error")
                    callback?.onError(data.sessionId, 5003)
                }
            } else {
                Logger.w("microsoft synthesis, ssml is null")
                callback?.onError(data.sessionId, 5017)
            }
        }

        /**
         * Empty chunk text yields null, which synthesize reports as 5017. A gender of 1 maps to
         * male and every other value to female.
         */
        private fun buildSsml(data: SynthesisData): String? {
            val text = data.text
            val language = data.language
            if (text.isNotEmpty()) {
                val voicer = Voicer(language.synthesis.language, language.synthesis.voicer,
                        when (language.synthesis.gender) {
                            1 -> MSConstants.GENDER_MALE
                            else -> MSConstants.GENDER_FEMALE
                        })
                return wrapSsml(voicer, text)
            }
            return null
        }

        /**
         * Result for language en-US, gender Female, name N, text "a&b": <speak version='1.0'
         * xml:lang='en-US'><voice xml:lang='en-US' xml:gender='Female'
         * name='N'>a&amp;b</voice></speak>
         */
        private fun wrapSsml(voicer: Voicer?, content: String?): String? {
            if (content != null && !TextUtils.isEmpty(content)) {
                val buffer = StringBuffer()
                buffer.append("<speak version='1.0' xml:lang='")
                        .append(voicer?.language)
                        .append("'>")

                buffer.append("<voice xml:lang='")
                        .append(voicer?.language)
                        .append("' xml:gender='")
                        .append(voicer?.gender)
                        .append("'")
                // When the voice name is empty, the name attribute is left out and the tag is
                // closed right after the gender attribute.
                val name = voicer?.name
                if (!TextUtils.isEmpty(name)) {
                    buffer.append(" name='")
                            .append(name)
                            .append("'>")
                } else {
                    buffer.append(">")
                }

                // Escape the spoken text so markup characters cannot break the SSML document
                buffer.append(TextUtils.htmlEncode(content))
                        .append("</voice>")
                        .append("</speak>")
                return buffer.toString()
            }
            return null
        }
    }
}
