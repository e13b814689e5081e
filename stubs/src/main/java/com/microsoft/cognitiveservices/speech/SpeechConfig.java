// Stand-in for the Speech SDK's SpeechConfig (com.microsoft.cognitiveservices.speech:client-sdk), for tests.
package com.microsoft.cognitiveservices.speech;

public class SpeechConfig {
  final String subscriptionKey;
  final String region;
  private String speechRecognitionLanguage = "en-US";

  private SpeechConfig(String subscriptionKey, String region) {
    this.subscriptionKey = subscriptionKey;
    this.region = region;
  }

  /**
   * Accepts null or blank arguments, unlike the Speech SDK, which throws.
   */
  public static SpeechConfig fromSubscription(String subscriptionKey, String region) {
    return new SpeechConfig(subscriptionKey, region);
  }

  public void setSpeechRecognitionLanguage(String value) {
    speechRecognitionLanguage = value;
  }

  public String getSpeechRecognitionLanguage() {
    return speechRecognitionLanguage;
  }
}
