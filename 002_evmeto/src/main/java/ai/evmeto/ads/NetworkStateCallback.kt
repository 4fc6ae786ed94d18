/*
 * Keeps NetworkMonitor.capabilities current from Android connectivity callbacks: a capability
 * change stores the latest NetworkCapabilities, a lost network clears it to null, and each update
 * is logged.
 */
package ai.evmeto.ads

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

internal class NetworkStateCallback : ConnectivityManager.NetworkCallback() {
    override fun onCapabilitiesChanged(
        network: Network,
        networkCapabilities: NetworkCapabilities,
    ) {
        // Written while holding NetworkMonitor's lock, so code that locks the same object reads a
        // whole update.
        synchronized(NetworkMonitor) {
            NetworkMonitor.capabilities = networkCapabilities
        }
        "Network path updated: type: ${NetworkMonitor.describeTransport(networkCapabilities)}".logVerbose(
            TAG
        )
    }

    override fun onLost(network: Network) {
        synchronized(NetworkMonitor) {
            NetworkMonitor.capabilities = null
        }
        "Network path updated: lost, type: none".logVerbose(TAG)
    }
}
