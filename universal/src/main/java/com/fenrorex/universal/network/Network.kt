package com.fenrorex.universal.network

import android.content.Context
import android.net.ConnectivityManager
import java.util.concurrent.ConcurrentHashMap

/**
 * Tells the registered callbacks when connectivity is gained or lost. The app hands it a context
 * once, at start, through start().
 */
object Network {
    private val callbacks = ConcurrentHashMap<String, ICallback>()
    private var connectivity: ConnectivityManager? = null

    interface ICallback {
        fun onNetworkTransform(available: Boolean, type: Int)
    }

    /**
     * A second callback under the same tag replaces the first.
     */
    fun register(tag: String, callback: ICallback) {
        callbacks[tag] = callback
    }

    fun unregister(tag: String) {
        callbacks.remove(tag)
    }

    fun start(context: Context) {
        if (connectivity != null) return
        val manager = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        connectivity = manager
        manager.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: android.net.Network) {
                notify(true, manager.activeNetworkInfo?.type ?: -1)
            }

            override fun onLost(network: android.net.Network) {
                notify(false, -1)
            }
        })
    }

    private fun notify(available: Boolean, type: Int) {
        callbacks.values.forEach { it.onNetworkTransform(available, type) }
    }
}
