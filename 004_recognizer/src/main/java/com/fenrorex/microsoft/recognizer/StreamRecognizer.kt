/*
 * Continuous recognizer fed from the stream audio source and always created with session 0. Audio
 * is pushed in from outside through putAudio, and stopping ends continuous recognition
 * immediately.
 */
package com.fenrorex.microsoft.recognizer

import android.content.Context
import com.fenrorex.universal.entity.language.Language

class StreamRecognizer(context: Context, language: Language) : BaseRecognition(0, context, language) {

    override fun onRecognizerStart(): Boolean {
        return startContinuousRecognizer(getStreamAudio())
    }

    override fun stopRecognizer() {
        super.stopRecognizer()
        stopContinuousRecognizer()
    }

    override fun onError(code: Int) {
        mCallback?.onError(code)
    }
}
