/*
 * Keeps AppBootstrap's shared networkCapabilities in step with system network callbacks: each
 * capability change stores the latest capabilities, and a lost network clears them to null. Both
 * writes lock on the AppBootstrap object, so readers synchronizing on it see a whole value.
 */
package ai.evmeto.device

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

internal class NetworkStateCallback : ConnectivityManager.NetworkCallback() {
    override fun onCapabilitiesChanged(
        network: Network,
        networkCapabilities: NetworkCapabilities
    ) {
        synchronized(AppBootstrap) {
            AppBootstrap.networkCapabilities = networkCapabilities
        }
        // Debug message only; it is not emitted.
        "Network path updated: type: ${AppBootstrap.networkTypeName(networkCapabilities)}"
    }

    override fun onLost(network: Network) {
        synchronized(AppBootstrap) {
            AppBootstrap.networkCapabilities = null
        }
        "Network path updated: lost, type: none"
    }
}
