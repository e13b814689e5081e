// Stand-in for the Speech SDK's ResultReason (com.microsoft.cognitiveservices.speech:client-sdk), for tests.
package com.microsoft.cognitiveservices.speech;

public enum ResultReason {
  NoMatch, Canceled, RecognizingSpeech, RecognizedSpeech
}
