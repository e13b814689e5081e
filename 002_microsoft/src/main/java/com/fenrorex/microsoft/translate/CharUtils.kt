package com.fenrorex.microsoft.translate

import java.util.regex.Pattern

object CharUtils {

    fun isSymbol(str: String?): Boolean {
        if (str == null) {
            return false
        }
        // The pattern matches Unicode punctuation plus the curly quote marks. Leading and trailing
        // characters at or below a space are trimmed first, so a whitespace-only string leaves an
        // empty substring and yields false.
        val pattern = Pattern.compile("[\\p{P}\u2018\u2019\u201c\u201d]")
        var start = 0
        var end = str.length - 1
        while (start <= end && str[start] <= ' ') start++
        while (start <= end && str[end] <= ' ') end--
        return pattern.matcher(str.substring(start, end + 1)).find()
    }

    /**
     * Unicode 转 字符
     *
     */
    fun decodeUnicode(str: String?): String? {
        var str = str
        if (str == null || "" == str) {
            return str
        }
        val sb = StringBuffer()
        while (str != null && str.isNotEmpty()) {
            val index: Int
            index = if (str.contains("\\u") || str.contains("\\U")) {
                var idx = str.indexOf("\\u", 0)
                if (idx < 0) {
                    idx = str.indexOf("\\U", 0)
                }
                idx
            } else {
                str.length
            }
            sb.append(str.substring(0, index))
            str = str.substring(index, str.length)
            if (str.startsWith("\\u") || str.startsWith("\\U")) {
                val code = str.substring(2, 6)
                str = str.substring(6, str.length)
                val c = code.toInt(16).toChar()
                sb.append(c)
            }
        }
        return sb.toString()
    }

    fun decodeString(str: String?): String? {
        if (str == null || "" == str) {
            return str
        }
        val sb = StringBuffer()
        // Splitting on an empty regex yields one-character pieces. Any empty piece that survives
        // the trailing drop appends nothing.
        val strs = str.split("".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        for (item in strs) {
            if (isSymbol(item)) {
                sb.append(gbEncoding(item))
            } else {
                sb.append(item)
            }
        }
        return sb.toString()
    }

    /**
     * Encodes every character as a \u escape.
     *
     */
    fun gbEncoding(str: String?): String? {
        if (str == null || "" == str) {
            return str
        }
        var unicodeBytes = ""
        for (i in str.toCharArray()) {
            var hexS = Integer.toHexString(i.toInt())
            if (hexS.length < 4) {
                hexS = hexS.padStart(4, '0')
            }
            unicodeBytes = unicodeBytes + "\\u" + hexS
        }
        return unicodeBytes
    }
}
