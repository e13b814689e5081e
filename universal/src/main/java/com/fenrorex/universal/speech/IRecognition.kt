package com.fenrorex.universal.speech

import com.fenrorex.universal.entity.language.Language

/**
 * A speech to text engine as the app drives it. mode 0 is short utterances, 1 a continuous
 * stream; audio source 0 is the microphone.
 */
interface IRecognition {
    fun callback(callback: IRecognitionCallback): IRecognition

    fun languageSwitcher(language: Language): IRecognition

    fun audioSourceBy(source: Int): IRecognition

    fun startRecognition(mode: Int, language: Language)

    fun stopRecognition()

    fun writeFileAudio(session: Int, audioFile: String)

    /**
     * state 0 is a whole utterance, 1 its beginning, 2 more of it, 3 its end.
     */
    fun writeShortAudio(state: Int, session: Int, audio: ByteArray?)

    fun writeStreamAudio(audio: ByteArray)

    fun destroy()
}
