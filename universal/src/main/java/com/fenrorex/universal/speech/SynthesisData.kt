/*
 * Carries one text to speak, with its session id and language.
 */
package com.fenrorex.universal.speech

import com.fenrorex.universal.entity.language.Language

data class SynthesisData(val sessionId: Int, val text: String, val language: Language)
