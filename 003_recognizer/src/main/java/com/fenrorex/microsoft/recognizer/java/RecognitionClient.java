/*
 * Wraps the speech library's conversation to stream audio; stream writes and closing run as tasks
 * on the shared recognition thread pool. pushAudioFormat blocks writes, creates the conversation
 * if needed and queues a task that opens an audio stream, writes the format header and only then
 * allows writes. pushAudio copies each chunk into a task that paces writes to the audio's
 * real-time rate. finishAudio queues a task that flushes and closes the stream and resets state
 * for the next format. audioWriteable is checked on the caller's thread, so chunks pushed before
 * the format task has run are dropped.
 */
package com.fenrorex.microsoft.recognizer.java;

import android.os.SystemClock;

import com.fenrorex.logger.Logger;
import com.fenrorex.universal.thread.ExecutorManager;
import com.microsoft.bing.speech.AudioStream;
import com.microsoft.bing.speech.Conversation;
import com.microsoft.cognitiveservices.speechrecognition.AdmRecoOnlyPreferences;
import com.microsoft.cognitiveservices.speechrecognition.ISpeechRecognitionServerEvents;
import com.microsoft.cognitiveservices.speechrecognition.SpeechAudioFormat;
import com.microsoft.cognitiveservices.speechrecognition.SpeechRecognitionMode;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

class RecognitionClient extends Conversation {


    private AudioStream audioStream = null;
    private boolean isInitialized = false;

    /**
     * Time of the last write, used with bytesWriteInLastSend to pace the next one.
     */
    private long sendTimeStamp = 0;
    private SpeechAudioFormat audioFormat = null;
    private long bytesWriteInLastSend = 0;
    private boolean isDisposed = false;
    /**
     * Pacing rate used when no format has been stored yet.
     */
    private int MaximumBytesPreSecond = 48000;
    /**
     * Atomic because it is set on the pool thread and read on the caller's thread.
     */
    private AtomicBoolean audioWriteable = new AtomicBoolean(false);



    public RecognitionClient(
            AdmRecoOnlyPreferences admRecoOnlyPreferences,
            SpeechRecognitionMode speechRecognitionMode,
            ISpeechRecognitionServerEvents ispeechRecognitionServerEvents) {
        this.m_isIntent = false;
        this.m_eventHandlers = ispeechRecognitionServerEvents;
        this.m_recoMode = speechRecognitionMode;
        this.initCSP(admRecoOnlyPreferences, true, true);
    }


    public void pushAudioFormat(SpeechAudioFormat audioFormat) {
        audioWriteable.set(false);
        // A rate of 100 or less ends the process through Contract; 16-bit mono audio at 16000 Hz
        // gives 32000.
        Contract.requires(audioFormat.AverageBytesPerSecond > 100);

        // finishStream resets isInitialized, so the next session creates a new conversation.
        if (!this.isInitialized) {
            this.isInitialized = true;
            this.createConversation();
        }

        this.sendAudioFormatOnThread(audioFormat);
    }

    private class PushAudioRunnable implements java.lang.Runnable {

        private byte[] bytes;

        /**
         * The chunk is copied because the write runs later on another thread and the caller may
         * reuse its buffer; null or empty input is kept as is and skipped in run.
         */
        public PushAudioRunnable(byte[] bytes) {
            this.bytes = bytes;
            int length = bytes == null?0:bytes.length;
            if (length > 0){
                this.bytes = new byte[length];
                System.arraycopy(bytes,0,this.bytes,0,length);
            }
        }

