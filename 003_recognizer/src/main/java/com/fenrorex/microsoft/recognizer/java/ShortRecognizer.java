/*
 * Recognizes audio through the cloud speech service and turns its callbacks into the app's
 * recognition results, each tagged with the session id given at construction. startRecognizer,
 * pushAudio and stopRecognizer delegate to the base recognizer's start, write and finish calls,
 * and the service then reports back through the event methods here. Partial hypotheses are
 * remembered, so a final NoMatch can still deliver the last partial text.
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

abstract class ShortRecognizer extends IMSRecognizer implements ISpeechRecognitionServerEvents {
    private String partialText;

    /**
     * This value is copied into every result this instance emits.
     */
    private int mSessionId;


    public ShortRecognizer(Context context, Language language, int sessionId) {
        super(context, language);
        this.mSessionId = sessionId;
    }

    @Override
    void startRecognizer() {
        // Starts the service in LongDictation mode, with this object as the event listener.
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
        // Only the latest partial hypothesis is kept. A success or the NoMatch branch consumes it.
        partialText = response;
    }

    @Override
    public void onFinalResponseReceived(RecognitionResult recognitionResult) {
        // A null result is ignored and nothing is emitted.
        if (recognitionResult == null) {
            return;
        }
        Logger.i("onFinalResponseReceived : " + recognitionResult.RecognitionStatus);
        RecognizedPhrase[] results = null;
        switch (recognitionResult.RecognitionStatus) {
            // A success clears the stored partial so a later NoMatch cannot resend stale text. It
            // then emits only the first phrase, as a result that is not an end point.
            case RecognitionSuccess:{
                partialText = null;
                results = recognitionResult.Results;
                if (results != null && results.length > 0) {
                    results = recognitionResult.Results;
                    toResult(results[0].DisplayText, false);
                    Logger.i("microsoft recognizer" + " text " + results[0].DisplayText);
                }
                break;
            }
            // Always emits a result marked as the end point, with empty text when the service
            // returned no phrases. partialText is left unchanged in this branch.
            case EndOfDictation:
                Logger.i("microsoft recognizer, end of dictation");
                String text = "";
                results = recognitionResult.Results;
                if (results != null && results.length > 0) {
                    text = results[0].DisplayText;
                }
                toResult(text, true);
                break;

            // Example: partials "hel" and then "hello", followed by NoMatch, emit "hello" once and
            // clear it. With no stored partial, nothing is emitted.
            case NoMatch:
                Logger.i("microsoft recognizer, no match" + " text " + partialText);
                // Fall back to the last partial hypothesis
                if (partialText != null && partialText.length() > 0){
                    toResult(partialText, false);
                    partialText = null;
                }
                break;

            // Any other status is only logged and produces no result.
            default:
                Logger.w("onFinalResponseReceived error: " + recognitionResult.RecognitionStatus);
                break;
        }

    }

    /**
     * Wraps the text with the current language and the session id. The fourth argument is always
     * false here, and endPoint is true only for EndOfDictation.
     */
    private void toResult(String transcript, boolean endPoint) {
        com.fenrorex.universal.speech.RecognitionResult result = new com.fenrorex.universal.speech.RecognitionResult(mLanguage, transcript, mSessionId, false, endPoint);
        onResult(result);
    }

    @Override
    public void onError(int errorCode, String errorText) {
        // Logs the status name for the code, then forwards the raw code to the base class's
        // onError(int).
        Logger.w("onError code = " + SpeechClientStatus.fromInt(errorCode) + " describe"
                + " : " + errorText);
        onError(errorCode);
    }
}
