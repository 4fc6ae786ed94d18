/*
 * Keeps the default network's latest capabilities in lastCapabilities. startMonitoring seeds it
 * once from the active network, then registers NetworkStateCallback, which replaces it on every
 * change and clears it on loss. Writes lock this object, and the field is volatile so readers need
 * no lock. describeTransport maps a snapshot to a short label.
 */
package ai.evmeto.ads

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/**
 * Tracks the capabilities of the default network for diagnostics.
 */
internal object NetworkMonitor {
    @Volatile
    var lastCapabilities: NetworkCapabilities? = null

    private var connectivityManager: ConnectivityManager? = null

    private val networkCallback = NetworkStateCallback()

    /**
     * Safe to call multiple times — guarded against re-registration.
     */
    fun startMonitoring(context: Context) {
        // Later calls return here only once a ConnectivityManager was obtained; if the cast yields
        // null, the next call tries again.
        if (connectivityManager != null) return

        val connectivityService = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE)
        val connectivityManager = connectivityService as? ConnectivityManager
        this.connectivityManager = connectivityManager

        val activeNetwork = connectivityManager?.activeNetwork
        val capabilities = connectivityManager?.getNetworkCapabilities(activeNetwork)
        synchronized(this) {
            lastCapabilities = capabilities
        }

        try {
            connectivityManager?.registerDefaultNetworkCallback(networkCallback)
            "Network monitoring started"
        } catch (error: Exception) {
            error.message ?: "Failed to start network monitoring"
        }
    }

    fun describeTransport(capabilities: NetworkCapabilities?): String {
        if (capabilities == null) return "unknown"
        if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return "none"
        // Transports are tested in this order, so a network with both wifi and cellular reports
        // wifi.
        return when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "other"
        }
    }
}
