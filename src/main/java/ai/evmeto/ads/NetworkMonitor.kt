package ai.evmeto.ads

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/**
 * Thread-safe network transport monitoring.
 *
 * Uses a [ConnectivityManager.NetworkCallback] registered as the default network callback
 * to track the current network capabilities.
 */
internal object NetworkMonitor {

    val networkCallback: NetworkStateCallback = NetworkStateCallback()

    /**
     * Written from the network callback under the lock and read without it, hence volatile.
     */
    @Volatile
    var networkCapabilities: NetworkCapabilities? = null

    var connectivityManager: ConnectivityManager? = null

    /**
     * Returns the transport type for the given [NetworkCapabilities].
     *
     * Possible values: "wifi", "cellular", "ethernet", "other", "none", "unknown".
     */
    @JvmStatic
    fun describeTransport(caps: NetworkCapabilities?): String {
        if (caps == null) {
            return "unknown"
        }
        return when {
            // The internet check runs first, so a Wi-Fi link without internet reports "none".
            // Wi-Fi is tested before cellular, so a network with both transports reports "wifi".
            !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) -> "none"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "other"
        }
    }

    /**
     * Start monitoring network state changes.
     *
     * Safe to call multiple times — later calls return early once monitoring has started.
     */
    fun startMonitoring(context: Context)
    {
        // A non-null manager marks monitoring as started. A failed registration below still leaves
        // it set, so later calls do not retry.
        if (connectivityManager != null) {
            return
        }

        // The application context keeps this process-wide object from holding on to an Activity.
        // If no ConnectivityManager is returned, capabilities stay null.
        connectivityManager = context.applicationContext
            .getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

        val initialNetwork = connectivityManager?.activeNetwork
        val initialCaps = connectivityManager?.getNetworkCapabilities(initialNetwork)

        // The current capabilities are stored before the callback is registered, so readers have a
        // value before the first callback fires.
        synchronized(this@NetworkMonitor) {
            networkCapabilities = initialCaps
        }

        try {
            // Registration may throw, for example without the network state permission; the
            // exception is caught here, so startMonitoring never propagates it.
            connectivityManager?.registerDefaultNetworkCallback(networkCallback)
            "Network monitoring started"
        } catch (ex: Exception) {
            ex.message ?: "Failed to start network monitoring"
        }
    }
}
