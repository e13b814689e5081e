package com.fenrorex.universal.utils

import kotlin.math.log10
import kotlin.math.sqrt

object Utils {

    /**
     * The loudness of 16-bit little-endian PCM in decibels above one sample step: 0 for silence,
     * about 90 for full scale.
     */
    fun volumeMeasure(pcm16: ByteArray): Int {
        val samples = pcm16.size / 2
        if (samples == 0) return 0
        var sum = 0.0
        for (i in 0 until samples) {
            val sample = (pcm16[2 * i].toInt() and 0xff) or (pcm16[2 * i + 1].toInt() shl 8)
            sum += sample.toDouble() * sample
        }
        val rms = sqrt(sum / samples)
        return if (rms < 1) 0 else (20 * log10(rms)).toInt()
    }
}
