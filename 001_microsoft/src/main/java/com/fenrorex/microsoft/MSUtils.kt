/*
 * Picks a speech-service region from the device's country and turns it into endpoint URLs and
 * access keys. getRegion maps the country from CountryHelper through regionForCountry and stores
 * the result in cachedRegion on every call. The URL getters call getRegion themselves, so they
 * follow the current country and refresh the cache as a side effect. The key getters only read
 * cachedRegion, so getRegion or a URL getter has to run first; otherwise they fall back to the
 * east-Asia key. No method reads the Context beyond passing it on.
 */
package com.fenrorex.microsoft

import android.content.Context
import com.fenrorex.device.KeyImpl
import com.fenrorex.universal.location.CountryHelper

object MSUtils {

    /**
     * Last region computed by getRegion; null until its first call, and read directly by both key
     * getters.
     */
    private var cachedRegion : String? = null

    fun getRegion(context: Context) : String {
        // Recomputed on every call instead of read from the cache, so a changed country takes
        // effect at once.
        cachedRegion = regionForCountry(CountryHelper.getCountry())
        // The !! cannot throw, because the value was just set from regionForCountry, which returns
        // a non-null String.
        return cachedRegion!!
    }

    // Maps a country code (two or three letters, either case) to a service region; unknown codes use "eastasia"
    private fun regionForCountry(country: String?): String {
        // Matching is exact, so only all-upper or all-lower forms hit a branch: "DE" and "de" give
        // westeurope, while "De", an empty string or null reach else and give eastasia.
        return when (country) {
            "CN", "cn", "HK", "hk", "JP", "jp", "KR", "kr", "MN", "mn", "MO", "mo", "TW", "tw" -> MSConstant.AREA_EASTASIA
            "BD", "bd", "BN", "bn", "ID", "id", "IN", "in", "KH", "kh", "LA", "la", "LK", "lk",
                "MM", "mm", "MV", "mv", "MY", "my", "NP", "np", "PH", "ph", "PK", "pk", "SG", "sg",
                "TH", "th", "VN", "vn", "BTN", "btn", "TLS", "tls" -> MSConstant.AREA_SOUTHEASTASIA
            "AD", "ad", "AL", "al", "AT", "at", "BE", "be", "BG", "bg", "CH", "ch", "CZ", "cz",
                "DE", "de", "ES", "es", "FR", "fr", "GB", "gb", "GI", "gi", "GR", "gr", "HU", "hu",
                "IE", "ie", "IT", "it", "LI", "li", "LU", "lu", "MA", "ma", "MC", "mc", "MT", "mt",
                "NL", "nl", "PL", "pl", "PT", "pt", "RO", "ro", "SI", "si", "SK", "sk", "SM", "sm",
                "YU", "yu", "HRV", "hrv", "MKD", "mkd", "VAT", "vat" -> MSConstant.AREA_WESTEUROPE
            "BY", "by", "DK", "dk", "EE", "ee", "FI", "fi", "IS", "is", "LT", "lt", "LV", "lv",
                "MD", "md", "NO", "no", "RU", "ru", "SE", "se", "YK", "yk", "UKR", "ukr" -> MSConstant.AREA_NORTHEUROPE
            "AR", "ar", "BB", "bb", "BO", "bo", "BR", "br", "BS", "bs", "CL", "cl", "CO", "co",
                "CU", "cu", "DO", "do", "EC", "ec", "GD", "gd", "GF", "gf", "GY", "gy", "HT", "ht",
                "LC", "lc", "PE", "pe", "PY", "py", "SR", "sr", "UY", "uy", "VE", "ve", "JAM", "jam" -> MSConstant.AREA_WESTUS
            "AU", "au", "BZ", "bz", "CA", "ca", "CR", "cr", "GT", "gt", "HN", "hn", "MX", "mx",
                "NI", "ni", "NZ", "nz", "PA", "pa", "PG", "pg", "SV", "sv", "TO", "to", "US", "us",
                "KIR", "kir", "PLW", "plw", "TUV", "tuv", "VUT", "vut", "WSM", "wsm" -> MSConstant.AREA_EASTUS
            else -> MSConstant.AREA_EASTASIA
        }
    }

