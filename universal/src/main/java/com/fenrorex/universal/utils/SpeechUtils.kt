package com.fenrorex.universal.utils

object SpeechUtils {
    private const val SENTENCE_ENDS = ".!?。！？\n"
    private const val PHRASE_ENDS = ",;:，；：、 "

    /**
     * Cuts text into pieces of at most maxLength characters, each ending at the last sentence end
     * that fits, else the last phrase end, else at maxLength. A text that fits is one piece, even
     * when empty.
     */
    fun splitSpeakText(text: String, maxLength: Int): List<String> {
        val pieces = ArrayList<String>()
        var rest = text
        while (rest.length > maxLength) {
            val window = rest.substring(0, maxLength)
            var cut = window.indexOfLast { it in SENTENCE_ENDS } + 1
            if (cut == 0) cut = window.indexOfLast { it in PHRASE_ENDS } + 1
            if (cut == 0) cut = maxLength
            pieces.add(rest.substring(0, cut))
            rest = rest.substring(cut)
        }
        pieces.add(rest)
        return pieces
    }
}
