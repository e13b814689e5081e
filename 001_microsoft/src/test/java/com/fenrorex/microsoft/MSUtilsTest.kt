/*
 * Checks how MSUtils picks a speech region from the default locale's country, and that the key
 * getters agree with the URL getters. Each case changes the default locale, so tearDown puts back
 * the locale saved when the test object was created and leaves later tests unaffected.
 */
package com.fenrorex.microsoft

import com.fenrorex.device.KeyImpl
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MSUtilsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val locale = Locale.getDefault()

    @After
    fun tearDown() {
        Locale.setDefault(locale)
    }

    /**
     * Only the country varies here; the language is English in every case.
     */
    private fun regionOf(country: String): String {
        Locale.setDefault(Locale("en", country))
        return MSUtils.getRegion(context)
    }

    @Test
    fun picksTheRegionOfTheDeviceCountry() {
        assertEquals("westeurope", regionOf("FR"))
        // The locale gives the code in upper case, whatever case it was made with.
        assertEquals("westeurope", regionOf("De"))
        assertEquals("northeurope", regionOf("UKR"))
        assertEquals("eastus", regionOf("US"))
        assertEquals("southeastasia", regionOf("SG"))
        // ZZ, a code no country uses, is expected to give eastasia.
        assertEquals("eastasia", regionOf("ZZ"))
    }

    @Test
    fun theKeyBelongsToTheRegionOfTheLastUrl() {
        Locale.setDefault(Locale.GERMANY)
        // With a German locale, the synthesis URL is westeurope and so is its key. With a US
        // locale, both keys follow the eastus token URL.
        assertEquals(MSConstant.TTS_PATH_WESTEUROPE, MSUtils.getSynthesisUrl(context))
        assertEquals(KeyImpl.getMicrosoftSpeechWE(), MSUtils.getSynthesisKey(context))
        Locale.setDefault(Locale.US)
        assertEquals(MSConstant.TOKEN_PATH_EASTUS, MSUtils.getTokenUrl(context))
        assertEquals(KeyImpl.getMicrosoftSpeechEUS(), MSUtils.getRecognitionKey(context))
        assertEquals(KeyImpl.getMicrosoftSpeechEUS(), MSUtils.getSynthesisKey(context))
    }
}
