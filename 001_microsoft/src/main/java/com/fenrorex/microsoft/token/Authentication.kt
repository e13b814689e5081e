/*
 * Keeps one shared speech-synthesis token per process and renews it in the background when it runs
 * out. The first build call creates the instance, which registers a screen-on receiver and a
 * network callback. Both of these call getSynthesisToken, which refreshes only when the token is
 * missing or past its expiry. Async and sync getters share refreshTokenSync, where an atomic flag
 * lets just one HTTP request run at a time. The token and its expiry live in volatile fields, so
 * callers on any thread read the latest stored pair.
 */
package com.fenrorex.microsoft.token

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.TextUtils

import com.fenrorex.microsoft.MSConstant
import com.fenrorex.microsoft.MSError
import com.fenrorex.microsoft.MSUtils
import com.fenrorex.microsoft.log.MSLogger
import com.fenrorex.universal.http.HttpModel
import com.fenrorex.universal.network.Network

import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import okhttp3.Request
import okhttp3.RequestBody

class Authentication private constructor(context: Context) {
    /**
     * Held weakly; once the context is collected, the receiver is not registered and refreshes
     * only log a warning.
     */
    private val contextRef: WeakReference<Context> = WeakReference<Context>(context)
    private val mainHandler = Handler(Looper.getMainLooper())
    private val screenReceiver: BroadcastReceiver =
        object : BroadcastReceiver() {
            override fun onReceive(
                context: Context,
                intent: Intent,
            ) {
                // On screen-on a refresh is attempted, but it is skipped while the cached token is
                // still valid.
                if (Intent.ACTION_SCREEN_ON == intent.action) {
                    getSynthesisToken()
                }
            }
        }

    init {
        registerScreenReceiver()

        Network.register(
            javaClass.name,
            object : Network.ICallback {
                override fun onNetworkTransform(
                    available: Boolean,
                    type: Int,
                ) {
                    if (available) {
                        // Runs on the main thread 500 ms after connectivity returns. The call only
                        // launches a coroutine, so no network work happens here.
                        mainHandler.postDelayed({ getSynthesisToken() }, 500)
                    }
                }
            },
        )
    }

    private fun registerScreenReceiver() {
        contextRef.get()?.let {
            val intentFilter = IntentFilter(Intent.ACTION_SCREEN_ON)
            // Registered on the context given at construction; destroy undoes this and the network
            // callback, which is keyed by class name.
            it.registerReceiver(screenReceiver, intentFilter)
        }
    }

    private fun unregisterScreenReceiver() {
        try {
            contextRef.get()?.unregisterReceiver(screenReceiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun destroy() {
        unregisterScreenReceiver()
        Network.unregister(javaClass.name)
    }

    @Volatile
    private var tokenExpiry = 0L
    @Volatile
    private var synthesisToken: String? = null

    fun getSynthesisToken(): String? = getSynthesisToken(false)

    /**
     * Does not wait: if a refresh is started, the caller still gets the current value, which may
     * be null or the stale token.
     */
    fun getSynthesisToken(renew: Boolean): String? {
        if (renew || isTokenExpired()) {
            refreshTokenAsync()
        }
        return synthesisToken
    }

    fun getSynthesisTokenSynch(): String? = getSynthesisTokenSynch(false)

    /**
     * Blocks while this call fetches. If another fetch is already in progress, it returns the
     * current value without waiting.
     */
    fun getSynthesisTokenSynch(renew: Boolean): String? {
        if (renew || isTokenExpired()) {
            refreshTokenSync()
        }
        return synthesisToken
    }

    fun hasSynthesisToken(): Boolean = !isTokenExpired()

    /**
     * Expiry is measured with elapsedRealtime, which also advances during deep sleep.
     */
    private fun isTokenExpired(): Boolean = TextUtils.isEmpty(synthesisToken) || (SystemClock.elapsedRealtime() > tokenExpiry)

    /**
     * Returns null when the status differs from MSError.ERR_NONE or when any exception is thrown;
     * both cases are only logged.
     */
    private fun requestToken(
        tokenUrl: String,
        apiKey: String,
    ): String? {
        var token: String? = null
        try {
            val request =
                Request
                    .Builder()
                    .url(tokenUrl)
                    .post(RequestBody.create(null, ""))
                    .addHeader("Content-Length", "0")
                    .addHeader("Ocp-Apim-Subscription-Key", apiKey)
                    .addHeader(
                        "Content-type",
                        "application/x-www-form-urlencoded",
                    ).build()

            // Runs on the calling thread; use closes the response after the body is read.
            HttpModel.okHttpClient
                .newCall(request)
                .execute()
                .use { response ->
                    when (response.code()) {
                        MSError.ERR_NONE -> token = response.body()?.string()
                        else -> MSLogger.w(
                            "token",
                            "get token error, code = ${response.code()}, message : ${response.message()}",
                        )
                    }
                }
        } catch (exception: Exception) {
            MSLogger.e(exception, "token", "get token exception")
        }
        return token
    }

    private fun refreshTokenAsync() {
        // Runs refreshTokenSync on GlobalScope, so it is not tied to any lifecycle and cannot be
        // cancelled from here.
        GlobalScope.launch { refreshTokenSync() }
    }

    private val fetchingToken: AtomicBoolean = AtomicBoolean(false)

    /**
     * 从协程那边 同步token
     */
    private fun refreshTokenSync(): String? {
        // Only the caller that flips the flag from false to true performs the request; others fall
        // straight through to the return.
        if (fetchingToken.compareAndSet(false, true)) {
            val startTime = SystemClock.uptimeMillis()
            contextRef.get()?.let {
                val token = requestToken(MSUtils.getTokenUrl(it), MSUtils.getSynthesisKey(it))
                if (token?.isNotEmpty() == true) {
                    synthesisToken = token
                    // A token fetched at elapsed time t counts as valid until t plus
                    // TOKEN_CACHE_EXPIRATION. An empty or null reply keeps the previous token and
                    // expiry.
                    tokenExpiry = SystemClock.elapsedRealtime() + MSConstant.TOKEN_CACHE_EXPIRATION
                } else {
                    MSLogger.w("token", "token")
                }
            } ?: MSLogger.w("token", "get token context is null")

            // Cleared so later expiries can trigger a fetch again; the logged duration uses
            // uptimeMillis.
            fetchingToken.set(false)
            MSLogger.i("get token time: ${SystemClock.uptimeMillis() - startTime}")
        }
        return synthesisToken
    }

    companion object {
        @Volatile
        private var instance: Authentication? = null

        // double check + volatile 替代同步方法
        fun build(context: Context): Authentication {
            // The lock is taken only while instance is still null. Later calls ignore their
            // context argument and return the first instance.
            instance ?: kotlin.synchronized(Authentication::class) {
                instance ?: Authentication(
                    context,
                ).also {
                    instance = it
                }
            }
            return instance!!
        }
    }
}
