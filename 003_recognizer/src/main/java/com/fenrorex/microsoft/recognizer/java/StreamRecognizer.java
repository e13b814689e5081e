/*
 * Streams audio to the cloud speech service in LongDictation mode and forwards each successful
 * final phrase as the app's recognition result. Start, push and stop delegate to the base
 * recognizer. switchLanguage swaps the language and restarts the session, so results after the
 * restart carry the new language. Partial hypotheses are only logged.
 */
package com.fenrorex.microsoft.recognizer.java;

import android.content.Context;

import com.fenrorex.logger.Logger;
import com.fenrorex.universal.entity.language.Language;
import com.microsoft.bing.speech.SpeechClientStatus;
import com.microsoft.cognitiveservices.speechrecognition.ISpeechRecognitionServerEvents;
import com.microsoft.cognitiveservices.speechrecognition.RecognitionResult;
import com.microsoft.cognitiveservices.speechrecognition.RecognizedPhrase;
import com.microsoft.cognitiveservices.speechrecognition.SpeechRecognitionMode;

abstract class StreamRecognizer extends IMSRecognizer implements ISpeechRecognitionServerEvents {
    public StreamRecognizer(Context context, Language language) {
        super(context, language);
    }

    @Override
    void startRecognizer() {
        startRecognizer(SpeechRecognitionMode.LongDictation, this);
    }

    @Override
    void pushAudio(byte[] buffer) {
        writeAudio(buffer);
    }

    @Override
    void stopRecognizer() {
        finishRecognizer();
    }

    /**
     * mLanguage is set before the restart because each result reads it when it is built.
     */
    void switchLanguage(Language language) {
        mLanguage = language;
        restartRecognizer();
    }

    /**
     * Stops, pauses 100 ms on the calling thread, then starts again with the current mLanguage.
     */
    private void restartRecognizer() {
        stopRecognizer();
        sleep(100);
        startRecognizer();
    }

    private void sleep(long millisecond) {
        try {
            Thread.sleep(millisecond);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onIntentReceived(String payload) {
        Logger.i("onIntentReceived " + payload);
    }

    @Override
    public void onAudioEvent(boolean recording) {
        Logger.i("onAudioEvent " + recording);
    }

    @Override
    public void onPartialResponseReceived(String response) {
        Logger.i("onPartialResponseReceived " + response);
    }

    @Override
    public void onFinalResponseReceived(RecognitionResult recognitionResult) {
        if (recognitionResult == null) {
            return;
        }
        switch (recognitionResult.RecognitionStatus) {
            case RecognitionSuccess:
                RecognizedPhrase[] results = recognitionResult.Results;
                if (results != null && results.length > 0) {
                    // The session id is always 0 here. The last flag is the inverse of
                    // isRecognizing, so a phrase that arrives after recognition has stopped is
                    // marked as last.
                    com.fenrorex.universal.speech.RecognitionResult result = new com.fenrorex.universal.speech.RecognitionResult(mLanguage, results[0].DisplayText, 0, false, !isRecognizing);
                    onResult(result);
                    // Every non-null phrase is logged, but only the first one was emitted.
                    for (RecognizedPhrase r : results) {
                        if (r == null) {
                            continue;
                        }
                        Logger.i("microsoft recognizer" + " isLast : " + result.getLast() + " text " + r.DisplayText);
                    }
                }
                break;
            // Every status other than success, NoMatch and EndOfDictation included, only logs a
            // warning.
            default:
                Logger.w("onFinalResponseReceived error: " + recognitionResult.RecognitionStatus);
                break;
        }

    }

    @Override
    public void onError(int errorCode, String errorText) {
        // Logs the status name for the code, then hands the raw code to the base class's
        // onError(int).
        Logger.w("onError code = " + SpeechClientStatus.fromInt(errorCode) + " describe"
                + " : " + errorText);
        onError(errorCode);
    }
}
