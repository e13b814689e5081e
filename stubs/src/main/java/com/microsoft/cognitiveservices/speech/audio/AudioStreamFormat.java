// Stand-in for the Speech SDK's AudioStreamFormat (com.microsoft.cognitiveservices.speech:client-sdk), for tests.
package com.microsoft.cognitiveservices.speech.audio;

/** A PCM format. The stand-in recognizer hears 16 kHz 16-bit mono whatever it is told. */
public final class AudioStreamFormat {
  private AudioStreamFormat() {
  }

  public static AudioStreamFormat getWaveFormatPCM(long samplesPerSecond, short bitsPerSample, short channels) {
    return new AudioStreamFormat();
  }
}
