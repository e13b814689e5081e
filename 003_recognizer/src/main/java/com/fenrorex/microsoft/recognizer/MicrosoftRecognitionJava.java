/*
 * Implements the IRecognition interface by running one recognizer object at a time and passing its
 * errors, results and volume to the registered callback. startRecognition records the mode and
 * language, then starts a StreamRecognizer for mode 1, or a MicRecognizer for mode 0 when the
 * audio source is 0. Otherwise mode 0 waits for writeShortAudio, whose type codes begin, feed and
 * end a ShortRecognizer. Every start helper first calls finishRecognizer, which stops all four
 * kinds, so a new start replaces whatever was running.
 */
package com.fenrorex.microsoft.recognizer;

import android.content.Context;

import com.fenrorex.logger.Logger;
import com.fenrorex.universal.entity.language.Language;
import com.fenrorex.universal.speech.IRecognition;
import com.fenrorex.universal.speech.IRecognitionCallback;
import com.fenrorex.universal.speech.RecognitionResult;
import com.fenrorex.universal.utils.FileUtils;

import org.jetbrains.annotations.NotNull;

public class MicrosoftRecognitionJava implements IRecognition {

    /**
     * Kept only to pass into each recognizer's constructor.
     */
    private Context context;
    /**
     * May stay null; every forward checks it, so events are dropped until callback is set.
     */
    private IRecognitionCallback mCallback = null;

    /**
     * Stays -1 until startRecognition runs; writeShortAudio acts only when this is 0.
     */
    private int workMode = -1;
    private boolean isRecognizing = false;
    /**
     * Read when a recognizer is constructed, so a new language reaches only recognizers started
     * afterwards.
     */
    private Language mLanguage = null;


    private ShortRecognizer shortRecognizer = null;
    private FileRecognizer fileRecognizer = null;
    private StreamRecognizer streamRecognizer = null;
    private MicRecognizer micRecognizer = null;

    /**
     * Defaults to 1, so mode 0 opens the microphone only if audioSourceBy(0) was called before
     * startRecognition; otherwise it waits for writeShortAudio.
     */
    private int audioSource = 1;

    public MicrosoftRecognitionJava(Context context){
        this.context = context;
    }

    /**
     * set a recognition callback
     */
    @Override
    public IRecognition callback(IRecognitionCallback callback) {
        this.mCallback = callback;
        return this;
    }

    @Override
    public void destroy() {
        // Only stops the recognizers; the callback and settings stay, so the object can be started
        // again.
        stopRecognition();
    }

    @Override
    public IRecognition audioSourceBy(int source) {
        this.audioSource = source;
        return this;
    }

    @Override
    public int getRecognitionMode() {
        return workMode;
    }

    @Override
    public boolean isRecognition() {
        return isRecognizing;
    }

    @Override
    public IRecognition languageSwitcher(Language language) {
        // Does not restart the running recognizer, and startRecognition overwrites this value with
        // its own argument.
        this.mLanguage = language;
        return this;
    }

    @Override
    public void startRecognition(int mode, Language language) {
        // Set before the switch, so an unknown mode still reports isRecognition true while nothing
        // runs.
        isRecognizing = true;
        workMode = mode;

        mLanguage = language;
        switch (workMode) {
            case 0:
                if (audioSource == 0) {
                    startMicRecognizer(0);
                }
                break;
            case 1:
                startStreamRecognizer();
                break;
            default:
                break;
        }
    }

    @Override
    public void stopRecognition() {
        isRecognizing = false;
        finishRecognizer();
    }

    @Override
    public void writeFileAudio(int session, String audioFile) {
        // Missing or empty files are ignored; unlike writeShortAudio, this call is not gated by
        // isRecognizing or workMode.
        byte[] audio = FileUtils.fileToBytes(audioFile);
        if(audio != null && audio.length > 0){
            startFileRecognizer(session, audio);
        }
    }

    /**
     * input audio data that is a short data
     *
     * @param type    audio type
     * @param audio   audio data
     */
    @Override
    public void writeShortAudio(int type, int session, byte[] audio) {
        // Calls outside a mode 0 session are dropped, including any that arrive after
        // stopRecognition.
        if(isRecognizing && workMode == 0) {
            switch (type) {
                // Type 0 treats the buffer as a complete clip and recognizes it with a fresh
                // FileRecognizer.
                case 0:
                    if(audio != null && audio.length > 0) {
                        startFileRecognizer(session,audio);
                    }
                    break;
                // Type 1 opens an utterance: the callback hears onBeginSpeech before the new
                // ShortRecognizer replaces any running one.
                case 1:
                    if(mCallback != null){
                        mCallback.onBeginSpeech();
                    }
                    startShortRecognizer(session);
                    break;
                // Type 2 chunks are ignored unless a type 1 call has started a ShortRecognizer.
                case 2:
                    // input audio to recognition engine
                    if(audio != null && audio.length > 0) {
                        pushShortAudio(audio);
                    }
                    break;
                // Type 3 pushes its final chunk before stopping, so that audio is still
                // recognized; any other type value does nothing.
                case 3:
                    if(audio != null && audio.length > 0) {
                        pushShortAudio(audio);
                    }
                    Logger.i("stt, stop short recognizer");
                    if(mCallback != null){
                        mCallback.onEndSpeech();
                    }
                    stopShortRecognizer();
                    break;
            }
        }
    }

