// Stand-in for the Speech SDK's SpeechRecognitionCanceledEventArgs (com.microsoft.cognitiveservices.speech:client-sdk), for tests.
package com.microsoft.cognitiveservices.speech;

/**
 * Has no getReason(), which the Speech SDK's class offers.
 */
public final class SpeechRecognitionCanceledEventArgs extends SpeechRecognitionEventArgs {
  private final CancellationErrorCode errorCode;
  private final String errorDetails;

  SpeechRecognitionCanceledEventArgs(SpeechRecognitionResult result, CancellationErrorCode errorCode, String errorDetails) {
    super(result);
    this.errorCode = errorCode;
    this.errorDetails = errorDetails;
  }

  public CancellationErrorCode getErrorCode() {
    return errorCode;
  }

  public String getErrorDetails() {
    return errorDetails;
  }
}
