/*
 * Builds speech recognition preferences and wraps them in a RecognitionClient. The private
 * CreatePrefs fills in locale, client id and LUIS fields, picks a microphone timeout and a default
 * service address from the mode, and then lets a non-empty address override that default. The
 * createDataClient overloads with fewer parameters fill a missing luisAppid or serviceUri with
 * empty strings and delegate to a full overload, which always passes an empty LUIS subscription
 * key. Variants without a Context build the preferences with a null context.
 */
package com.fenrorex.microsoft.recognizer.kotlin

import android.content.Context
import android.text.TextUtils

import com.microsoft.cognitiveservices.speechrecognition.AdmRecoOnlyPreferences
import com.microsoft.cognitiveservices.speechrecognition.ISpeechRecognitionServerEvents
import com.microsoft.cognitiveservices.speechrecognition.SpeechRecognitionMode

object RecognitionFactory {

    private fun CreatePrefs(context: Context?, recoMode: SpeechRecognitionMode, language: String, clientId: String, luisAppId: String, luisSubKey: String, urlString: String?): AdmRecoOnlyPreferences {
        val preferences = AdmRecoOnlyPreferences(context)
        preferences.setLocale(language)
        preferences.setClientId(clientId)
        preferences.setLuisAppId(luisAppId)
        preferences.setLuisSubscriptionId(luisSubKey)
        // Only LongDictation gets -1; ShortPhrase and every other mode get 5000 ms.
        preferences.setMicrophoneTimeout(if (recoMode === SpeechRecognitionMode.LongDictation) -1 else 5 * 1000)

        // Only LongDictation gets the continuous address; ShortPhrase and any other mode share the
        // short-phrase address.
        when (recoMode) {
            SpeechRecognitionMode.ShortPhrase ->
                preferences.setServiceUri("https://websockets.platform.bing.com/ws/speech/recognize")
            SpeechRecognitionMode.LongDictation ->
                preferences.setServiceUri("https://websockets.platform.bing.com/ws/speech/recognize/continuous")
            else ->
                preferences.setServiceUri("https://websockets.platform.bing.com/ws/speech/recognize")
        }

        // A null or empty string keeps the mode's default, so overloads that pass "" for
        // serviceUri use the default address.
        if (!TextUtils.isEmpty(urlString)) {
            preferences.setServiceUri(urlString)
        }
        return preferences
    }

    /**
     * Public entry point without a Context; the preferences receive null as their context.
     */
    fun CreatePrefs(recognitionMode: SpeechRecognitionMode, locale: String, clientId: String, luisAppid: String, luisSubscriptionId: String, serviceUri: String?): AdmRecoOnlyPreferences {
        return CreatePrefs(null, recognitionMode, locale, clientId, luisAppid, luisSubscriptionId, serviceUri)
    }

    fun createDataClient(context: Context,
                         recognitionMode: SpeechRecognitionMode,
                         locale: String,
                         clientId: String,
                         events: ISpeechRecognitionServerEvents): RecognitionClient {
        // Delegates with an empty luisAppid; the chain ends at the full overload that takes a
        // Context.
        return createDataClient(context, recognitionMode, locale, clientId, "", events)
    }

    fun createDataClient(context: Context,
                         recognitionMode: SpeechRecognitionMode,
                         locale: String,
                         clientId: String,
                         luisAppid: String,
                         events: ISpeechRecognitionServerEvents): RecognitionClient {
        return createDataClient(context, recognitionMode, locale, clientId, luisAppid, "", events)
    }

    fun createDataClient(context: Context,
                         recognitionMode: SpeechRecognitionMode,
                         locale: String,
                         clientId: String,
                         luisAppid: String,
                         serviceUri: String,
                         events: ISpeechRecognitionServerEvents): RecognitionClient {
        // The application context is passed on instead of the caller's context, and the LUIS
        // subscription key is always empty here.
        val preferences: AdmRecoOnlyPreferences = CreatePrefs(context.applicationContext, recognitionMode, locale, clientId, luisAppid, "", serviceUri)
        return RecognitionClient(preferences, recognitionMode, events)
    }

    fun createDataClient(recognitionMode: SpeechRecognitionMode,
                         locale: String,
                         clientId: String,
                         events: ISpeechRecognitionServerEvents): RecognitionClient {
        // Delegates through the five-argument overload with an empty luisAppid, ending at the full
        // overload without a Context.
        return createDataClient(recognitionMode, locale, clientId, "", events)
    }

    fun createDataClient(recognitionMode: SpeechRecognitionMode,
                         locale: String,
                         clientId: String,
                         luisAppid: String,
                         events: ISpeechRecognitionServerEvents): RecognitionClient {
        return createDataClient(recognitionMode, locale, clientId, luisAppid, "", events)
    }

    fun createDataClient(recognitionMode: SpeechRecognitionMode,
                         locale: String,
                         clientId: String,
                         luisAppid: String,
                         serviceUri: String,
                         events: ISpeechRecognitionServerEvents): RecognitionClient {
        // The LUIS subscription key is empty here too, and an empty serviceUri keeps the mode's
        // default address.
        val preferences: AdmRecoOnlyPreferences = CreatePrefs(recognitionMode, locale, clientId, luisAppid, "", serviceUri)
        return RecognitionClient(preferences, recognitionMode, events)
    }
}
