/*
 * Continuous recognizer for one utterance, fed from the stream audio source, whose stop is
 * deferred rather than immediate.
 */
package com.fenrorex.microsoft.recognizer

import android.content.Context
import com.fenrorex.microsoft.log.MSLogger
import com.fenrorex.universal.entity.language.Language

class ShortRecognizer(session: Int, context: Context, language: Language) : BaseRecognition(session, context, language) {

    private var started = false

    override fun onRecognizerStart(): Boolean {
        started = startContinuousRecognizer(getStreamAudio())
        return started
    }

    /**
     * Unlike the other recognizers, stopContinuousRecognizer runs only from the waitAudioFinished
     * listener, and only if the start succeeded. started is cleared at once, so a repeated stop
     * registers no second listener.
     */
    override fun stopRecognizer() {
        super.stopRecognizer()
        if (started) {
            waitAudioFinished(object : BaseRecognition.OnTaskCompletedListener<Boolean> {
                override fun onCompleted(result: Boolean?) {
                    MSLogger.i("stop continuous recognize")
                    stopContinuousRecognizer()
                }
            })
        }
        started = false
    }

    override fun onError(code: Int) {
        mCallback?.onError(code)
    }
}
