/*
 * Groups a context, session number, language and recognition flags into one read-only value with
 * generated equality and copy.
 */
package com.fenrorex.microsoft.recognizer

import android.content.Context
import com.fenrorex.universal.entity.language.Language

/**
 * Callers may omit the last two fields, which then default to recogMode 0 and filePath null.
 */
data class Property(
        val context: Context,
        val session: Int,
        val language: Language,
        val interimResult: Boolean,
        val recogMode: Int = 0,
        val filePath: String? = null
)
