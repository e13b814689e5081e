/*
 * Follows one Authentication through a token's life. There is no token at first; then a
 * synchronous fetch, reuse of the cached token and a forced renewal. After six minutes the token
 * expires, and a fresh fetch follows on screen-on and again when the network returns. Each new
 * token is expected to differ from the one before, which is how the test tells a fetch from reuse.
 */
package com.fenrorex.microsoft.token

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import com.fenrorex.universal.network.Network
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import stubs.CloudStandIn

@RunWith(RobolectricTestRunner::class)
class AuthenticationTest {

    /**
     * Polls every 20 ms for up to 20 seconds. If no token comes, the !! throws and fails the test.
     */
    private fun awaitToken(authentication: Authentication): String {
        val deadline = System.currentTimeMillis() + 20000
        while (!authentication.hasSynthesisToken() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        return authentication.getSynthesisToken()!!
    }

    /** One test: the token is the process's, and Surefire gives this class a process of its own. */
    @Test
    fun fetchesReusesRenewsAndRefreshes() {
        CloudStandIn.start()
        val context = RuntimeEnvironment.getApplication()
        Network.start(context)
        val authentication = Authentication.build(context)
        assertFalse(authentication.hasSynthesisToken())

        val first = authentication.getSynthesisTokenSynch()
        assertNotNull(first)
        // Without the flag, a second call returns the cached token, while passing true forces a
        // new fetch.
        assertEquals(first, authentication.getSynthesisTokenSynch())
        val renewed = authentication.getSynthesisTokenSynch(true)
        assertNotEquals(first, renewed)

        // Six minutes of deep sleep expire it too; the screen turning on fetches a new one.
        ShadowSystemClock.simulateDeepSleep(Duration.ofMinutes(6))
        // simulateDeepSleep advances elapsed realtime but not uptime. The expiry therefore cannot
        // rest on uptime alone.
        assertFalse(authentication.hasSynthesisToken())
        context.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        // Idling the main looper delivers the broadcast, and awaitToken then polls for the token
        // it brings.
        shadowOf(Looper.getMainLooper()).idle()
        val onScreen = awaitToken(authentication)
        assertNotEquals(renewed, onScreen)

        // And so does the network coming back.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6))
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Calls onAvailable on every callback registered with the shadow ConnectivityManager, as
        // if the network came back. Idling the main looper for 500 ms then lets work those
        // callbacks post, even delayed, run.
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(connectivity.activeNetwork!!) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertNotEquals(onScreen, awaitToken(authentication))
    }
}
