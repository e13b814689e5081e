package com.fenrorex.universal.speech

import com.fenrorex.universal.entity.language.Language

/**
 * stream marks a result of continuous recognition; last marks the final result of a recognition.
 */
class RecognitionResult(val language: Language, val text: String, val session: Int, private var stream: Boolean, val last: Boolean) {

    fun isStream(): Boolean = stream

    fun setStream(stream: Boolean) {
        this.stream = stream
    }
}
