// Stand-in for the Speech SDK's SpeechRecognitionEventArgs (com.microsoft.cognitiveservices.speech:client-sdk), for tests.
package com.microsoft.cognitiveservices.speech;

public class SpeechRecognitionEventArgs extends SessionEventArgs {
  private final SpeechRecognitionResult result;

  SpeechRecognitionEventArgs(SpeechRecognitionResult result) {
    this.result = result;
  }

  public final SpeechRecognitionResult getResult() {
    return result;
  }
}
