/*
 * Holds the shared endpoint URLs, header and query parameter names, content types and synthesis
 * settings for the Microsoft speech and translation code. Authentication reads the authentication
 * URL, header names, encoding and OK status from here, and TokenManager reads the cache lifetime
 * and token prefix.
 */
package com.fenrorex.microsoft

object MSConstants {

    /**
     * 服务地址
     */
    const val AUTHENTICATION_URL = "https://api.cognitive.microsoft.com/sts/v1.0/issueToken"
    const val SYNTHESIS_URL = "https://speech.platform.bing.com/synthesize"


    /**
     * The V2 path ends in "?" so query parameters can follow it directly, while the 3.0 path
     * already carries api-version, so further parameters need "&".
     */
    const val PATH_MICROSOFT_TRANSLATE = "V2/Http.svc/Translate?"
    const val MICROSOFT_TRANSLATE_URL = "https://api.microsofttranslator.com"
    const val PATH_MICROSOFT_TRANSLATE_3_0 = "/translate?api-version=3.0"
    const val MICROSOFT_TRANSLATE_URL_3_0 = "https://api.cognitive.microsofttranslator.com"

    /**
     * param key
     */
    const val PROPERTY_KEY = "Ocp-Apim-Subscription-Key"
    const val PROPERTY_CONTENT_TYPE = "Content-Type"
    const val PROPERTY_CONTENT_LENGTH = "Content-Length"
    const val PROPERTY_CHARSET = "Accept-Charset"
    const val PROPERTY_CLIENT_TRACEID = "X-ClientTraceId"
    const val PROPERTY_APP_ID = "appId"
    const val PROPERTY_TO_LANG = "to"
    const val PROPERTY_FROM_LANG = "from"
    const val PROPERTY_TEXT_SINGLE = "text"

    const val ENCODING = "UTF-8"
    const val HTTP_REPLY_OK = 200
    /**
     * Five minutes in milliseconds: 1000 * 60 * 5 = 300000, added to SystemClock.elapsedRealtime()
     * by TokenManager to set each token's expiry.
     */
    const val TOKEN_CACHE_EXPIRATION = 1000 * 60 * 5L

    /**
     * translate content param
     */
    const val TRANSLATE_CONTENT_PLAIN = "text/plain"
    const val TRANSLATE_CONTENT_HTML = "text/html"
    const val TRANSLATE_CONTENT_JSON = "application/json"
    /**
     * TokenManager prepends this to the raw translation token, so the cached value reads "Bearer "
     * followed by the token text; the speech token is stored without it.
     */
    const val TRANSLATE_TOKEN_PREFIX = "Bearer "

    /**
     * synthesis param
     */
    const val GENDER_FEMALE = "Female"
    const val GENDER_MALE = "Male"
    const val SYNTHESIS_AUDIO_FORMAT = "raw-16khz-16bit-mono-pcm"
    const val SYNTHESIS_CONTENT_TYPE = "application/ssml+xml"
    const val SYNTHESIS_MAX_LENGTH = 700//don't exceed 700 chars per request
}
