/*
 * Runs the example through JUnitCore so Robolectric can supply an Android application off a
 * device, and the process exits 0 only when that run succeeded. ExampleApp chains the three
 * engines: first the translations, then a synthesized sentence whose PCM feeds the recognition
 * modes. Its waits end on timeouts instead of failing, so a slow or missing reply shows up as
 * printed errors or missing lines.
 */
package com.fenrorex.example

import com.fenrorex.microsoft.TokenManager
import com.fenrorex.microsoft.recognizer.MicrosoftRecognition
import com.fenrorex.microsoft.speech.MicrosoftSynthesis
import com.fenrorex.microsoft.token.Authentication
import com.fenrorex.microsoft.translate.MicrosoftTranslate2
import com.fenrorex.universal.common.Constant
import com.fenrorex.universal.network.Network
import com.fenrorex.universal.speech.IRecognition
import com.fenrorex.universal.speech.IRecognitionCallback
import com.fenrorex.universal.speech.ISynthesisCallback
import com.fenrorex.universal.speech.ITTSAudioCallback
import com.fenrorex.universal.speech.RecognitionResult
import com.fenrorex.universal.speech.SynthesisData
import com.fenrorex.universal.utils.ConfigUtils
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAudioRecord
import stubs.CloudStandIn

/**
 * Starts the example: Robolectric hosts it as it would a test.
 */
fun main() {
    // JUnitCore honours the class's @RunWith, which sets up the Robolectric environment.
    val result = JUnitCore.runClasses(ExampleApp::class.java)
    result.failures.forEach { println("FAILED: ${it.trace}") }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

/**
 * The app's part: it starts the cloud stand-in, hands Network its context, creates the three engines and
 * prints each call's input and result.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleApp {
    private val context = RuntimeEnvironment.getApplication()
    private val english = ConfigUtils.getLanguage(context, 0)!!

    @Test
    fun run() {
        CloudStandIn.start()
        // CloudStandIn starts and Network gets the context before any engine is created.
        Network.start(context)
        translate()
        val speech = speak("What time is it?")
        recognize(speech)
    }

    private fun translate() {
        val translate = MicrosoftTranslate2(context)
        waitFor { TokenManager.build(context).hasTranslateToken() }
        // Each pair is a text and a target language id. As the tests show, 24 is Spanish and 99
        // has no mapping, so the third gives an error code and null results.
        for ((text, to) in listOf("Where is the station" to 24, "Good morning, my friend." to 24, "Hello" to 99)) {
            val result = translate.translate(1, text, 0, to)
            // results may be null, and then the printed list reads null.
            println("translate \"$text\" from language 0 to $to: code ${result.code}, ${result.results?.map { it?.text }}")
        }
    }

    private fun speak(text: String): ByteArray {
        val done = CountDownLatch(1)
        // Keeps only the latest PCM chunk. A sentence this short is expected to arrive as one
        // chunk.
        var pcm = ByteArray(0)
        val synthesis = MicrosoftSynthesis(context)
        synthesis.callback(object : ISynthesisCallback {
            override fun onStarted(sessionId: Int) = println("synthesis $sessionId: playing")

            override fun onFinished() = done.countDown()

            override fun onError(sessionId: Int, error: Int) = println("synthesis $sessionId: error $error")

            override fun onPCMAudio(audio: ByteArray) {
                pcm = audio
                println("synthesis: ${audio.size} bytes of PCM")
            }
        }).ttsAudioCallback(object : ITTSAudioCallback {
            override fun onTTSAudio(sessionId: Int, format: Int, path: String) = println("synthesis $sessionId: audio written to $path")
        })
        // Creating the engine starts the token fetch, so the synthesis waits for the token before
        // it starts.
        waitFor { Authentication.build(context).hasSynthesisToken() }
        println("speak \"$text\"")
        synthesis.startSynthesis(SynthesisData(2, text, english))
        // Waits at most 30 seconds. On timeout the engine is still destroyed, and whatever PCM
        // arrived, possibly none, is returned.
        done.await(30, TimeUnit.SECONDS)
        synthesis.destroy()
        return pcm
    }

    private fun recognize(speech: ByteArray) {
        // One second of silence, 32000 bytes, follows the speech, so each mode hears a pause after
        // the phrase.
        val clip = speech + ByteArray(32000)
        val chunks = clip.asList().chunked(3200).map { it.toByteArray() }
        listen("stream mode") {
            startRecognition(1, english)
            chunks.forEach { writeStreamAudio(it) }
            // Three seconds give results time to come before the stop, whose last result then ends
            // listen's wait.
            Thread.sleep(3000)
            stopRecognition()
        }
        listen("short mode") {
            startRecognition(0, english)
            // Step 1 begins and step 2 carries each chunk. Step 3, with 3200 zero bytes, closes
            // the utterance on 100 ms of silence.
            writeShortAudio(1, 3, null)
            chunks.forEach {
                writeShortAudio(2, 3, it)
                Thread.sleep(20)
            }
            writeShortAudio(3, 3, ByteArray(3200))
        }
        listen("a whole clip") {
            startRecognition(0, english)
            // The clip without the added silence goes in one call.
            writeShortAudio(0, 4, speech)
        }
        listen("a file") {
            // Reads whatever audio lies at Constant.PATH_SYNTHESIS_AUDIO, with no startRecognition
            // first.
            writeFileAudio(5, Constant.PATH_SYNTHESIS_AUDIO)
        }
        var played = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                // 32 bytes are a millisecond at 16 kHz, 16-bit mono, so the sleep paces reads in
                // real time: a 3200-byte read takes 100 ms.
                Thread.sleep(sizeInBytes / 32L)
                // Once the clip is used up, reads return full buffers of zeros, like a silent
                // microphone.
                val count = minOf(sizeInBytes, clip.size - played).coerceAtLeast(0)
                System.arraycopy(clip, played, audioData, offsetInBytes, count)
                audioData.fill(0, offsetInBytes + count, offsetInBytes + sizeInBytes)
                played += count
                return sizeInBytes
            }
        })
        listen("the microphone") {
            audioSourceBy(0).startRecognition(0, english)
            writeShortAudio(1, 6, null)
            // Four seconds cover the spoken phrase and its second of silence before the stop.
            Thread.sleep(4000)
            stopRecognition()
        }
    }

    /** Runs one recognition and prints its results until the last, or for five seconds. */
    private fun listen(how: String, feed: IRecognition.() -> Unit) {
        val last = CountDownLatch(1)
        val recognition = MicrosoftRecognition(context).languageSwitcher(english).callback(object : IRecognitionCallback {
            override fun onBeginSpeech() {}

            override fun onEndSpeech() {}

            override fun onResult(result: RecognitionResult) {
                println("recognize $how: \"${result.text}\" (stream ${result.isStream()}, last ${result.last})")
                if (result.last) last.countDown()
            }

            override fun onVolume(volume: Int) {}

            override fun onError(code: Int) = println("recognize $how: error $code")
        })
        // feed runs with the new engine as its receiver, so each call it makes goes to this
        // engine.
        recognition.feed()
        // Waits for a result marked last or for five seconds, whichever comes first. The engine is
        // destroyed either way.
        last.await(5, TimeUnit.SECONDS)
        recognition.destroy()
    }

    /**
     * Unlike the tests' version, this one does not assert: after 20 seconds it returns and the
     * example goes on.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20000
        while (!condition() && System.currentTimeMillis() < deadline) Thread.sleep(20)
    }
}
