/*
 * Caches two short-lived access tokens, one for translation and one for speech, and refreshes each
 * through Authentication when it is missing or past its expiry. The build method creates a single
 * process-wide instance, and its construction registers a screen-on receiver that refreshes both
 * tokens; destroy unregisters it. Each token has its own AtomicBoolean, so only one fetch per
 * token runs at a time, whether it was started on a new thread by the asynchronous getter or on
 * the caller's thread by the synchronous one.
 */
package com.fenrorex.microsoft

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.SystemClock
import android.text.TextUtils
import com.fenrorex.device.KeyImpl
import com.fenrorex.universal.utils.ConfigUtils
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

class TokenManager private constructor(context: Context){
    companion object {
        @Volatile
        private var instance: TokenManager? = null

        private fun setInstance(manager: TokenManager){
            TokenManager.instance = manager
        }

        private fun getInstance(): TokenManager?{
            return TokenManager.instance
        }
        /**
         * Double-checked locking on the volatile field creates the instance once; the context
         * passed on later calls is ignored, and the instance stays after destroy.
         */
        fun build (context: Context): TokenManager {
            if(getInstance() == null){
                synchronized(TokenManager::class){
                    if(getInstance() == null){
                        setInstance(TokenManager(context))
                    }
                }
            }
            return instance!!
        }
    }
    /**
     * Held weakly so the singleton does not keep the context alive; once it is collected, the
     * receiver cannot be registered or removed and key lookup falls back to KeyImpl.
     */
    private var contextRef: WeakReference<Context> = WeakReference(context)
    private var translateToken: String? = null
    private var translateTokenExpiry:Long = 0

    private var speechToken: String? = null
    private var speechTokenExpiry:Long = 0

    private val translateFetching = AtomicBoolean(false)
    private val speechFetching = AtomicBoolean(false)

    private fun registerReceiver(){
        val context = contextRef.get()
        if(context != null){
            context.registerReceiver(receiver, IntentFilter(Intent.ACTION_SCREEN_ON))
        }
    }

    private fun unregisterReceiver(){
        try {
            val context = contextRef.get()
            if(context != null){
                context.unregisterReceiver(receiver)
            }
        }catch (e: Exception){
            e.printStackTrace()
        }
    }

    /**
     * Only removes the screen-on receiver; the cached tokens stay, and the getters keep working.
     */
    fun destroy(){
        unregisterReceiver()
    }

    private val receiver = object : BroadcastReceiver(){
        override fun onReceive(context: Context, intent: Intent) {
            // Each getter starts a background fetch only when its token is expired, so a screen-on
            // with fresh tokens makes no request.
            if(Intent.ACTION_SCREEN_ON == intent.action){
                getSpeechToken()
                getTranslateToken()
            }
        }
    }

    // registered after the receiver property is initialized
    init {
        registerReceiver()
    }

    fun hasTranslateToken(): Boolean {
        return !isTranslateTokenExpired()
    }
    fun hasSpeechToken(): Boolean {
        return !isSpeechTokenExpired()
    }

    private fun fetchTranslateTokenAsync(){
        Thread(Runnable { fetchTranslateToken() }).start()
    }
    private fun fetchSpeechTokenAsync(){
        Thread(Runnable { fetchSpeechToken() }).start()
    }

    private fun fetchTranslateToken(){
        // If a fetch of this token is already running, this call returns at once without waiting,
        // so the synchronous getter can still return the old token or null.
        if(translateFetching.compareAndSet(false, true)){
            // The key comes from ConfigUtils.getKey when the context is still alive and it yields
            // a translate key, and otherwise from KeyImpl.
            val token = Authentication().getToken(contextRef.get()?.let { ConfigUtils.getKey(it, 2)
            }?.translate?.key?: KeyImpl.getMicrosoftTranslateKey())
            // On an empty or failed reply the previous token and expiry are left unchanged, so an
            // expired token is tried again on the next get.
            if(!TextUtils.isEmpty(token)){
                translateToken = MSConstants.TRANSLATE_TOKEN_PREFIX + token
                // elapsedRealtime also counts deep sleep, so the expiry doesn't stretch across it.
                translateTokenExpiry = SystemClock.elapsedRealtime() + MSConstants.TOKEN_CACHE_EXPIRATION
            }
            translateFetching.set(false)
        }

    }
    private fun fetchSpeechToken(){
        if(speechFetching.compareAndSet(false, true)){
            val token = Authentication().getToken(contextRef.get()?.let { ConfigUtils.getKey(it, 2)
            }?.synthesis?.key?: KeyImpl.getMicrosoftSpeechKey())
            if(!TextUtils.isEmpty(token)){
                speechToken = token
                speechTokenExpiry = SystemClock.elapsedRealtime() + MSConstants.TOKEN_CACHE_EXPIRATION
            }
            speechFetching.set(false)
        }
    }

    private fun isTranslateTokenExpired():Boolean{
        // The comparison is strictly greater: a token fetched at elapsed time 1000000 ms expires
        // at 1300000 and counts as expired from 1300001.
        return TextUtils.isEmpty(translateToken) || SystemClock.elapsedRealtime() > translateTokenExpiry
    }

    private fun isSpeechTokenExpired():Boolean{
        return TextUtils.isEmpty(speechToken) || SystemClock.elapsedRealtime() > speechTokenExpiry
    }

    /**
     * Returns the cached value at once even when it is expired, so the first call after start
     * returns null, and later calls see the token once the background thread stores it.
     */
    fun getTranslateToken(): String? {
        if(isTranslateTokenExpired()){
            fetchTranslateTokenAsync()
        }
        return translateToken
    }

    /**
     * Runs the network request on the calling thread when the token is expired, blocking for up to
     * the connect and read timeouts.
     */
    fun getTranslateTokenSynch(): String? {
        if(isTranslateTokenExpired()){
            fetchTranslateToken()
        }
        return translateToken
    }

    fun getSpeechToken(): String?{
        if(isSpeechTokenExpired()){
            fetchSpeechTokenAsync()
        }
        return speechToken
    }
    fun getSpeechTokenSynch(): String?{
        if(isSpeechTokenExpired()){
            fetchSpeechToken()
        }
        return speechToken
    }
}
