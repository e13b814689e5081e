// Stand-in for the Speech SDK's CancellationErrorCode (com.microsoft.cognitiveservices.speech:client-sdk), for tests.
package com.microsoft.cognitiveservices.speech;

public enum CancellationErrorCode {
  NoError, AuthenticationFailure, BadRequest, TooManyRequests, Forbidden, ConnectionFailure, ServiceTimeout,
  ServiceError, ServiceUnavailable, RuntimeError
}
