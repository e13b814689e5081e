/*
 * Runs a continuous recognizer fed from the microphone audio source. stopRecognizer runs the base
 * stop and then ends continuous recognition, and errors go straight to mCallback.
 */
package com.fenrorex.microsoft.recognizer

import android.content.Context
import com.fenrorex.universal.entity.language.Language

class MicShortRecognizer(session: Int, context: Context, language: Language) : BaseRecognition(session, context, language) {

    override fun onRecognizerStart(): Boolean {
        return startContinuousRecognizer(getMicAudio())
    }

    override fun stopRecognizer() {
        super.stopRecognizer()
        stopContinuousRecognizer()
    }

    override fun onError(code: Int) {
        mCallback?.onError(code)
    }
}
