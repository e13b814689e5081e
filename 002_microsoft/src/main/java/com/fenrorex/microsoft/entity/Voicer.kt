/*
 * Describes a voice by language, optional mutable name and gender; cloud defaults to true.
 */
package com.fenrorex.microsoft.entity

data class Voicer(val language: String, var name: String?, val gender: String, var cloud: Boolean = true)
