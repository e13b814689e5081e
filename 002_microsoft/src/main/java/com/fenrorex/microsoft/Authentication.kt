/*
 * Requests an access token by sending an empty form-encoded POST to the authentication URL, with
 * the subscription key in a header, and returns the response body as a string. The result is null
 * on a non-200 status or on any exception, and both cases are logged instead of thrown. The
 * connection is disconnected in the finally block whatever the outcome.
 */
package com.fenrorex.microsoft

import android.text.TextUtils
import com.fenrorex.logger.Logger
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

class Authentication {

    /**
     * Connect and read each time out after 6000 ms; a timeout is caught like any other exception
     * and yields null.
     */
    fun getToken(subscriptionKey: String): String? {
        var result: String? = null
        var connection: HttpURLConnection? = null
        try {
            val url = URL(MSConstants.AUTHENTICATION_URL)
            connection = url.openConnection() as HttpURLConnection
            connection.setRequestProperty(MSConstants.PROPERTY_CONTENT_TYPE, "application/x-www-form-urlencoded; charset=UTF-8")
            connection.setRequestProperty(MSConstants.PROPERTY_KEY, subscriptionKey)
            connection.setRequestProperty(MSConstants.PROPERTY_CHARSET, MSConstants.ENCODING)
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.connectTimeout = 6000
            connection.readTimeout = 6000
            // Declares a zero-length body so the POST goes out with no content; the empty write
            // and flush below only open the output stream.
            connection.setFixedLengthStreamingMode(0)
            val outputStreamWriter = OutputStreamWriter(connection.outputStream)
            outputStreamWriter.write("")
            outputStreamWriter.flush()

            val response = connection.responseCode
            when(response){
                MSConstants.HTTP_REPLY_OK ->{
                    val msg = StringBuilder()
                    val reader = BufferedReader(InputStreamReader(connection.inputStream, MSConstants.ENCODING))
                    // Reading stops at the end of the stream or at the first empty line, and lines
                    // are joined without separators, with any U+FEFF byte order mark removed.
                    do{
                        val line = reader.readLine()
                        if(TextUtils.isEmpty(line)){
                            break
                        }
                        msg.append(line.replace("\uFEFF".toRegex(), ""))
                    }while (true)
                    result = msg.toString()
                }
                else ->{
                    Logger.w("micrsoft get token, reply : $response")
                }
            }
        }catch (e: Exception){
            e.printStackTrace()
            Logger.e(e, "microsoft get token")
        }finally {
            connection?.disconnect()
        }

        return result
    }
}
