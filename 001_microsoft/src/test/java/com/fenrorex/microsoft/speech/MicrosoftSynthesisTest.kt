/*
 * Drives MicrosoftSynthesis against CloudStandIn and records three things: the callback events in
 * order, the PCM chunks from onPCMAudio, and each file reported by onTTSAudio as its session with
 * the bytes read from it. The lists are copy-on-write because the callbacks arrive on other
 * threads while the test thread polls them. setUp waits until Authentication holds a synthesis
 * token. Each test then waits on a condition over the recorded lists before asserting.
 */
package com.fenrorex.microsoft.speech

import com.fenrorex.microsoft.token.Authentication
import com.fenrorex.universal.speech.ISynthesisCallback
import com.fenrorex.universal.speech.ITTSAudioCallback
import com.fenrorex.universal.speech.SynthesisData
import com.fenrorex.universal.utils.ConfigUtils
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.CloudStandIn

@RunWith(RobolectricTestRunner::class)
class MicrosoftSynthesisTest {
    private val events = CopyOnWriteArrayList<Any>()
    private val audio = CopyOnWriteArrayList<ByteArray>()
    private val files = CopyOnWriteArrayList<Pair<Int, ByteArray>>()
    private lateinit var synthesis: MicrosoftSynthesis

    @Before
    fun setUp() {
        CloudStandIn.start()
        synthesis = MicrosoftSynthesis(context)
        synthesis.callback(object : ISynthesisCallback {
            override fun onStarted(sessionId: Int) {
                events.add("started $sessionId")
            }

            override fun onFinished() {
                events.add("finished")
            }

            override fun onError(sessionId: Int, error: Int) {
                events.add("error $sessionId $error")
            }

            override fun onPCMAudio(audio: ByteArray) {
                this@MicrosoftSynthesisTest.audio.add(audio)
            }
        }).ttsAudioCallback(object : ITTSAudioCallback {
            override fun onTTSAudio(sessionId: Int, format: Int, path: String) {
                files.add(sessionId to File(path).readBytes())
            }
        })
        // Creating the engine starts a token fetch; a synthesis meanwhile would go without one.
        waitFor { Authentication.build(context).hasSynthesisToken() }
    }

    /**
     * Polls every 20 ms for up to 20 seconds, then asserts the condition once more, so a timeout
     * fails the test instead of letting it go on.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20000
        while (!condition() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertTrue(condition())
    }

    /**
     * languageId picks the language through ConfigUtils. 0 is the language used for the English
     * sentences, and 2 is the Japanese case.
     */
    private fun say(session: Int, text: String, languageId: Int = 0) =
        SynthesisData(session, text, ConfigUtils.getLanguage(context, languageId)!!)

    @Test
    fun speaksASentenceThroughThePlayer() {
        synthesis.startSynthesis(say(1, "Where is the station?"))
        waitFor { events.contains("finished") }
        // With autoPlay left on, one sentence gives onStarted for its session and then onFinished,
        // with no error between them.
        assertEquals(listOf("started 1", "finished"), events)
        // 32000 bytes are a second of speech.
        assertEquals(1, audio.size)
        // At that rate, 16000..160000 allows from half a second to five seconds of audio in the
        // single chunk.
        assertTrue(audio[0].size in 16000..160000)
    }

    @Test
    fun sendsALongTextInChunksInOrder() {
        // 27 characters repeated 34 times make 918, plus 8 for "Goodbye.", 926 in all. The engine
        // is expected to speak this as a long chunk followed by a short one.
        val long = "The weather is nice today. ".repeat(34) + "Goodbye."
        synthesis.autoPlay(false).startSynthesis(say(2, long))
        waitFor { events.size == 2 }
        // autoPlay(false) gives no onStarted, but each chunk still ends with onFinished.
        assertEquals(listOf("finished", "finished"), events)
        assertEquals(2, audio.size)
        // The first chunk holds nearly all the text, so its audio is more than five times the
        // second's. The last file belongs to session 2 and holds the same bytes as the last PCM
        // chunk.
        assertTrue(audio[0].size > 5 * audio[1].size)
        assertEquals(2, files.last().first)
        assertArrayEquals(audio[1], files.last().second)
    }

    @Test
    fun startReplacesTheRestOfALongText() {
        synthesis.autoPlay(false).ttsAudioCallback(object : ITTSAudioCallback {
            override fun onTTSAudio(sessionId: Int, format: Int, path: String) {
                files.add(sessionId to File(path).readBytes())
                // Starting session 10 from inside session 9's first file callback is expected to
                // drop 9's second chunk, so files come from 9 once and then from 10.
                if (sessionId == 9) synthesis.startSynthesis(say(10, "What time is it?"))
            }
        })
        synthesis.startSynthesis(say(9, "The weather is nice today. ".repeat(34) + "Goodbye."))
        waitFor { files.any { it.first == 10 } }
        assertEquals(listOf(9, 10), files.map { it.first })
    }

    @Test
    fun stopDropsWhatWaits() {
        synthesis.autoPlay(false)
        (3..5).forEach { synthesis.putSynthesis(say(it, "Where is the station?")) }
        // The stop comes right after sessions 3 to 5 are queued. The test only demands that 4 and
        // 5 give no file, since 3 may already have begun. Session 6, queued after the stop, must
        // still be spoken.
        synthesis.stopSynthesis()
        synthesis.putSynthesis(say(6, "What time is it?"))
        waitFor { files.any { it.first == 6 } }
        assertTrue(files.none { it.first == 4 || it.first == 5 })
    }

    @Test
    fun refusesTextItCannotSpeak() {
        // Empty text is expected to be refused with the same code as a language that has no
        // synthesis config.
        synthesis.startSynthesis(say(7, ""))
        // Japanese has no synthesis config.
        synthesis.putSynthesis(say(8, "こんにちは", 2))
        waitFor { events.size == 2 }
        assertEquals(listOf("error 7 5017", "error 8 5017"), events)
    }

    companion object {
        /** The first test's application: the engine keeps the context it was first built with. */
        private val context by lazy { RuntimeEnvironment.getApplication() }
    }
}
