// Stand-in for the Speech SDK's SessionEventArgs (com.microsoft.cognitiveservices.speech:client-sdk), for tests.
package com.microsoft.cognitiveservices.speech;

public class SessionEventArgs {
}