    /**
     * input audio data that is a stream data
     *
     * @param audio   audio data
     */
    @Override
    public void writeStreamAudio(byte[] audio) {
        // Dropped unless startRecognition was called with mode 1, because only then does a
        // StreamRecognizer exist.
        pushStreamAudio(audio);
    }


    // ================= Inner Hide Method =================
    private void finishRecognizer() {
        // Each helper null-checks its recognizer, so this is harmless when nothing runs.
        stopShortRecognizer();
        stopFileRecognizer();
        stopStreamRecognizer();
        stopMicRecognizer();
    }

    /**
     * Mic Recognizer
     */
    private void stopMicRecognizer(){
        if (micRecognizer != null){
            micRecognizer.stopRecognizer();
        }
    }
    private void startMicRecognizer(final int sessionId){
        // Stops any running recognizer so that only the new one delivers events.
        finishRecognizer();
        micRecognizer = new MicRecognizer(context,sessionId,mLanguage) {
            @Override
            public void onError(int code) {
                if(mCallback != null){
                    mCallback.onError(code);
                }
            }
            @Override
            public void onResult(@NotNull RecognitionResult result) {
                if(mCallback != null){
                    mCallback.onResult(result);
                }
            }
        };
        micRecognizer.startRecognizer();
    }

    /**
     * File Recognizer
     */
    private void startFileRecognizer(final int sessionId, byte[] audio){
        finishRecognizer();
        fileRecognizer = new FileRecognizer(context,mLanguage,sessionId){
            @Override
            public void onError(int errorCode) {
                if(mCallback != null){
                    mCallback.onError(errorCode);
                }
            }

            @Override
            public void onResult(RecognitionResult result) {
                if(mCallback != null){
                    mCallback.onResult(result);
                }
            }

            @Override
            public void onVolume(int volume) {
                if(mCallback != null){
                    mCallback.onVolume(volume);
                }
            }
        };
        // The recognizer is started before the clip is pushed to it.
        fileRecognizer.startRecognizer();
        fileRecognizer.pushAudio(audio);
    }

    private void stopFileRecognizer(){
        if (fileRecognizer != null){
            fileRecognizer.stopRecognizer();
            // Cleared so that later stop calls skip the finished instance.
            fileRecognizer = null;
        }
    }

    /**
     * Short Recognizer
     */
    private void startShortRecognizer(final int sessionId){
        finishRecognizer();
        shortRecognizer = new ShortRecognizer(context,mLanguage,sessionId) {
            @Override
            public void onError(int errorCode) {
                if(mCallback != null){
                    mCallback.onError(errorCode);
                }
            }
            @Override
            public void onResult(RecognitionResult result) {
                if(mCallback != null){
                    mCallback.onResult(result);
                }
            }
            @Override
            public void onVolume(int volume) {
                if(mCallback != null){
                    mCallback.onVolume(volume);
                }
            }
        };
        shortRecognizer.startRecognizer();
    }

    private void pushShortAudio(byte[] audio){
        if (shortRecognizer != null){
            shortRecognizer.pushAudio(audio);
        }
    }

    private void stopShortRecognizer(){
        if (shortRecognizer != null){
            shortRecognizer.stopRecognizer();
            shortRecognizer = null;
        }
    }

    /**
     * Stream Recognizer
     */
    private void startStreamRecognizer(){
        finishRecognizer();
        streamRecognizer = new StreamRecognizer(context,mLanguage){
            @Override
            public void onError(int errorCode) {
                if(mCallback != null){
                    mCallback.onError(errorCode);
                }
            }

            @Override
            public void onResult(RecognitionResult result) {
                if(mCallback != null){
                    mCallback.onResult(result);
                }
            }

            @Override
            public void onVolume(int volume) {
                if(mCallback != null){
                    mCallback.onVolume(volume);
                }
            }
        };
        streamRecognizer.startRecognizer();
    }

    private void pushStreamAudio(byte[] audio){
        if (streamRecognizer != null){
            streamRecognizer.pushAudio(audio);
        }
    }


    private void stopStreamRecognizer(){
        if (streamRecognizer != null){
            streamRecognizer.stopRecognizer();
            streamRecognizer = null;
        }
    }


}
