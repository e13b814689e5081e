/*
 * Buffers pushed audio for the Speech SDK, which pulls it through read. putAudio appends bytes to
 * a fixed buffer and wakes waiting readers. read waits until bytes arrive or close runs, then
 * takes bytes from the front and shifts the rest down. Changes to the buffer and limit in putAudio
 * and read happen under one lock.
 */
package com.fenrorex.microsoft.recognizer

import com.fenrorex.microsoft.log.MSLogger
import com.microsoft.cognitiveservices.speech.audio.PullAudioInputStreamCallback

import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class AudioStream : PullAudioInputStreamCallback() {

    private var buffer: ByteArray = ByteArray(320000)
    /**
     * Count of buffered bytes, kept at the front of buffer from index 0 up to limit.
     */
    private var limit: Int = 0
    private var open = true

    private val lock = ReentrantLock()
    private val dataReady = lock.newCondition()

    private var readCount = 0
    private var putCount = 0

    override fun close() {
        // Cleared before signalling, so woken readers leave their wait loop and return 0.
        open = false
        lock.withLock {
            dataReady.signalAll()
        }
        MSLogger.i("audio close, read count : $readCount, put count : $putCount, limit : $limit")
    }

    override fun read(bytes: ByteArray?): Int {
        var size = 0

        if (bytes?.size ?: 0 > 0) {
            val length = bytes?.size ?: 0

            lock.withLock {

                if (readCount < 1) {
                    MSLogger.i("start read")
                }

                while (open) {
                    // Takes the smaller of the request and the buffered count: with 1000 bytes
                    // buffered and a 640-byte request, 640 bytes are returned and the other 360
                    // shift to the front.
                    val readAmount = if (length > limit) limit else length
                    if (readAmount > 0) {
                        size = readAmount
                        break
                    }
                    // The timed wait rechecks open every 200 ms, even when no signal comes.
                    dataReady.await(200L, TimeUnit.MILLISECONDS)
                }

                readCount++

                System.arraycopy(buffer, 0, bytes, 0, size)

                // Shift the unread remainder to the front of the buffer
                limit -= size
                if (limit > 0) {
                    MSLogger.i("mLimit : $limit")
                    System.arraycopy(buffer, size, buffer, 0, limit)
                }
            }

        } else {
            MSLogger.w("take audio, buffer is null")
        }

        return size
    }

    fun putAudio(bytes: ByteArray?) {
        val length = bytes?.size ?: 0
        if (length > 0) {

            lock.withLock {

                if (putCount < 1) {
                    MSLogger.i("start put")
                }

                val remaining = buffer.size - limit
                if (remaining > 0) {
                    var toAdd = 0

                    // Input that does not fit is cut: with 1000 bytes free, a 3200-byte chunk
                    // keeps 1000 bytes and drops the rest.
                    if (remaining > length) {
                        toAdd = length
                    } else {
                        MSLogger.w("AudioStream, audio overflow")
                        toAdd = remaining
                    }

                    if (toAdd > 0) {
                        putCount++
                        System.arraycopy(bytes!!, 0, buffer, limit, toAdd)
                        limit += toAdd
                    }
                }

                dataReady.signalAll()
            }
        }
    }

    /**
     * True once every buffered byte has been read.
     */
    fun isFinished() = limit <= 0
}
