/*
 * Checks that when the token fetch started by MicrosoftSynthesis cannot reach the network, the
 * requested session gets exactly one onError, carrying the HTTP status 401. The proxy properties
 * and the failed token stay in place for the whole process, which is why this case has a class of
 * its own.
 */
package com.fenrorex.microsoft.speech

import com.fenrorex.universal.speech.ISynthesisCallback
import com.fenrorex.universal.speech.SynthesisData
import com.fenrorex.universal.utils.ConfigUtils
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A process of its own (Surefire forks one per class), in which no token can be fetched. */
@RunWith(RobolectricTestRunner::class)
class MicrosoftSynthesisWithoutTokenTest {

    @Test
    fun aFailedTokenFetchIsReportedAsAnError() {
        // No network: HTTPS goes through a proxy port where nothing listens.
        val closedPort = ServerSocket(0).use { it.localPort }
        // Port 0 gave a free port that was closed at once, so HTTPS connections through this proxy
        // are refused. Both properties are set before the engine is built, because building it
        // starts the token fetch.
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", closedPort.toString())
        val context = RuntimeEnvironment.getApplication()
        val errors = CopyOnWriteArrayList<String>()
        val synthesis = MicrosoftSynthesis(context).callback(object : ISynthesisCallback {
            override fun onStarted(sessionId: Int) {}

            override fun onFinished() {}

            override fun onError(sessionId: Int, error: Int) {
                errors.add("$sessionId $error")
            }

            override fun onPCMAudio(audio: ByteArray) {}
        })
        synthesis.startSynthesis(SynthesisData(1, "Where is the station?", ConfigUtils.getLanguage(context, 0)!!))
        val deadline = System.currentTimeMillis() + 20000
        // Polls for up to 20 seconds, and the assert then expects a single error, for session 1.
        while (errors.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertEquals(listOf("1 401"), errors)
    }
}
