/*
 * Recognizes one complete in-memory clip in long dictation mode. startRecognizer opens a service
 * session through the base class. pushAudio then writes the clip in fixed-size packets and
 * finishes the audio once the clip runs out. onFinalResponseReceived turns each successful service
 * result into the app's own result type. pushAudio must follow startRecognizer, because its loop
 * runs only while the base isRecognizing flag is set.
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

abstract class FileRecognizer extends IMSRecognizer implements ISpeechRecognitionServerEvents {

    /**
     * Upper bound on each written packet; a 20000-byte clip goes out as 8192, 8192 and 3616 bytes.
     */
    private static final int PACKET_LENGTH = 8192;
    private int mSessionId;

    public FileRecognizer(Context ctx, Language language, int sessionId) {
        super(ctx, language);
        mSessionId = sessionId;
    }

    @Override
    void startRecognizer() {
        startRecognizer(SpeechRecognitionMode.LongDictation, this);
    }

    // split audio data
    @Override
    void pushAudio(byte[] audio) {
        int length = audio == null?0:audio.length;
        int posIndex = 0;
        // The loop ends when the clip is used up, or earlier if isRecognizing is cleared, for
        // example by stopRecognizer.
        while(isRecognizing) {
            // Null audio gives length 0, so the first pass stops at once without copying.
            int bufferSize = Math.min(length - posIndex, PACKET_LENGTH);
            if(bufferSize > 0) {
                byte[] packet = new byte[bufferSize];
                System.arraycopy(audio, posIndex, packet, 0, bufferSize);
                writeAudio(packet);
                posIndex += bufferSize;
            }else{
                // stopRecognizer ends the audio and clears the flag, so later final responses are
                // marked as last.
                stopRecognizer();
                isRecognizing = false;
            }
        }
    }

    private void delay(long times) {
        try {
            Thread.sleep(times);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    void stopRecognizer() {
        // Finishes the audio stream; the base class guard makes repeated calls harmless.
        finishRecognizer();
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
        // A null result is ignored.
        if (recognitionResult != null){
            switch (recognitionResult.RecognitionStatus) {
                case RecognitionSuccess:
                    RecognizedPhrase[] recognizedPhrases = recognitionResult.Results;
                    if (recognizedPhrases != null && recognizedPhrases.length > 0){
                        // Only the first phrase is reported; its last flag is true once pushAudio
                        // has finished the stream.
                        com.fenrorex.universal.speech.RecognitionResult result = new com.fenrorex.universal.speech.RecognitionResult(mLanguage,
                                recognizedPhrases[0].DisplayText,
                                mSessionId,
                                false,
                                !isRecognizing);
                        onResult(result);

                        // Every phrase is logged, but only the first one went to onResult.
                        for (RecognizedPhrase phraser : recognizedPhrases){
                            if (phraser != null) {
                                Logger.i("microsoft recognizer isLast : " + result.getLast() + " text " + phraser.DisplayText);
                            }
                        }
                    }
                    break;
                // Other statuses are only logged and never reach onError.
                default:
                    Logger.w("onFinalResponseReceived error: " + recognitionResult.RecognitionStatus);
                    break;

            }
        }
    }

    @Override
    public void onError(int i, String s) {
        Logger.w("onError code = " + SpeechClientStatus.fromInt(i) + " describe : " + s);
        // The status is decoded only for the log; listeners receive the raw integer code.
        onError(i);
    }


}
