/*
 * Recognizes speech in short-phrase sessions driven by a voice activity detector. startRecognizer
 * creates the detector and opens a first session. pushAudio feeds each chunk to the detector and
 * forwards it only when the detector accepts it. The detector's begin and end callbacks open and
 * close sessions, and each successful or silent final response opens a new one. Listening
 * therefore continues phrase after phrase until stopRecognizer sets isFinished, and results are
 * marked last only after that point.
 */
package com.fenrorex.microsoft.recognizer.java;

import android.content.Context;

import com.fenrorex.logger.Logger;
import com.fenrorex.universal.entity.language.Language;
import com.fenrorex.universal.speech.VADDetection;
import com.microsoft.bing.speech.SpeechClientStatus;
import com.microsoft.cognitiveservices.speechrecognition.ISpeechRecognitionServerEvents;
import com.microsoft.cognitiveservices.speechrecognition.RecognitionResult;
import com.microsoft.cognitiveservices.speechrecognition.RecognizedPhrase;
import com.microsoft.cognitiveservices.speechrecognition.SpeechRecognitionMode;

public abstract class PhraseRecognizer extends IMSRecognizer implements ISpeechRecognitionServerEvents {

    /**
     * Once true, detector callbacks and final responses no longer open sessions.
     */
    private boolean isFinished = false;//finish VAD monitor
    /**
     * True while a session is open; it stops a begin event from opening a second session and an
     * end event from closing a session that is not open.
     */
    private boolean isStarted = false;
    private int mSessionId;

    private VADDetection vadDetection;
    private VADDetection.ICallback vadCallback = new VADDetection.ICallback() {

        @Override
        public void onBeginSpeak() {
            Logger.i("onBeginSpeak");
            if(!isStarted && !isFinished) {
                start();
            }
        }

        @Override
        public void onMute() {

        }

        @Override
        public void onEndSpeak() {
            Logger.i("onEndSpeak");
            if(isStarted && !isFinished) {
                stop();
            }
        }

        @Override
        public void onVolume(int volume) {

        }

    };

    private void start() {
        isStarted = true;
        // Each call builds a new client in the base class.
        startRecognizer(SpeechRecognitionMode.ShortPhrase, this);
    }

    private void stop() {
        isStarted = false;
        finishRecognizer();
    }

    /**
     * Closes the current session and opens another, so the next phrase gets its own session.
     */
    private void restart(){
        Logger.i("restart recognizer");
        stop();
        start();
    }

    public PhraseRecognizer(Context ctx, Language language, int sessionId) {
        super(ctx, language);
        mSessionId = sessionId;
    }

    @Override
    void startRecognizer() {
        // A fresh detector is made on each start, so no state carries over from an earlier run;
        // resetting isFinished lets sessions open again.
        vadDetection = new VADDetection(2000,800,vadCallback);
        vadDetection.setNoSpeakDB(15);
        isFinished = false;
        start();
    }

    // write audio packet
    @Override
    void pushAudio(byte[] audio) {
        // After stopRecognizer the detector is null, so late chunks are dropped; chunks the
        // detector rejects are never sent.
        if(vadDetection != null && vadDetection.putAudio(audio)) {
            writeAudio(audio);
        }
    }

    @Override
    void stopRecognizer() {
        // Set before stop, so the response that arrives after finishing is marked last and
        // triggers no restart.
        isFinished = true;
        stop();
        vadDetection = null;
    }


    @Override
    public void onIntentReceived(String s) {
        Logger.i("onIntentReceived " + s);
    }

    @Override
    public void onAudioEvent(boolean b) {
        Logger.i("onAudioEvent " + b);

    }

    @Override
    public void onPartialResponseReceived(String s) {
        Logger.i("onPartialResponseReceived " + s);
    }

    @Override
    public void onFinalResponseReceived(RecognitionResult recognitionResult) {
        if (recognitionResult != null) {
            Logger.i("onFinalResponseReceived : " + recognitionResult.RecognitionStatus);
            RecognizedPhrase[] recognizedPhrases = null;
            switch (recognitionResult.RecognitionStatus) {
                case RecognitionSuccess:
                    recognizedPhrases = recognitionResult.Results;
                    if (recognizedPhrases != null && recognizedPhrases.length > 0){
                        // The last flag follows isFinished, so results delivered before
                        // stopRecognizer are intermediate.
                        toResult(recognizedPhrases[0].DisplayText, isFinished);
                        Logger.i("microsoft recognizer last " + isFinished + " text " + recognizedPhrases[0].DisplayText);
                    }
                    if(!isFinished) {
                        restart();
                    }
                    break;
                // Initial silence restarts the session while running; after stopRecognizer it
                // yields an empty last result, so the listener still receives a final result.
                case InitialSilenceTimeout:
                    if(!isFinished) {
                        restart();
                    }else{
                        toResult("", true);
                    }
                    break;
                default:
                    // Other statuses go through the two-argument onError, which logs them and
                    // passes the status value on.
                    Logger.w("onFinalResponseReceived error: " + recognitionResult.RecognitionStatus);
                    onError(recognitionResult.RecognitionStatus.getValue(),"microsoft recognizer error");
                    break;

            }
        }
    }
    private void toResult(String text, boolean islast){
        com.fenrorex.universal.speech.RecognitionResult result = new com.fenrorex.universal.speech.RecognitionResult(
                mLanguage,
                text,
                mSessionId,
                false,
                islast);
        onResult(result);
    }

    @Override
    public void onError(int i, String s) {
        Logger.w("onError code = " + SpeechClientStatus.fromInt(i) + " describe : " + s);
        onError(i);
    }

}