        @Override
        public void run() {
            int length = bytes == null?0:bytes.length;
            if (!RecognitionClient.this.isDisposed && RecognitionClient.this.audioWriteable.get() && length > 0) {

                // The stream is fetched again if it has been cleared.
                if (RecognitionClient.this.audioStream == null) {
                    RecognitionClient.this.audioStream = RecognitionClient.this.getStreamAsync();
                }

                try {
                    // throttle sending to the audio's real-time rate
                    if (RecognitionClient.this.bytesWriteInLastSend > 0) {
                        long e = SystemClock.uptimeMillis() - RecognitionClient.this.sendTimeStamp;
                        long bytePreSecond = 0L;
                        if (RecognitionClient.this.audioFormat == null){
                            bytePreSecond = RecognitionClient.this.MaximumBytesPreSecond;
                        }else{
                            bytePreSecond = RecognitionClient.this.audioFormat.AverageBytesPerSecond;
                        }

                        // Example: writing 8192 bytes at 32000 bytes per second lasts 256 ms; if
                        // 100 ms have passed since that write, diff is 156 and the task sleeps 156
                        // ms before writing.
                        long ms = 1000L * RecognitionClient.this.bytesWriteInLastSend / bytePreSecond;
                        long diff = ms - e;
                        long MinimumDelayMilliseconds = 16;
                        // Gaps of 16 ms or less get no sleep.
                        if (diff > MinimumDelayMilliseconds) {
                            RecognitionClient.this.sleep(diff);
                        }
                    }
                    RecognitionClient.this.sendTimeStamp = SystemClock.uptimeMillis();
                    RecognitionClient.this.audioStream.write(bytes, 0, length);
                    RecognitionClient.this.bytesWriteInLastSend = length;
                } catch (Exception e) {
                    Logger.e(e,"microsoft send audio exception");
                    RecognitionClient.this.m_eventHandlers.onError(-1, e.toString());
                }
            }
        }
    }

    public void pushAudio(byte[] bytes, int length) {
        if (this.audioWriteable.get()){
            if (!isInitialized) {
                createConversation();
                isInitialized = true;
            }
            getThread().execute(new PushAudioRunnable(bytes));
        }
    }

    void finishAudio() {
        Logger.i("microsoft finish audio");
        // Submitted after any audio tasks already queued; the stream is closed on the pool thread,
        // not on the caller's.
        getThread().execute(new Runnable() {
            @Override
            public void run() {
                RecognitionClient.this.finishStream();
            }
        });
    }

    @Override
    public void finalize() throws Throwable {
        Logger.i("microsoft finalize");
        // Blocks further writes; isDisposed limits super.finalize to one call and makes queued
        // tasks skip their work.
        audioWriteable.set(false);
        try{
            if(!isDisposed) {
                isDisposed = true;
                super.finalize();
            }
        }catch (Exception e){
            Logger.e(e,"microsot finalize exception");
        }
    }


    private void sendAudioFormatOnThread(final SpeechAudioFormat format) {

        getThread().execute(new Runnable() {
            @Override
            public void run() {
                if (!RecognitionClient.this.isDisposed) {
                    // Only mono audio at 8000 or 16000 Hz is accepted; any other format exits the
                    // process through Contract.
                    Contract.requires(format.SamplesPerSecond == 8000 || format.SamplesPerSecond == 16000);
                    Contract.requires(format.ChannelCount == 1);
                    RecognitionClient.this.audioFormat = format;
                    // A new stream is opened for each format, and the header goes out before any
                    // audio.
                    RecognitionClient.this.audioStream = RecognitionClient.this.getStreamAsync();
                    RecognitionClient.this.audioStream
                            .writeAudioFormat(
                                    RecognitionClient.this.audioFormat.EncodingFormat.getValue(),
                                    RecognitionClient.this.audioFormat.AverageBytesPerSecond,
                                    RecognitionClient.this.audioFormat.BitsPerSample,
                                    RecognitionClient.this.audioFormat.BlockAlign,
                                    RecognitionClient.this.audioFormat.ChannelCount,
                                    RecognitionClient.this.audioFormat.SamplesPerSecond,
                                    RecognitionClient.this.audioFormat.FormatSpecificData);
                    // Writes are allowed only after the header is written.
                    RecognitionClient.this.audioWriteable.set(true);
                }
            }
        });
    }

    /* ================ Hide Methods ================ */
    private void finishStream() {

        try {
            // Cleared first, so audio tasks still queued skip writing to the closed stream.
            audioWriteable.set(false);
            this.isInitialized = false;
            Logger.i("microsoft, finish stream");
            this.audioStream.flush();
            this.audioStream.close();
            this.audioStream = null;
        }catch(Exception e) {
            Logger.e(e,"microsoft finish audio exception");
            this.m_eventHandlers.onError(-1, e.toString());
        }finally {
            // Reset even on failure, so the first write of the next stream is not delayed.
            this.bytesWriteInLastSend = 0L;
        }
    }

    private ThreadPoolExecutor getThread(){
        return ExecutorManager.Companion.build().getRecognitionThread();
    }

    private void sleep(long diffMilliseconds) {
        try {
            Thread.sleep(diffMilliseconds);
        } catch (InterruptedException ie) {

        }
    }
}
