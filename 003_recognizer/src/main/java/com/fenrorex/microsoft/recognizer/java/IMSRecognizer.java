/*
 * Base for the recognizers that talk to the speech service. startRecognizer creates a client with
 * the language code and key, sends the audio format and sets isRecognizing. writeAudio reports
 * each chunk's volume and pushes the chunk only while that flag is set. finishRecognizer clears
 * the flag and ends the client's audio. Subclasses supply the lifecycle and receive errors,
 * results and volume through the abstract methods.
 */
package com.fenrorex.microsoft.recognizer.java;

import android.content.Context;

import com.fenrorex.device.KeyImpl;
import com.fenrorex.logger.Logger;
import com.fenrorex.universal.entity.language.Language;
import com.fenrorex.universal.speech.RecognitionResult;
import com.fenrorex.universal.utils.Utils;
import com.microsoft.cognitiveservices.speechrecognition.ISpeechRecognitionServerEvents;
import com.microsoft.cognitiveservices.speechrecognition.SpeechAudioFormat;
import com.microsoft.cognitiveservices.speechrecognition.SpeechRecognitionMode;

public abstract class IMSRecognizer {

    private RecognitionClient mClient = null;
    private static SpeechRecognitionMode RECOGNITION_MODE = SpeechRecognitionMode.LongDictation;
    /**
     * Every session sends 16-bit PCM at 16000 samples per second.
     */
    private static SpeechAudioFormat RECOGNITION_AUDIO_FORMAT = SpeechAudioFormat.create16BitPCMFormat(16000);
    /**
     * Shared with subclasses, which read it to decide whether to keep sending and whether to mark
     * results as last.
     */
    boolean isRecognizing = false;

    Context mContext;
    Language mLanguage;

    public IMSRecognizer(Context ctx, Language language){
        this.mContext = ctx;
        this.mLanguage = language;
    }

    protected void startRecognizer(SpeechRecognitionMode recognitionMode, ISpeechRecognitionServerEvents callback){
        // mLanguage must not be null here; each call replaces the previous client.
        mClient = RecognitionFactory.createDataClient(
                mContext.getApplicationContext(),
                recognitionMode,
                mLanguage.getRecognition().getLanguage(),
                KeyImpl.getMicrosoftSpeechKey(),
                callback);

        // writeAudio drops chunks until this call sets isRecognizing.
        writeFormat();
        Logger.i("start microsoft short recognizer : " + mLanguage.getRecognition().getLanguage());
    }

    private void writeFormat(){
        mClient.pushAudioFormat(RECOGNITION_AUDIO_FORMAT);
        isRecognizing = true;
    }

    protected void writeAudio(byte[] audio) {
        if (isRecognizing) {
            measureVolume(audio);
            mClient.pushAudio(audio, audio.length);
        }
    }

    protected void finishRecognizer(){
        // The flag makes this run once per session, so finishAudio is not sent twice.
        if (isRecognizing){
            Logger.i("finish microsoft short recognizer");
            isRecognizing = false;
            mClient.finishAudio();
        }
    }

    abstract void startRecognizer();
    abstract void pushAudio(byte[] audio);
    abstract void stopRecognizer();

    abstract void onError(int errorCode);
    abstract void onResult(RecognitionResult result);
    abstract void onVolume(int volume);

    private void measureVolume(byte[] buffer) {
        // Volume is measured on every chunk before the chunk is pushed.
        int volume = Utils.INSTANCE.volumeMeasure(buffer);
        onVolume(volume);
    }

}
