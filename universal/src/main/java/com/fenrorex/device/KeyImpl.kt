/*
 * Looks up subscription keys by name from a keys.properties resource in this class's package,
 * loaded once on first use; each getter returns one named entry.
 */
package com.fenrorex.device

import java.util.Properties

/**
 * The subscription keys, read from keys.properties beside this class. The shipped values are
 * placeholders that a deployer replaces.
 */
object KeyImpl {
    /**
     * Kotlin's lazy is synchronized by default, so concurrent first calls load the file only once.
     */
    private val keys: Properties by lazy {
        Properties().apply {
            // If the resource is absent, getResourceAsStream gives null, load is skipped and the
            // Properties stays empty.
            KeyImpl::class.java.getResourceAsStream("keys.properties")?.use { load(it) }
        }
    }

    /**
     * A missing name gives "" rather than null, so with no resource every getter returns "".
     */
    private fun key(name: String): String = keys.getProperty(name, "")

    fun getMicrosoftSpeechEA(): String = key("microsoft.speech.eastasia")

    fun getMicrosoftSpeechSEA(): String = key("microsoft.speech.southeastasia")

    fun getMicrosoftSpeechEUS(): String = key("microsoft.speech.eastus")

    fun getMicrosoftSpeechWE(): String = key("microsoft.speech.westeurope")

    fun getMicrosoftSpeechNE(): String = key("microsoft.speech.northeurope")

    fun getMicrosoftSpeechWUS(): String = key("microsoft.speech.westus")

    fun getMicrosoftSpeechKey(): String = key("microsoft.speech")

    fun getMicrosoftTranslateKey(): String = key("microsoft.translate")
}
