// Stand-in for the Speech SDK's AudioConfig (com.microsoft.cognitiveservices.speech:client-sdk), for tests.
package com.microsoft.cognitiveservices.speech.audio;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;

/** Where a recognizer's audio comes from: 16 kHz 16-bit mono PCM pulled through a callback. */
public final class AudioConfig {
  /** The format the stand-in recognizer hears. */
  public static final AudioFormat PCM = new AudioFormat(16000f, 16, 1, true, false);

  private final PullAudioInputStreamCallback source;

  private AudioConfig(PullAudioInputStreamCallback source) {
    this.source = source;
  }

  public static AudioConfig fromStreamInput(PullAudioInputStreamCallback callback) {
    return new AudioConfig(callback);
  }

  /** A WAV file, converted to 16 kHz 16-bit mono; a file it can't read is empty audio. */
  public static AudioConfig fromWavFileInput(String fileName) {
    return new AudioConfig(new PullAudioInputStreamCallback() {
      private InputStream pcm;

      @Override
      public int read(byte[] dataBuffer) {
        try {
          if (pcm == null) pcm = AudioSystem.getAudioInputStream(PCM, AudioSystem.getAudioInputStream(new File(fileName)));
          return Math.max(0, pcm.readNBytes(dataBuffer, 0, dataBuffer.length));
        } catch (Exception e) {
          return 0;
        }
      }

      @Override
      public void close() {
        try {
          if (pcm != null) pcm.close();
        } catch (IOException ignored) {
          // already closed
        }
      }
    });
  }

  /** The audio, for the stand-in recognizer. */
  public PullAudioInputStreamCallback source() {
    return source;
  }
}