    fun getSynthesisUrl(context: Context): String {
        // Example: country "sg" gives southeastasia, so the southeast-Asia synthesis path is
        // returned; any other region value falls back to east Asia.
        return when (getRegion(context)) {
            MSConstant.AREA_EASTASIA -> MSConstant.TTS_PATH_EASTASIA
            MSConstant.AREA_SOUTHEASTASIA -> MSConstant.TTS_PATH_SOUTHEASTASIA
            MSConstant.AREA_EASTUS -> MSConstant.TTS_PATH_EASTUS
            MSConstant.AREA_EASTUS2 -> MSConstant.TTS_PATH_EASTUS2
            MSConstant.AREA_WESTEUROPE -> MSConstant.TTS_PATH_WESTEUROPE
            MSConstant.AREA_NORTHEUROPE -> MSConstant.TTS_PATH_NORTHEUROPE
            MSConstant.AREA_WESTUS -> MSConstant.TTS_PATH_WESTUS
            MSConstant.AREA_WESTUS2 -> MSConstant.TTS_PATH_WESTUS2
            else -> MSConstant.TTS_PATH_EASTASIA
        }
    }

    fun getTokenUrl(context: Context): String {
        // Uses the same region lookup as getSynthesisUrl, so for a given country the token URL and
        // the synthesis URL name one region.
        return when (getRegion(context)) {
            MSConstant.AREA_EASTASIA -> MSConstant.TOKEN_PATH_EASTASIA
            MSConstant.AREA_SOUTHEASTASIA -> MSConstant.TOKEN_PATH_SOUTHEASTASIA
            MSConstant.AREA_EASTUS -> MSConstant.TOKEN_PATH_EASTUS
            MSConstant.AREA_EASTUS2 -> MSConstant.TOKEN_PATH_EASTUS2
            MSConstant.AREA_WESTEUROPE -> MSConstant.TOKEN_PATH_WESTEUROPE
            MSConstant.AREA_NORTHEUROPE -> MSConstant.TOKEN_PATH_NORTHEUROPE
            MSConstant.AREA_WESTUS -> MSConstant.TOKEN_PATH_WESTUS
            MSConstant.AREA_WESTUS2 -> MSConstant.TOKEN_PATH_WESTUS2
            else -> MSConstant.TOKEN_PATH_EASTASIA
        }
    }

    fun getSynthesisKey(context: Context): String {
        // Reads cachedRegion without calling getRegion, so the key matches the last region
        // computed; before any such call the value is null and else returns the east-Asia key.
        return when (cachedRegion) {
            MSConstant.AREA_EASTASIA -> KeyImpl.getMicrosoftSpeechEA()
            MSConstant.AREA_SOUTHEASTASIA -> KeyImpl.getMicrosoftSpeechSEA()
            MSConstant.AREA_EASTUS -> KeyImpl.getMicrosoftSpeechEUS()
            // The 2-suffixed US regions reuse the key getter of their base region, here and for
            // westus2.
            MSConstant.AREA_EASTUS2 -> KeyImpl.getMicrosoftSpeechEUS()
            MSConstant.AREA_WESTEUROPE -> KeyImpl.getMicrosoftSpeechWE()
            MSConstant.AREA_NORTHEUROPE -> KeyImpl.getMicrosoftSpeechNE()
            MSConstant.AREA_WESTUS -> KeyImpl.getMicrosoftSpeechWUS()
            MSConstant.AREA_WESTUS2 -> KeyImpl.getMicrosoftSpeechWUS()
            else -> KeyImpl.getMicrosoftSpeechEA()
        }
    }

    fun getRecognitionKey(context: Context): String {
        // Chooses the same getter as getSynthesisKey for each region, so recognition and synthesis
        // share one key per region.
        return when (cachedRegion) {
            MSConstant.AREA_EASTASIA -> KeyImpl.getMicrosoftSpeechEA()
            MSConstant.AREA_SOUTHEASTASIA -> KeyImpl.getMicrosoftSpeechSEA()
            MSConstant.AREA_EASTUS -> KeyImpl.getMicrosoftSpeechEUS()
            MSConstant.AREA_EASTUS2 -> KeyImpl.getMicrosoftSpeechEUS()
            MSConstant.AREA_WESTEUROPE -> KeyImpl.getMicrosoftSpeechWE()
            MSConstant.AREA_NORTHEUROPE -> KeyImpl.getMicrosoftSpeechNE()
            MSConstant.AREA_WESTUS -> KeyImpl.getMicrosoftSpeechWUS()
            MSConstant.AREA_WESTUS2 -> KeyImpl.getMicrosoftSpeechWUS()
            else -> KeyImpl.getMicrosoftSpeechEA()
        }
    }
}
