/*
 * Runs MicrosoftTranslate2 against CloudStandIn, where language 0 is English and 24 is Spanish, as
 * the results' from and to show. translate returns a result whose code reports the outcome: 0 with
 * results on success, another code with null results otherwise. setUp waits up to ten seconds for
 * TokenManager's translate token. It does not fail if none comes.
 */
package com.fenrorex.microsoft.translate

import com.fenrorex.microsoft.TokenManager
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemClock
import stubs.CloudStandIn

@RunWith(RobolectricTestRunner::class)
class MicrosoftTranslate2Test {
    private lateinit var translate: MicrosoftTranslate2

    @Before
    fun setUp() {
        CloudStandIn.start()
        translate = MicrosoftTranslate2(RuntimeEnvironment.getApplication())
        // Creating the engine starts a token fetch; a translation meanwhile would go without one.
        val tokens = TokenManager.build(RuntimeEnvironment.getApplication())
        val deadline = System.currentTimeMillis() + 10000
        while (!tokens.hasTranslateToken() && System.currentTimeMillis() < deadline) Thread.sleep(20)
    }

    @Test
    fun translatesEnglishToSpanish() {
        // The first argument is a session id. The call returns the result directly, with each
        // entry pairing the query with its translation.
        val result = translate.translate(7, "Where is the station", 0, 24)
        assertEquals(0, result.code)
        assertEquals("en", result.from)
        assertEquals("es", result.to)
        assertEquals("Where is the station", result.results!![0]!!.query)
        assertEquals("Dónde es la canal", result.results!![0]!!.text)
    }

    @Test
    fun englishToSpanishSendsSymbolsEscapedAndDecodesTheReply() {
        val result = translate.translate(8, "Hello, my friend!", 0, 24)
        // The translator reads an escaped comma as part of the word before it, so it capitalizes the next
        // word; a plain comma gives "Hola, mi amigo!".
        assertEquals("Hola, Mi amigo!", result.results!![0]!!.text)
        // query is the text as given, not the escaped form that was sent.
        assertEquals("Hello, my friend!", result.results!![0]!!.query)
    }

    @Test
    fun otherPairsSendTheTextAsItIs() {
        // The reverse pair is sent without escaping, so the reply's comma comes back plain.
        val result = translate.translate(9, "Buenos días, amigo.", 24, 0)
        assertEquals(0, result.code)
        assertEquals("Good morning, fellow.", result.results!![0]!!.text)
    }

    @Test
    fun aTokenExpiresDuringDeepSleep() {
        val tokens = TokenManager.build(RuntimeEnvironment.getApplication())
        assertTrue(tokens.hasTranslateToken())
        // Deep sleep adds no uptime, yet six minutes of it are expected to expire the token.
        ShadowSystemClock.simulateDeepSleep(Duration.ofMinutes(6))
        assertFalse(tokens.hasTranslateToken())
    }

    @Test
    fun anUnmappedLanguageIsNotSent() {
        val result = translate.translate(10, "Hello", 0, 99)
        // A target id with no language mapping gives 59003 and no results.
        assertEquals(59003, result.code)
        assertNull(result.results)
    }

    @Test
    fun aRefusedPairGivesTheHttpStatus() {
        // The translator has no English to Chinese.
        val result = translate.translate(11, "Hello", 0, 1)
        // The service's HTTP status becomes the result code.
        assertEquals(400, result.code)
        assertNull(result.results)
    }
}
