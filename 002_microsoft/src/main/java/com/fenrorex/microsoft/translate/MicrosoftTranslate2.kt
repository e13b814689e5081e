/*
 * Implements ITranslate against Microsoft's translate endpoint. Integer language ids are mapped to
 * Microsoft codes through ConfigUtils, and the query parameters are built with a token from
 * TokenManager. The request runs synchronously, and the markup around the response text is then
 * stripped off. For one source/target pair, punctuation is escaped before sending and escapes are
 * decoded after receiving. Result codes: 0 on success, 59003 for an unmapped language, the HTTP
 * status on a non-200 reply, 1007 on any exception, and 59001 otherwise.
 */
package com.fenrorex.microsoft.translate

import android.content.Context
import android.text.TextUtils
import com.fenrorex.logger.Logger
import com.fenrorex.microsoft.MSConstants
import com.fenrorex.microsoft.TokenManager
import com.fenrorex.universal.entity.translate.Result
import com.fenrorex.universal.entity.translate.TransResult
import com.fenrorex.universal.translate.ITranslate
import com.fenrorex.universal.utils.ConfigUtils
import java.net.HttpURLConnection

class MicrosoftTranslate2(private val context: Context) : ITranslate {

    /**
     * Reads the token property once at construction, which calls getTranslateToken; the returned
     * value is discarded.
     */
    init {
        translateToken
    }

    private val translateToken: String?
        get() = TokenManager.build(context).getTranslateToken()

    private fun hasTranslateToken(): Boolean {
        return TokenManager.build(context).hasTranslateToken()
    }

    private val translateTokenSynch: String?
        get() = TokenManager.build(context).getTranslateTokenSynch()

    override fun translate(session: Int, query: String, from: Int, to: Int): TransResult {
        // Stays 59001 when the response or its body is null, or the body text is empty.
        var code = 59001
        var result: Array<Result?>? = null
        val mFrom = getMicrosoftLangCode(from)
        val mTo = getMicrosoftLangCode(to)
        try {
            if (TextUtils.isEmpty(mFrom) || TextUtils.isEmpty(mTo)) { // check lang
                code = 59003
            } else {
                // For this pair, symbols in the query are sent as \u escapes.
                var text = query
                val isAuto = isAutoDetectPair(from, to)
                if (isAuto) text = CharUtils.decodeString(query) ?: ""
                val params = buildParams(text, mFrom!!, mTo!!)
                // execute() performs the request on the calling thread and blocks until it
                // completes.
                val response = IService.Creator.newService().translate(params).execute()
                if (response != null) {
                    val resultCode = response.code()
                    if (HttpURLConnection.HTTP_OK == resultCode) {
                        val responseBody = response.body()
                        if (responseBody != null) {
                            var resultStr = responseBody.string()
                            if (!TextUtils.isEmpty(resultStr)) {
                                code = 0
                                // Use auto, we need decodeUnicode "\\u0047\\u006f\\u006f\\u0067\\u006c\\u0065". (Just auto.)
                                if (isAuto) resultStr = CharUtils.decodeUnicode(resultStr)
                                resultStr = extractResult(resultStr)
                                // The result pairs the original query, not the escaped text, with
                                // the extracted translation; a null extraction is stored as an
                                // empty string.
                                result = arrayOf<Result?>(Result(query, resultStr ?: ""))
                            }
                        }
                    } else {
                        code = resultCode
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            code = 1007
        }
        return TransResult(session, mFrom ?: "", mTo ?: "", code, results = result)
    }

    private fun extractResult(re: String): String? {
        Logger.i("microsoft text : $re")
        // Takes the text between the first '>' and the last '<', for example
        // "<string>Hola</string>" gives "Hola". It returns null when either character is absent.
        var b = re.indexOf(">")
        val e = re.lastIndexOf("<")
        return if (b != -1 && e != -1) {
            re.substring(b + 1, e)
        } else null
    }

    private fun buildParams(query: String, mFrom: String, mTo: String): Map<String, String> {
        // Uses translateTokenSynch only when hasTranslateToken() is false. A null token is sent
        // as an empty appId.
        val appId = if (hasTranslateToken()) translateToken else translateTokenSynch
        val params = HashMap<String, String>()
        params[MSConstants.PROPERTY_APP_ID] = appId ?: ""
        params[MSConstants.PROPERTY_CONTENT_TYPE] = MSConstants.TRANSLATE_CONTENT_HTML
        params[MSConstants.PROPERTY_FROM_LANG] = mFrom
        params[MSConstants.PROPERTY_TO_LANG] = mTo
        params[MSConstants.PROPERTY_TEXT_SINGLE] = query
        Logger.d("params : $params")
        return params
    }

    private fun getMicrosoftLangCode(lang: Int): String? {
        val config = ConfigUtils.getLanguage(context, lang)
        // Returns null when the language has no config or the config has no Microsoft code;
        // translate then reports 59003.
        if (config != null) return config.translate?.microsoft
        return null
    }

    private fun isAutoDetectPair(from: Int, to: Int): Boolean {
        // Only the exact pair from 0 to 24 takes the escape/unescape path.
        return from == 0 && to == 24
    }

    /**
     * Nothing is held between calls, so there is nothing to release or retry.
     */
    override fun onDestroy() {}

    override fun retryCount(count: Int) {}
}
