/*
 * Checks CharUtils's text helpers on plain JUnit, with no Android runtime. It covers detecting
 * punctuation and curly quotes, round-tripping text through backslash-u escapes, and escaping
 * symbols while letters and spaces are left as they are.
 */
package com.fenrorex.microsoft.translate

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CharUtilsTest {

    @Test
    fun findsPunctuationAndCurlyQuotes() {
        assertTrue(CharUtils.isSymbol("Hi, you"))
        assertTrue(CharUtils.isSymbol("\u201cquoted\u201d"))
        assertFalse(CharUtils.isSymbol("  plain words  "))
        assertFalse(CharUtils.isSymbol("   "))
        assertFalse(CharUtils.isSymbol(null))
    }

    @Test
    fun encodesAndDecodesUnicodeEscapes() {
        // Each character becomes four lowercase hex digits, H as 0048 and i as 0069, including one
        // beyond ASCII.
        assertEquals("\\u0048\\u0069\\u4f60", CharUtils.gbEncoding("Hi你"))
        assertEquals("Hi你", CharUtils.decodeUnicode(CharUtils.gbEncoding("Hi你")))
        assertEquals("Hola, mundo!", CharUtils.decodeUnicode("Hola\\u002c mundo\\U0021"))
    }

    @Test
    fun escapesOnlyTheSymbols() {
        // Only the comma and the exclamation mark are escaped.
        assertEquals("Hi\\u002c you\\u0021", CharUtils.decodeString("Hi, you!"))
        assertEquals("", CharUtils.decodeString(""))
        // An Arabic comma is U+060C: four digits, as the decoder reads them.
        assertEquals("a\\u060c b", CharUtils.decodeString("a\u060c b"))
    }
}
