// Stand-in for the Speech SDK's SpeechRecognizer (com.microsoft.cognitiveservices.speech:client-sdk), for tests
// and the example: the SDK's native core reaches only the Azure speech service. This one hands the audio to
// Debian's pocketsphinx (pocketsphinx_continuous with the pocketsphinx-en-us model), so it hears English only.
package com.microsoft.cognitiveservices.speech;

import com.microsoft.cognitiveservices.speech.audio.AudioConfig;
import com.microsoft.cognitiveservices.speech.audio.PullAudioInputStreamCallback;
import com.microsoft.cognitiveservices.speech.util.EventHandlerImpl;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Continuous recognition: a thread reads the audio, cuts an utterance where speech is followed by half a
 * second below speech level, and a second thread recognizes each utterance in turn, raising recognizing then
 * recognized. The rest is recognized when the stream ends (read gives 0) or recognition stops; the end of the
 * stream then raises canceled with NoError, and every session ends with sessionStopped.
 */
public final class SpeechRecognizer {
  private static final int FRAME = 1600; // 50 ms of 16 kHz 16-bit mono
  private static final int SPEECH_LEVEL = 500; // RMS of a frame that holds speech
  private static final int QUIET_FRAMES = 10; // half a second
  private static final int LEAD_FRAMES = 4; // kept before speech, so its onset is heard
  private static final long TICKS_PER_BYTE = 10_000_000L / 32000;

  public final EventHandlerImpl<SpeechRecognitionEventArgs> recognizing = new EventHandlerImpl<>();
  public final EventHandlerImpl<SpeechRecognitionEventArgs> recognized = new EventHandlerImpl<>();
  public final EventHandlerImpl<SpeechRecognitionCanceledEventArgs> canceled = new EventHandlerImpl<>();
  public final EventHandlerImpl<SessionEventArgs> sessionStarted = new EventHandlerImpl<>();
  public final EventHandlerImpl<SessionEventArgs> sessionStopped = new EventHandlerImpl<>();

