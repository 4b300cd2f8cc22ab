/*
 * Reads online state from ConnectivityManager, fetched anew from the app context on every access.
 * The change signal is built lazily on first use.
 */
package network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import base.App
import rs.core.event.EventDispatcher
import rs.core.thread.ThreadController

/**
 * Whether the device is online, as Android's connectivity service tells; the connection signal
 * tells, on the main thread, when a network comes or goes.
 */
object ConnectivityChecker {
    private val manager: ConnectivityManager
        get() = App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * The network callback is registered once, on first use of the signal, and this object never
     * unregisters it.
     */
    private val signal: EventDispatcher by lazy {
        EventDispatcher().also { signal ->
            manager.registerNetworkCallback(NetworkRequest.Builder().build(), object : ConnectivityManager.NetworkCallback() {
                // These callbacks arrive on a system thread, so the dispatch is posted to the main
                // thread. Listeners learn only that something changed and must call isAvailable
                // themselves.
                override fun onAvailable(network: Network) = ThreadController.main.post { signal.dispatch() }

                override fun onLost(network: Network) = ThreadController.main.post { signal.dispatch() }
            })
        }
    }

    @Suppress("DEPRECATION")
    fun isAvailable(): Boolean = manager.activeNetworkInfo?.isConnected == true

    fun getConnectionSignal(): EventDispatcher = signal

    /** Whether the network is missing or metered, so large downloads should wait. */
    fun isLimited(): Boolean = !isAvailable() || manager.isActiveNetworkMetered
}
