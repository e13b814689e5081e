package com.fenrorex.universal.translate

import com.fenrorex.universal.entity.translate.TransResult

/**
 * A text translation engine; from and to are language ids of the config.
 */
interface ITranslate {
    fun translate(session: Int, query: String, from: Int, to: Int): TransResult

    fun onDestroy()

    fun retryCount(count: Int)
}
