/*
 * Parses the resource with Gson on the first lookup, then answers every lookup by engine number
 * and language id from that parsed tree. Each lookup takes the first match in list order, so a
 * later entry repeating an id is never returned. A lookup gives null when nothing matches.
 */
package com.fenrorex.universal.utils

import android.content.Context
import com.fenrorex.universal.entity.language.Language
import com.google.gson.Gson
import java.io.InputStreamReader

/**
 * Reads the languages and, for each engine, its keys and its synthesis and recognition codes from
 * config.json beside this class. Engine 2 is Microsoft.
 */
object ConfigUtils {

    class Config(val languages: List<Language>, val engines: List<Engine>)

    class Engine(val engine: Int, val key: Keys?, val synthesis: List<SynthesisISO>?, val recognition: List<RecognizeISO>?)

    class Keys(val translate: Key?, val synthesis: Key?)

    class Key(val key: String?)

    /**
     * gender 1 is male, 2 female.
     */
    class SynthesisISO(val languageId: Int, val language: String, val voicer: String?, val gender: Int)

    class RecognizeISO(val languageId: Int, val language: String)

    private val config: Config by lazy {
        /**
         * A missing resource makes the non-null assertion throw; lazy then stores no value, so the
         * next lookup tries the read again.
         */
        InputStreamReader(ConfigUtils::class.java.getResourceAsStream("config.json")!!, Charsets.UTF_8).use {
            Gson().fromJson(it, Config::class.java)
        }
    }

    private fun engine(engine: Int): Engine? = config.engines.firstOrNull { it.engine == engine }

    fun getLanguage(context: Context, languageId: Int): Language? = config.languages.firstOrNull { it.id == languageId }

    fun getKey(context: Context, engine: Int): Keys? = engine(engine)?.key

    /**
     * Null when the engine is absent, has no synthesis list, or has none for this language id.
     */
    fun getSynthesisISO(context: Context, engine: Int, languageId: Int): SynthesisISO? =
        engine(engine)?.synthesis?.firstOrNull { it.languageId == languageId }

    fun getRecognizeISO(context: Context, engine: Int, languageId: Int): RecognizeISO? =
        engine(engine)?.recognition?.firstOrNull { it.languageId == languageId }
}
