/*
 * Callers queue chunks with writeAudio from any thread, and the thread that startPlay creates
 * takes them one by one and writes them to a streaming AudioTrack, whose write blocks until the
 * track has room. Session callbacks come from the queue's contents: a chunk with a new session id
 * finishes the previous session and starts the new one, and an empty queue after a write finishes
 * the current one. startPlay must run before anything plays; cleanPlay drops pending audio but
 * keeps the thread, and destroy stops the thread and releases the track.
 */
package com.fenrorex.universal.player

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import java.util.concurrent.LinkedBlockingQueue

/**
 * Plays 16 kHz 16-bit mono PCM through an AudioTrack on its own thread, in the order it was
 * written. A session starts when its first audio is played and finishes when nothing of it waits.
 */
class PCMPlayer {
    private val queue = LinkedBlockingQueue<AudioData>()
    private var callback: IPlayerCallback? = null
    private var track: AudioTrack? = null
    private var thread: Thread? = null
    @Volatile
    private var playing = false

    fun callback(callback: IPlayerCallback) {
        this.callback = callback
    }

    fun startPlay() {
        // A second call while playing does nothing, so only one track and one thread exist at a
        // time.
        if (playing) return
        val minBuffer = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
        track = AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            .setAudioFormat(AudioFormat.Builder().setSampleRate(SAMPLE_RATE)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
            .setBufferSizeInBytes(maxOf(minBuffer, SAMPLE_RATE))
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
        track?.play()
        playing = true
        thread = Thread({ playLoop() }, "pcm-player").apply { start() }
    }

    fun writeAudio(audio: AudioData) {
        queue.put(audio)
    }

    /**
     * Drops the audio that waits and what the track holds.
     */
    fun cleanPlay() {
        queue.clear()
        // AudioTrack.flush only discards data when the track is paused or stopped, so it is paused
        // first and played again afterwards so that later writes are heard.
        track?.pause()
        track?.flush()
        track?.play()
    }

    fun destroy() {
        playing = false
        queue.clear()
        // playing is cleared first, so the thread, woken from take() by the interrupt, leaves the
        // loop instead of waiting again.
        thread?.interrupt()
        thread = null
        track?.release()
        track = null
    }

    private fun playLoop() {
        var session: Int? = null
        while (playing) {
            val audio = try {
                queue.take()
            } catch (e: InterruptedException) {
                break
            }
            // With chunks of sessions 1, 1, 2 queued together: the first raises started(1), the
            // second changes nothing, and the third raises finished(1) then started(2), followed
            // by finished(2) once the queue is empty.
            if (session != audio.sessionId) {
                session?.let { callback?.onPlayerFinished(it) }
                session = audio.sessionId
                callback?.onPlayerStarted(audio.sessionId)
            }
            // After destroy the track is null, so a chunk still taken is reported as
            // ERROR_INVALID_OPERATION; any negative value from write is an error code.
            val written = track?.write(audio.data, 0, audio.data.size) ?: AudioTrack.ERROR_INVALID_OPERATION
            if (written < 0) {
                callback?.onPlayerFailure(audio.sessionId, written)
            }
            // The queue can empty between two chunks of the same session, so a session whose audio
            // arrives slower than it plays gets several started/finished pairs.
            if (queue.isEmpty()) {
                callback?.onPlayerFinished(audio.sessionId)
                session = null
            }
        }
    }

    companion object {
        private const val SAMPLE_RATE = 16000
    }
}
