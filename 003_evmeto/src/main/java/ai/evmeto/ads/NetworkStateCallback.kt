/*
 * Default-network callback that NetworkMonitor registers to keep its lastCapabilities current.
 * Each capability change stores the new snapshot and a lost network clears it, both under the lock
 * NetworkMonitor's own write uses.
 */
package ai.evmeto.ads

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

internal class NetworkStateCallback : ConnectivityManager.NetworkCallback() {
    override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
        synchronized(NetworkMonitor) {
            NetworkMonitor.lastCapabilities = networkCapabilities
        }
        val transportType = NetworkMonitor.describeTransport(networkCapabilities)
        "Network path updated: type: $transportType"
    }

    override fun onLost(network: Network) {
        synchronized(NetworkMonitor) {
            // After this, describeTransport on the stored value reports "unknown".
            NetworkMonitor.lastCapabilities = null
        }
        "Network path updated: lost, type: none"
    }
}
