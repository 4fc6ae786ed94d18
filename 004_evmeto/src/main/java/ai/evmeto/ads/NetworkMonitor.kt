package ai.evmeto.ads

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

internal object NetworkMonitor {

    val networkCallback: NetworkStateCallback = NetworkStateCallback()

    @Volatile
    var networkCapabilities: NetworkCapabilities? = null

    var connectivityManager: ConnectivityManager? = null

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

    fun startMonitoring(context: Context)
    {
        // A non-null manager marks monitoring as started. A failed registration below still leaves
        // it set, so later calls do not retry.
        if (connectivityManager != null) {
            return
        }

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
            connectivityManager?.registerDefaultNetworkCallback(networkCallback)
        } catch (ex: Exception) {
            return
        }
    }
}
