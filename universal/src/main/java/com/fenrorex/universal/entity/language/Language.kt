package com.fenrorex.universal.entity.language

/**
 * One language of the config: its id, its recognition code and, where it has one, its code at
 * each translation engine.
 */
data class Language(val id: Int, val recognition: Recognition, val translate: Translate? = null) {

    data class Recognition(val language: String)

    data class Translate(val microsoft: String?)
}
