package com.fenrorex.microsoft.entity

/**
 * One element of a Translator v3 reply: the translations of one text, each with its target
 * language.
 */
class ResponeBody(val translations: List<Translation>) {

    class Translation(val text: String, val to: String)
}
