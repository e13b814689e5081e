/*
 * Builds RecognitionClient instances and their AdmRecoOnlyPreferences from a recognition mode,
 * locale, client id, and an optional intent app id and service endpoint. The createDataClient
 * overloads fill omitted arguments with empty strings and lead into two full overloads: one takes
 * an Android Context and one does not. Both pass an empty subscription id into CreatePrefs.
 * CreatePrefs sets the fixed fields, picks a default endpoint and microphone timeout from the
 * mode, then lets a non-empty serviceUri replace that endpoint.
 */
package com.fenrorex.microsoft.recognizer

import android.content.Context
import android.text.TextUtils

import com.microsoft.cognitiveservices.speechrecognition.AdmRecoOnlyPreferences
import com.microsoft.cognitiveservices.speechrecognition.ISpeechRecognitionServerEvents
import com.microsoft.cognitiveservices.speechrecognition.SpeechRecognitionMode

object RecognitionFactory {
    private fun CreatePrefs(context: Context?,
                            recognitionMode: SpeechRecognitionMode,
                            locale: String, clientId: String,
                            luisAppid: String, luisSubscriptionId: String,
                            serviceUri: String?): AdmRecoOnlyPreferences {

        val preferences = AdmRecoOnlyPreferences(context)
        preferences.setLocale(locale)
        preferences.setClientId(clientId)
        preferences.setLuisAppId(luisAppid)
        preferences.setLuisSubscriptionId(luisSubscriptionId)
        // LongDictation gets a timeout of -1; ShortPhrase and every other mode get 5000.
        preferences.setMicrophoneTimeout(if (recognitionMode == SpeechRecognitionMode.LongDictation) -1 else 5000)
        // ShortPhrase and the fallback branch share one endpoint; only LongDictation uses the
        // continuous path.
        when (recognitionMode) {
            SpeechRecognitionMode.ShortPhrase -> preferences.setServiceUri("https://websockets.platform.bing.com/ws/speech/recognize")
            SpeechRecognitionMode.LongDictation -> preferences.setServiceUri("https://websockets.platform.bing.com/ws/speech/recognize/continuous")
            else -> preferences.setServiceUri("https://websockets.platform.bing.com/ws/speech/recognize")



        }
        // Runs after the mode choice, so a caller-supplied endpoint always replaces the default;
        // null or empty keeps the mode's default.
        if (!TextUtils.isEmpty(serviceUri)) {
            preferences.setServiceUri(serviceUri)
        }

        return preferences
    }

    /**
     * Public entry that builds preferences with a null context, as the createDataClient overloads
     * without a context do.
     */
    fun CreatePrefs(recognitionMode: SpeechRecognitionMode, locale: String,
                    clientId: String, luisAppid: String,
                    luisSubscriptionId: String, serviceUri: String?): AdmRecoOnlyPreferences {
        return CreatePrefs(null, recognitionMode, locale, clientId, luisAppid, luisSubscriptionId, serviceUri)
    }


    fun createDataClient(context: Context,
                         recognitionMode: SpeechRecognitionMode, locale: String,
                         clientId: String,
                         events: ISpeechRecognitionServerEvents): RecognitionClient {

        // Passes an empty intent app id; the chain then adds an empty serviceUri, so the mode's
        // default endpoint is used.
        return createDataClient(context, recognitionMode, locale, clientId, "", events)

    }

    fun createDataClient(context: Context,
                         recognitionMode: SpeechRecognitionMode, locale: String,
                         clientId: String, luisAppid: String,
                         events: ISpeechRecognitionServerEvents): RecognitionClient {

        return createDataClient(context, recognitionMode, locale, clientId, luisAppid, "", events)

    }

    fun createDataClient(context: Context,
                         recognitionMode: SpeechRecognitionMode, locale: String,
                         clientId: String, luisAppid: String,
                         serviceUri: String,
                         events: ISpeechRecognitionServerEvents): RecognitionClient {

        // Passes the application context on, not the context the caller gave; the subscription id
        // is always empty here.
        return RecognitionClient(CreatePrefs(context.applicationContext, recognitionMode, locale, clientId,
                luisAppid, "", serviceUri), recognitionMode, events)


    }

    fun createDataClient(recognitionMode: SpeechRecognitionMode, locale: String,
                         clientId: String,
                         events: ISpeechRecognitionServerEvents): RecognitionClient {

        return createDataClient(recognitionMode, locale, clientId, "", events)

    }

    fun createDataClient(recognitionMode: SpeechRecognitionMode, locale: String,
                         clientId: String, luisAppid: String,
                         events: ISpeechRecognitionServerEvents): RecognitionClient {

        return createDataClient(recognitionMode, locale, clientId, luisAppid, "", events)

    }

    fun createDataClient(recognitionMode: SpeechRecognitionMode, locale: String,
                         clientId: String, luisAppid: String,
                         serviceUri: String,
                         events: ISpeechRecognitionServerEvents): RecognitionClient {

        // Same construction with a null context; this path also passes an empty subscription id.
        return RecognitionClient(CreatePrefs(recognitionMode, locale, clientId,
                luisAppid, "", serviceUri), recognitionMode, events)

    }


}
