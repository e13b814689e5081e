// Stand-in for the Speech SDK's SpeechRecognitionResult (com.microsoft.cognitiveservices.speech:client-sdk), for tests.
package com.microsoft.cognitiveservices.speech;

import java.math.BigInteger;
import java.util.UUID;

/** offset and duration are in ticks of 100 ns. */
public class SpeechRecognitionResult {
  /**
   * This stub makes each result's id from a fresh random UUID with its hyphens removed, unlike the
   * SDK, where the id comes with the service's result.
   */
  private final String resultId = UUID.randomUUID().toString().replace("-", "");
  private final ResultReason reason;
  private final String text;
  private final BigInteger offset;
  private final BigInteger duration;

  SpeechRecognitionResult(ResultReason reason, String text, long offset, long duration) {
    this.reason = reason;
    this.text = text;
    this.offset = BigInteger.valueOf(offset);
    this.duration = BigInteger.valueOf(duration);
  }

  public String getResultId() {
    return resultId;
  }

  public ResultReason getReason() {
    return reason;
  }

  public String getText() {
    return text;
  }

  public BigInteger getDuration() {
    return duration;
  }

  public BigInteger getOffset() {
    return offset;
  }
}