  private final SpeechConfig config;
  private final PullAudioInputStreamCallback audio;
  private final ExecutorService recognition = Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r, "speech-recognition");
    t.setDaemon(true);
    return t;
  });
  private final CompletableFuture<Void> stopped = new CompletableFuture<>();
  private volatile boolean started;
  private volatile boolean stopping;
  private volatile boolean failed;
  private boolean heard;

  private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
  private final ArrayDeque<byte[]> lead = new ArrayDeque<>();
  private ByteArrayOutputStream utterance;
  private long position;
  private long utteranceStart;
  private int quietFrames;

  public SpeechRecognizer(SpeechConfig config, AudioConfig audioConfig) {
    this.config = config;
    this.audio = audioConfig.source();
  }

  public Future<Void> startContinuousRecognitionAsync() {
    if (started) return CompletableFuture.completedFuture(null);
    started = true;
    return CompletableFuture.runAsync(() -> {
      sessionStarted.fireEvent(this, new SessionEventArgs());
      if (config.subscriptionKey == null || config.subscriptionKey.isEmpty()) {
        cancel(CancellationErrorCode.AuthenticationFailure, "no subscription key");
      } else if (!config.getSpeechRecognitionLanguage().toLowerCase().startsWith("en")) {
        cancel(CancellationErrorCode.BadRequest, "no model for " + config.getSpeechRecognitionLanguage());
      } else {
        Thread reader = new Thread(this::listen, "speech-audio");
        reader.setDaemon(true);
        reader.start();
      }
    });
  }

  /** Completes once the audio already read is recognized. */
  public Future<Void> stopContinuousRecognitionAsync() {
    stopping = true;
    return started ? stopped : CompletableFuture.completedFuture(null);
  }

  private void listen() {
    byte[] buffer = new byte[FRAME * 4];
    boolean ended = false;
    while (!stopping && !failed) {
      int read;
      try {
        read = audio.read(buffer);
      } catch (RuntimeException closed) {
        read = -1;
      }
      if (read <= 0) {
        ended = true;
        break;
      }
      for (int i = 0; i < read; i++) {
        frame.write(buffer[i]);
        if (frame.size() == FRAME) {
          hear(frame.toByteArray());
          frame.reset();
        }
      }
    }
    if (utterance != null) recognize(utterance.toByteArray(), utteranceStart);
    boolean endOfStream = ended;
    recognition.execute(() -> {
      if (failed) return;
      if (!heard) {
        recognized.fireEvent(this, new SpeechRecognitionEventArgs(
            new SpeechRecognitionResult(ResultReason.NoMatch, "", position * TICKS_PER_BYTE, 0)));
      }
      if (endOfStream) cancel(CancellationErrorCode.NoError, "end of stream");
      else end();
    });
  }

  private void hear(byte[] pcm) {
    boolean loud = level(pcm) > SPEECH_LEVEL;
    if (utterance == null) {
      lead.add(pcm);
      if (lead.size() > LEAD_FRAMES) lead.remove();
      if (loud) {
        utterance = new ByteArrayOutputStream();
        utteranceStart = position - (long) (lead.size() - 1) * FRAME;
        for (byte[] earlier : lead) utterance.writeBytes(earlier);
        lead.clear();
        quietFrames = 0;
      }
    } else {
      utterance.writeBytes(pcm);
      quietFrames = loud ? 0 : quietFrames + 1;
      if (quietFrames >= QUIET_FRAMES) {
        recognize(utterance.toByteArray(), utteranceStart);
        utterance = null;
      }
    }
    position += pcm.length;
  }

  private static double level(byte[] pcm) {
    double sum = 0;
    for (int i = 0; i + 1 < pcm.length; i += 2) {
      int sample = (pcm[i] & 0xff) | (pcm[i + 1] << 8);
      sum += (double) sample * sample;
    }
    return Math.sqrt(sum / (pcm.length / 2));
  }

  private void recognize(byte[] pcm, long start) {
    recognition.execute(() -> {
      if (failed) return;
      String text;
      try {
        text = pocketsphinx(pcm);
      } catch (IOException | InterruptedException e) {
        failed = true;
        cancel(CancellationErrorCode.RuntimeError, "pocketsphinx: " + e.getMessage());
        return;
      }
      if (text.isEmpty()) return;
      heard = true;
      long offset = start * TICKS_PER_BYTE, duration = pcm.length * TICKS_PER_BYTE;
      // Unlike the Speech SDK, which raises recognizing repeatedly with partial text while an
      // utterance is still spoken, this stub raises it once per utterance, with the same final
      // text and timing that recognized then carries.
      recognizing.fireEvent(this, new SpeechRecognitionEventArgs(
          new SpeechRecognitionResult(ResultReason.RecognizingSpeech, text, offset, duration)));
      recognized.fireEvent(this, new SpeechRecognitionEventArgs(
          new SpeechRecognitionResult(ResultReason.RecognizedSpeech, text, offset, duration)));
    });
  }

  private static String pocketsphinx(byte[] pcm) throws IOException, InterruptedException {
    File wav = File.createTempFile("utterance", ".wav");
    try {
      AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), AudioConfig.PCM, pcm.length / 2),
          AudioFileFormat.Type.WAVE, wav);
      Process p = new ProcessBuilder("pocketsphinx_continuous", "-infile", wav.getPath(), "-logfn", "/dev/null")
          .redirectError(ProcessBuilder.Redirect.DISCARD).start();
      String text = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      if (p.waitFor() != 0) throw new IOException("exit code " + p.exitValue());
      return text.replaceAll("\\s+", " ").trim();
    } finally {
      wav.delete();
    }
  }

  private void cancel(CancellationErrorCode code, String details) {
    canceled.fireEvent(this, new SpeechRecognitionCanceledEventArgs(
        new SpeechRecognitionResult(ResultReason.Canceled, "", position * TICKS_PER_BYTE, 0), code, details));
    end();
  }

  private void end() {
    sessionStopped.fireEvent(this, new SessionEventArgs());
    stopped.complete(null);
  }
}
