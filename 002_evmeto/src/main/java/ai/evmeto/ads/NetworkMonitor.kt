package ai.evmeto.ads

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

/**
 * Thread-safe network transport monitoring.
 *
 * Uses a [ConnectivityManager.NetworkCallback] registered as the default network callback
 * to track the current network capabilities.
 */
internal object NetworkMonitor {
    private var connectivityManager: ConnectivityManager? = null
    /**
     * Written under the object lock by the callback and by startMonitoring. Volatile lets readers
     * on other threads see the latest value without taking the lock.
     */
    @Volatile internal var capabilities: NetworkCapabilities? = null

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            "Network available: $network"
        }

        override fun onLost(network: Network) {
            super.onLost(network)
            "Network lost: $network"
            synchronized(this@NetworkMonitor) {
                // Cleared on loss, so describeTransport reports "unknown" until a network reports
                // new capabilities.
                capabilities = null
            }
        }

        override fun onCapabilitiesChanged(
            network: Network,
            networkCapabilities: NetworkCapabilities,
        ) {
            super.onCapabilitiesChanged(network, networkCapabilities)

            synchronized(this@NetworkMonitor) {
                capabilities = networkCapabilities
            }

            describeTransport(networkCapabilities)
        }
    }

    /**
     * Returns the transport type for the given [NetworkCapabilities].
     *
     * Possible values: "wifi", "cellular", "ethernet", "other", "none", "unknown".
     */
    fun describeTransport(capabilities: NetworkCapabilities?): String = when {
        capabilities == null -> "unknown"
        // Checked before any transport, so a Wi-Fi network without internet is "none". Wi-Fi is
        // checked before cellular, so a network with both transports is "wifi".
        !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) -> "none"
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
        else -> "other"
    }

    /**
     * Start monitoring network state changes.
     *
     * Safe to call multiple times — later calls return early once monitoring has started.
     */
    fun startMonitoring(context: Context) {
        if (connectivityManager != null) return // Already monitoring

        // The application context keeps this process-wide object from holding on to an Activity.
        // If no ConnectivityManager is returned, capabilities stay null.
        val cm = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        connectivityManager = cm

        // Seeded before registering the callback, so reads before the first callback still see the
        // current network.
        val currentNetwork = cm?.activeNetwork
        val currentCapabilities = cm?.getNetworkCapabilities(currentNetwork)

        synchronized(this) {
            this.capabilities = currentCapabilities
        }

        // Registering can throw, for example without the network state permission.
        // connectivityManager is already set by then, so later calls return early and never retry.
        try {
            cm?.registerDefaultNetworkCallback(networkCallback)
            "Network monitoring started"
        } catch (e: Exception) {
            e.message ?: "Failed to start network monitoring"
        }
    }
}
