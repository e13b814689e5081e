/*
 * Declares a Retrofit GET endpoint that sends the translation parameters as a query map and
 * returns the raw response body. Creator builds a fresh implementation from HttpModel's Retrofit
 * for the translate base URL on each call.
 */
package com.fenrorex.microsoft.translate

import com.fenrorex.microsoft.MSConstants
import com.fenrorex.universal.http.HttpModel
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.QueryMap

/**
 *
 * Microsoft 翻译。
 */
interface IService {
    @GET(MSConstants.PATH_MICROSOFT_TRANSLATE)
    fun translate(@QueryMap params: Map<String, String>): Call<ResponseBody>

    object Creator {
        internal fun newService(): IService {
            return HttpModel.getRetrofit(MSConstants.MICROSOFT_TRANSLATE_URL).create(IService::class.java)
        }
    }
}
