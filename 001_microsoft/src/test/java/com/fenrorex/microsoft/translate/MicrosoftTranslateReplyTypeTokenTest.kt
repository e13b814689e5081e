/*
 * Parses a two-element Translator v3 reply with plain Gson through
 * MicrosoftTranslateReplyTypeToken. It checks that detectedLanguage, which ResponeBody does not
 * declare, is skipped and that the translations keep their order.
 */
package com.fenrorex.microsoft.translate

import com.fenrorex.microsoft.entity.ResponeBody
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Test

class MicrosoftTranslateReplyTypeTokenTest {

    @Test
    fun readsATranslatorV3Reply() {
        val reply = """[{"detectedLanguage":{"language":"en","score":1.0},
            "translations":[{"text":"Hola","to":"es"},{"text":"Bonjour","to":"fr"}]},
            {"translations":[{"text":"Adiós","to":"es"}]}]"""
        val bodies: List<ResponeBody> = Gson().fromJson(reply, MicrosoftTranslateReplyTypeToken().type)
        assertEquals(2, bodies.size)
        assertEquals(listOf("Hola" to "es", "Bonjour" to "fr"), bodies[0].translations.map { it.text to it.to })
        assertEquals("Adiós", bodies[1].translations[0].text)
    }
}
