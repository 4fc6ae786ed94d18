/*
 * Keeps the shared NetworkMonitor's capabilities in step with system network callbacks. A
 * capability change stores the new capabilities, and a lost network clears them. Each write holds
 * NetworkMonitor's lock and is followed by a verbose log line.
 */
package ai.evmeto.ads

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

class NetworkStateCallback : ConnectivityManager.NetworkCallback() {
    override fun onCapabilitiesChanged(
        network: Network,
        networkCapabilities: NetworkCapabilities
    ) {
        // Locking on the NetworkMonitor object lets readers that synchronize on it see either the
        // old or the new capabilities. The log line reads the passed value, not the shared field.
        synchronized(NetworkMonitor) {
            NetworkMonitor.networkCapabilities = networkCapabilities
        }
        "Network path updated: type: ${NetworkMonitor.describeTransport(networkCapabilities)}".logVerbose(
            TAG
        )
    }

    override fun onLost(network: Network) {
        synchronized(NetworkMonitor) {
            // Losing the network clears capabilities instead of leaving stale ones, so
            // describeTransport then reports unknown.
            NetworkMonitor.networkCapabilities = null
        }
        "Network path updated: lost, type: none".logVerbose(TAG)
    }
}
