package com.fenrorex.microsoft.translate

import com.fenrorex.microsoft.TokenManager
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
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
        val result = translate.translate(7, "Where is the station?", 0, 24)
        assertEquals(0, result.code)
        assertEquals("Where is the station?", result.results!![0]!!.query)
        assertEquals("Dónde es la canal?", result.results!![0]!!.text)
    }
}
