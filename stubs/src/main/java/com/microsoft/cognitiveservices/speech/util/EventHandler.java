// Stand-in for the Speech SDK's EventHandler (com.microsoft.cognitiveservices.speech:client-sdk), for tests.
package com.microsoft.cognitiveservices.speech.util;

public interface EventHandler<T> {
  void onEvent(Object sender, T e);
}
