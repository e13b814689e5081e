// Stand-in for the Speech SDK's PullAudioInputStreamCallback (com.microsoft.cognitiveservices.speech:client-sdk), for tests.
package com.microsoft.cognitiveservices.speech.audio;

/** Audio that the recognizer pulls: read fills the buffer and returns its count, 0 at the end. */
public abstract class PullAudioInputStreamCallback {
  public abstract int read(byte[] dataBuffer);

  public abstract void close();
}
