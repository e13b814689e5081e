/*
 * Builds speech recognition clients for the cloud recognizer. Each createDataClient overload fills
 * a missing LUIS app id or service URI with an empty string and forwards to a fuller overload. The
 * chain ends in CreatePrefs, which sets the locale, the subscription and LUIS ids, a microphone
 * timeout and a mode-dependent endpoint. Those prefs, the mode and the event listener then go to a
 * new RecognitionClient. Only the four-argument overload that takes a context is public.
 */
package com.fenrorex.microsoft.recognizer.java;

import android.content.Context;
import android.text.TextUtils;

import com.microsoft.cognitiveservices.speechrecognition.AdmRecoOnlyPreferences;
import com.microsoft.cognitiveservices.speechrecognition.ISpeechRecognitionServerEvents;
import com.microsoft.cognitiveservices.speechrecognition.SpeechRecognitionMode;

public class RecognitionFactory
{
    private static AdmRecoOnlyPreferences CreatePrefs(Context context, SpeechRecognitionMode mode,
                                                      String locale, String subscriptionId, String luisAppid, String luisSubscriptionId, String serviceUri) {
        AdmRecoOnlyPreferences prefs = new AdmRecoOnlyPreferences(context);
        prefs.setLocale(locale);
        prefs.setClientId(subscriptionId);
        prefs.setLuisAppId(luisAppid);
        prefs.setLuisSubscriptionId(luisSubscriptionId);

        // LongDictation maps to a timeout of -1; every other mode, ShortPhrase included, gets
        // 5000.
        prefs.setMicrophoneTimeout(mode == SpeechRecognitionMode.LongDictation ? -1 : 5000);
        // Only LongDictation selects the continuous endpoint. ShortPhrase and the default branch
        // set the same plain recognize URI, so any other mode lands on that URI unless a case is
        // added for it.
        switch (mode) {
            case ShortPhrase:
                prefs.setServiceUri("https://websockets.platform.bing.com/ws/speech/recognize");
                break;

            case LongDictation:
                prefs.setServiceUri("https://websockets.platform.bing.com/ws/speech/recognize/continuous");
                break;

            default:
                prefs.setServiceUri("https://websockets.platform.bing.com/ws/speech/recognize");
        }

        // An explicit service URI overrides the mode's default endpoint
        if (!TextUtils.isEmpty(serviceUri))
            prefs.setServiceUri(serviceUri);

        return prefs;
    }

    /**
     * This variant has no context and passes a null context to the preferences constructor.
     */
    private static AdmRecoOnlyPreferences CreatePrefs(SpeechRecognitionMode mode,
                                                      String locale, String subscriptionId, String luisAppid,  String luisSubscriptionId, String serviceUri) {
        return  CreatePrefs(null, mode, locale, subscriptionId, luisAppid, luisSubscriptionId, serviceUri);
    }

    /**
     * The public entry point sets the LUIS app id to an empty string, so no language-understanding
     * app is configured from here.
     */
    public static RecognitionClient createDataClient(Context context, SpeechRecognitionMode mode,
                                                        String locale, String subscriptionId, ISpeechRecognitionServerEvents eventListener) {
        return createDataClient(context, mode, locale, subscriptionId, "", eventListener);
    }

    private static RecognitionClient createDataClient(Context context, SpeechRecognitionMode mode,
                                                      String locale, String subscriptionId, String luisAppid, ISpeechRecognitionServerEvents eventListener) {
        return createDataClient(context, mode, locale, subscriptionId, luisAppid, "", eventListener);
    }

    /**
     * Calls getApplicationContext on the context, so the context must be non-null. The LUIS
     * subscription id is always passed as empty, and a non-empty serviceUri replaces the mode's
     * endpoint inside CreatePrefs.
     */
    private static RecognitionClient createDataClient(Context context, SpeechRecognitionMode mode,
                                                      String locale, String subscriptionId, String luisAppid, String serviceUri, ISpeechRecognitionServerEvents eventListener) {
        return new RecognitionClient(
                CreatePrefs(context.getApplicationContext(), mode, locale, subscriptionId, luisAppid, "", serviceUri), mode, eventListener
        );
    }

    private static RecognitionClient createDataClient(SpeechRecognitionMode mode,
                                                      String locale, String subscriptionId, ISpeechRecognitionServerEvents eventListener) {
        return createDataClient(mode, locale, subscriptionId, "", eventListener);
    }

    private static RecognitionClient createDataClient(SpeechRecognitionMode mode,
                                                      String locale, String subscriptionId, String luisAppid, ISpeechRecognitionServerEvents eventListener) {
        return createDataClient(mode, locale, subscriptionId, luisAppid, "", eventListener);
    }

    /**
     * Works like the context overload but builds the prefs with a null context, through the
     * six-argument CreatePrefs.
     */
    private static RecognitionClient createDataClient(SpeechRecognitionMode mode,
                                                      String locale, String subscriptionId, String luisAppid, String serviceUri, ISpeechRecognitionServerEvents eventListener) {
        return new RecognitionClient(
                CreatePrefs(mode, locale, subscriptionId, luisAppid, "", serviceUri), mode, eventListener);
    }

}
