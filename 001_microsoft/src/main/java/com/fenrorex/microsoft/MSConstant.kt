/*
 * Holds fixed settings for a cloud speech and translation client. These are per-region endpoints
 * for text-to-speech, token issuing and speech recognition, the region names that select among
 * them, a translation endpoint, voice gender labels, a token cache lifetime and synthesis request
 * settings. Each endpoint group lists the same eight regions, and each AREA value equals the host
 * prefix of its matching endpoints, so one region string picks one entry from every group.
 */
package com.fenrorex.microsoft

object MSConstant {

    /**
     * Text-to-speech endpoints, one per region; each host prefix must stay equal to its AREA
     * constant, because MSUtils maps AREA values to these paths.
     */
    const val TTS_PATH_WESTUS: String = "https://westus.tts.speech.microsoft.com/cognitiveservices/v1"
    const val TTS_PATH_WESTUS2: String = "https://westus2.tts.speech.microsoft.com/cognitiveservices/v1"
    const val TTS_PATH_EASTUS: String = "https://eastus.tts.speech.microsoft.com/cognitiveservices/v1"
    const val TTS_PATH_EASTUS2: String = "https://eastus2.tts.speech.microsoft.com/cognitiveservices/v1"
    const val TTS_PATH_EASTASIA: String = "https://eastasia.tts.speech.microsoft.com/cognitiveservices/v1"
    const val TTS_PATH_SOUTHEASTASIA: String = "https://southeastasia.tts.speech.microsoft.com/cognitiveservices/v1"
    const val TTS_PATH_NORTHEUROPE: String = "https://northeurope.tts.speech.microsoft.com/cognitiveservices/v1"
    const val TTS_PATH_WESTEUROPE: String = "https://westeurope.tts.speech.microsoft.com/cognitiveservices/v1"

    /**
     * Token-issuing endpoints for the same eight region prefixes as the speech endpoints.
     */
    const val TOKEN_PATH_WESTUS: String = "https://westus.api.cognitive.microsoft.com/sts/v1.0/issueToken"
    const val TOKEN_PATH_WESTUS2: String = "https://westus2.api.cognitive.microsoft.com/sts/v1.0/issueToken"
    const val TOKEN_PATH_EASTUS: String = "https://eastus.api.cognitive.microsoft.com/sts/v1.0/issueToken"
    const val TOKEN_PATH_EASTUS2: String = "https://eastus2.api.cognitive.microsoft.com/sts/v1.0/issueToken"
    const val TOKEN_PATH_EASTASIA: String = "https://eastasia.api.cognitive.microsoft.com/sts/v1.0/issueToken"
    const val TOKEN_PATH_SOUTHEASTASIA: String = "https://southeastasia.api.cognitive.microsoft.com/sts/v1.0/issueToken"
    const val TOKEN_PATH_NORTHEUROPE: String = "https://northeurope.api.cognitive.microsoft.com/sts/v1.0/issueToken"
    const val TOKEN_PATH_WESTEUROPE: String = "https://westeurope.api.cognitive.microsoft.com/sts/v1.0/issueToken"

    /**
     * Speech-to-text endpoints for the same eight regions; all of them share one conversation
     * recognition route after the host.
     */
    const val STT_PATH_WESTUS: String = "https://westus.stt.speech.microsoft.com/speech/recognition/conversation/cognitiveservices/v1"
    const val STT_PATH_WESTUS2: String = "https://westus2.stt.speech.microsoft.com/speech/recognition/conversation/cognitiveservices/v1"
    const val STT_PATH_EASTUS: String = "https://eastus.stt.speech.microsoft.com/speech/recognition/conversation/cognitiveservices/v1"
    const val STT_PATH_EASTUS2: String = "https://eastus2.stt.speech.microsoft.com/speech/recognition/conversation/cognitiveservices/v1"
    const val STT_PATH_EASTASIA: String = "https://eastasia.stt.speech.microsoft.com/speech/recognition/conversation/cognitiveservices/v1"
    const val STT_PATH_SOUTHEASTASIA: String = "https://southeastasia.stt.speech.microsoft.com/speech/recognition/conversation/cognitiveservices/v1"
    const val STT_PATH_NORTHEUROPE: String = "https://northeurope.stt.speech.microsoft.com/speech/recognition/conversation/cognitiveservices/v1"
    const val STT_PATH_WESTEUROPE: String = "https://westeurope.stt.speech.microsoft.com/speech/recognition/conversation/cognitiveservices/v1"

    /**
     * Region names returned by MSUtils.getRegion and matched exactly by its when-branches, so
     * their case matters.
     */
    const val AREA_WESTUS: String = "westus"
    const val AREA_WESTUS2: String = "westus2"
    const val AREA_EASTUS: String = "eastus"
    const val AREA_EASTUS2: String = "eastus2"
    const val AREA_EASTASIA: String = "eastasia"
    const val AREA_SOUTHEASTASIA: String = "southeastasia"
    const val AREA_NORTHEUROPE: String = "northeurope"
    const val AREA_WESTEUROPE: String = "westeurope"


    /**
     * Single global host with API version 3.0 fixed in the query string, so any further query
     * parameter must be joined with an ampersand.
     */
    const val TRANSLATE_URL: String = "https://api.cognitive.microsofttranslator.com/translate?api-version=3.0"

    const val GENDER_FEMALE: String = "Female"
    const val GENDER_MALE: String = "Male"

    /**
     * Token cache lifetime in milliseconds: 5 * 60 * 1000 = 300000, which is five minutes; the L
     * suffix makes it a Long.
     */
    const val TOKEN_CACHE_EXPIRATION = 5 * 60 * 1000L

    const val SYNTHESIS_MAX_LENGTH = 900
    /**
     * Content type for SSML markup bodies; the audio format below names raw 16 kHz, 16-bit,
     * single-channel PCM with no container header.
     */
    const val SYNTHESIS_CONTENT_TYPE: String = "application/ssml+xml"
    const val SYNTHESIS_AUDIO_FORMAT: String = "raw-16khz-16bit-mono-pcm"
}
