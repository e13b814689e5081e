/*
 * Exercises MicrosoftRecognition in stream mode, short mode, on a file and from the microphone,
 * with speech generated by espeak-ng, so these tests need that program on the path. One callback
 * records begin, end, volume, error codes and results in a single list, in arrival order.
 * nextResult walks that list and hands out each non-empty result once. Each test builds its own
 * engine with English set and destroys it in tearDown. The session test drives StreamRecognizer
 * directly.
 */
package com.fenrorex.microsoft.recognizer

import com.fenrorex.universal.speech.IRecognitionCallback
import com.fenrorex.universal.speech.RecognitionResult
import com.fenrorex.universal.utils.ConfigUtils
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class MicrosoftRecognitionTest {
    private val context = RuntimeEnvironment.getApplication()
    private val english = ConfigUtils.getLanguage(context, 0)!!
    private val events = CopyOnWriteArrayList<Any>()
    private val recognition = MicrosoftRecognition(context).languageSwitcher(english).callback(object : IRecognitionCallback {
        override fun onBeginSpeech() {
            events.add("begin")
        }

        override fun onEndSpeech() {
            events.add("end")
        }

        override fun onResult(result: RecognitionResult) {
            events.add(result)
        }

        override fun onVolume(volume: Int) {
            events.add("volume")
        }

        override fun onError(code: Int) {
            events.add(code)
        }
    })

    @After
    fun tearDown() {
        recognition.destroy()
    }

    /**
     * Counts the results already handed out, so successive nextResult calls return successive
     * results.
     */
    private var resultsTaken = 0

    /** The next result with text; null if none comes in time. */
    private fun nextResult(seconds: Long = 30): RecognitionResult? {
        val deadline = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < deadline) {
            // Results with empty text are skipped and do not count toward resultsTaken.
            val results = events.filterIsInstance<RecognitionResult>().filter { it.text.isNotEmpty() }
            if (results.size > resultsTaken) return results[resultsTaken++]
            Thread.sleep(20)
        }
        return null
    }

    /**
     * 3200 bytes are 100 ms of 16 kHz, 16-bit mono audio. The last chunk may be shorter.
     */
    private fun chunks(pcm: ByteArray) = pcm.asList().chunked(3200).map { it.toByteArray() }

    @Test
    fun streamModeGivesResultsWhileStreamingAndTheLastAfterStop() {
        // Mode 1 is stream mode, as isStream on its results shows. Mode 0 is short mode.
        recognition.startRecognition(1, english)
        // The second of silence after the phrase lets a result come while streaming goes on,
        // before any stop.
        chunks(speech("what time is it") + silence(1.0)).forEach { recognition.writeStreamAudio(it) }
        val during = nextResult()!!
        assertTrue(during.text, during.text.contains("time"))
        assertTrue(during.isStream())
        // A result given mid-stream is not the last one.
        assertFalse(during.last)

        chunks(speech("where is the station")).forEach { recognition.writeStreamAudio(it) }
        // The pause lets the second phrase reach the recognizer before the stop, so its result is
        // the last one.
        Thread.sleep(500)
        recognition.stopRecognition()
        val after = nextResult()!!
        assertTrue(after.text, after.text.contains("station"))
        assertTrue(after.isStream())
        assertTrue(after.last)
    }

    @Test
    fun shortModeHearsPushedAudioBetweenBeginAndEnd() {
        recognition.startRecognition(0, english)
        // The first argument marks the step. Step 1 carries no audio, and begin is reported before
        // the call returns. Step 2 carries audio, and step 3 carries the final chunk.
        recognition.writeShortAudio(1, 3, null)
        assertEquals(listOf("begin"), events)
        // The 0.2 s of silence is 6400 bytes, so the last chunk, sent apart with step 3, ends in
        // silence.
        val pcm = chunks(speech("where is the station") + silence(0.2))
        pcm.dropLast(1).forEach {
            recognition.writeShortAudio(2, 3, it)
            // 20 ms between 100 ms chunks pushes the audio faster than real time.
            Thread.sleep(20)
        }
        // The pause lets the earlier chunks be processed before the final one arrives.
        Thread.sleep(500)
        recognition.writeShortAudio(3, 3, pcm.last())
        val result = nextResult()!!
        assertTrue(result.text, result.text.contains("station"))
        assertFalse(result.isStream())
        assertTrue(result.last)
        // Short mode is expected to report volume and end besides the result.
        assertTrue(events.contains("volume"))
        assertTrue(events.contains("end"))
    }

    @Test
    fun shortModeHearsAWholeClip() {
        recognition.startRecognition(0, english)
        // Step 0 passes a whole clip in one call, without the begin and end steps.
        recognition.writeShortAudio(0, 4, speech("what time is it"))
        val result = nextResult()!!
        assertTrue(result.text, result.text.contains("time"))
    }

    @Test
    fun recognizesAFile() {
        val file = File.createTempFile("speech", ".pcm").apply { writeBytes(speech("where is the station")) }
        // No startRecognition comes first. The file holds raw PCM with no WAV header.
        recognition.writeFileAudio(5, file.path)
        val result = nextResult()!!
        assertTrue(result.text, result.text.contains("station"))
    }

    @Test
    fun recognizesTheMicrophone() {
        val clip = speech("what time is it")
        var played = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            // Copies the clip into each AudioRecord read and pads with zeros once it runs out.
            // Every read reports a full buffer, and the 10 ms sleep paces the reads.
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                Thread.sleep(10)
                val count = minOf(sizeInBytes, clip.size - played).coerceAtLeast(0)
                System.arraycopy(clip, played, audioData, offsetInBytes, count)
                audioData.fill(0, offsetInBytes + count, offsetInBytes + sizeInBytes)
                played += count
                return sizeInBytes
            }
        })
        // audioSourceBy(0) makes the engine read from AudioRecord, fed here by the shadow source.
        // Step 1 then opens the recording without audio of its own.
        recognition.audioSourceBy(0).startRecognition(0, english)
        recognition.writeShortAudio(1, 6, null)
        val result = nextResult()!!
        assertTrue(result.text, result.text.contains("time"))
        ShadowAudioRecord.clearSource()
    }

    @Test
    fun audioOutsideARecognitionReachesNoRecognizer() {
        val clip = speech("what time is it")
        // Audio written before any start and after the stop must give no result within five
        // seconds.
        recognition.writeStreamAudio(clip)
        recognition.writeShortAudio(0, 7, clip)
        recognition.startRecognition(1, english)
        recognition.stopRecognition()
        recognition.writeStreamAudio(clip)
        recognition.writeShortAudio(0, 7, clip)
        assertNull(nextResult(5))
    }

    @Test
    fun aSessionBeginsAndEnds() {
        val sessions = CopyOnWriteArrayList<String>()
        // mCallback is set directly. One start, one clip and one stop are expected to give begin
        // and end for session 0.
        val recognizer = StreamRecognizer(context, english)
        recognizer.mCallback = object : ICallback {
            override fun onError(code: Int) {}

            override fun onSessionBegin(session: Int) {
                sessions.add("begin $session")
            }

            override fun onSessionEnd(session: Int) {
                sessions.add("end $session")
            }

            override fun onResult(result: RecognitionResult) {}

            override fun onVolume(volume: Int) {}
        }
        recognizer.startRecognizer()
        recognizer.putAudio(speech("what time is it"))
        recognizer.stopRecognizer()
        val deadline = System.currentTimeMillis() + 30000
        while (sessions.size < 2 && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertEquals(listOf("begin 0", "end 0"), sessions)
    }

    @Test
    fun aLanguageWithNoModelIsABadRequest() {
        val spanish = ConfigUtils.getLanguage(context, 24)!!
        recognition.startRecognition(1, spanish)
        // Spanish recognition is expected to end in a single 5022 error within two seconds, with
        // no begin, volume or result.
        Thread.sleep(2000)
        assertEquals(listOf(5022), events)
    }

    companion object {
        /** 16 kHz 16-bit mono PCM of the text, spoken by espeak-ng. */
        fun speech(text: String): ByteArray {
            val wav = File.createTempFile("speech", ".wav")
            // Uses the klatt variant of the en-us voice, and -w writes a WAV file instead of
            // playing the speech.
            val espeak = ProcessBuilder("espeak-ng", "-v", "en-us+klatt", "-w", wav.path, text).start()
            check(espeak.waitFor() == 0) { "espeak-ng failed" }
            // Converts whatever espeak-ng wrote to 16 kHz, 16-bit, signed, little-endian mono.
            // Reading the stream leaves raw PCM without the header.
            val pcm = AudioSystem.getAudioInputStream(AudioFormat(16000f, 16, 1, true, false), AudioSystem.getAudioInputStream(wav))
            return pcm.use { it.readAllBytes() }.also { wav.delete() }
        }

        /**
         * 32000 bytes a second, so silence(1.0) is 32000 zero bytes. Fractions of a byte are
         * dropped.
         */
        fun silence(seconds: Double) = ByteArray((seconds * 32000).toInt())
    }
}
