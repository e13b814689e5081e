/*
 * Feeds prerecorded audio, from a file on disk or a byte array, into a continuous recognizer that
 * reads the stream audio source. Each public start call starts the recognizer first. A GlobalScope
 * coroutine then passes the audio to putAudio in chunks, sleeping 100 ms between chunks, and stops
 * the recognizer once all audio is sent.
 */
package com.fenrorex.microsoft.recognizer

import android.content.Context
import com.fenrorex.microsoft.log.MSLogger
import com.fenrorex.universal.entity.language.Language
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class FileRecognizer(session: Int, context: Context, language: Language) : BaseRecognition(session, context, language) {

    /**
     * Chunks are 3200 bytes, and the last one may be shorter.
     */
    private val chunkSize = 100 * 32

    override fun onRecognizerStart(): Boolean {
        return startContinuousRecognizer(getStreamAudio())
    }

    override fun onError(code: Int) {
        mCallback?.onError(code)
    }

    /**
     * Returns right away because the file is read on a background coroutine. stopRecognizer still
     * runs afterwards when the file is missing or reading fails.
     */
    fun startRecognizer(filePath: String) {
        startRecognizer()
        GlobalScope.launch {
            streamFile(filePath)
            stopRecognizer()
        }
    }

    fun startRecognizer(audio: ByteArray) {
        startRecognizer()
        GlobalScope.launch {
            putAudioInChunks(audio)
            stopRecognizer()
        }
    }

    override fun stopRecognizer() {
        super.stopRecognizer()
        stopContinuousRecognizer()
    }

    /**
     * Example: 7000 bytes gives buffers = 2 and remain = 600. That sends two 3200-byte chunks from
     * offsets 0 and 3200, each followed by a pause, then a 600-byte tail copied from offset 6400
     * with no pause after it.
     */
    private fun putAudioInChunks(audio: ByteArray) {
        var audioOffset = 0
        val buffers: Int = audio.size / chunkSize
        val remain = audio.size % chunkSize
        if (buffers > 0) {
            val container = ByteArray(chunkSize)
            for (i in 0 until buffers) {
                System.arraycopy(audio, audioOffset, container, 0, container.size)
                putAudio(container)
                audioOffset += chunkSize
                pause()
            }
        }
        if (remain > 0) {
            val container = ByteArray(remain)
            System.arraycopy(audio, audio.size - remain, container, 0, container.size)
            putAudio(container)
        }
    }

    private fun streamFile(path: String) {
        var stream: FileInputStream? = null
        try {
            val file = File(path)
            if (file.exists()) {
                stream = FileInputStream(file)
                val buffer = ByteArray(chunkSize)
                var read = stream.read(buffer)
                while (read > 0) {
                    // copyOf(read) trims a partial read, so no stale bytes from the previous chunk
                    // are sent.
                    putAudio(buffer.copyOf(read))
                    pause()
                    read = stream.read(buffer)
                }
            }
        } catch (e: IOException) {
            MSLogger.e(e, TAG, "exception")
        } finally {
            try {
                stream?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    private fun pause() {
        try {
            Thread.sleep(100)
        } catch (e: TimeoutException) {
            e.printStackTrace()
        }
    }
}
