package com.fenrorex.microsoft.recognizer

import android.annotation.TargetApi
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Build
import android.support.annotation.RequiresApi
import com.fenrorex.microsoft.log.MSLogger
import com.microsoft.cognitiveservices.speech.audio.AudioStreamFormat
import com.microsoft.cognitiveservices.speech.audio.PullAudioInputStreamCallback

class MicrophoneStream : PullAudioInputStreamCallback() {

    val format: AudioStreamFormat

    private var audioRecord: AudioRecord? = null

    init {
        // This must match initAudioRecord: 16 kHz, 16-bit PCM, mono.
        format = AudioStreamFormat.getWaveFormatPCM(16000, 16.toShort(), 1.toShort())
        // Below API 23, which brought AudioRecord.Builder, audioRecord stays null and nothing is
        // recorded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            initAudioRecord()
        } else {
            MSLogger.w("sdk version is too low")
        }
    }

    override fun read(bytes: ByteArray): Int {
        // Reads up to bytes.size bytes and returns the count that AudioRecord reports; 0 without
        // a recorder.
        return audioRecord?.read(bytes, 0, bytes.size) ?: 0
    }

    /**
     * After release, audioRecord is null, so read gives 0 and close does nothing.
     */
    override fun close() {
        audioRecord?.release()
        audioRecord = null
        MSLogger.d("close microphone audio")
    }

    @TargetApi(Build.VERSION_CODES.M)
    @RequiresApi(Build.VERSION_CODES.M)
    private fun initAudioRecord() {
        val audioFormat = AudioFormat.Builder()
                .setSampleRate(16000)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                .build()

        audioRecord = AudioRecord.Builder()
                .setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION)
                .setAudioFormat(audioFormat)
                .build()
        // Recording starts at construction, before the first read.
        audioRecord!!.startRecording()
    }
}
