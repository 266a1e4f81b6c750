/*
 * Tracks internet availability by registering a callback for networks that have the internet
 * capability. Registration starts in the constructor and ends in stopListening. On every available
 * or lost event, the whole set of networks is checked again and the listener gets one combined
 * online flag. isOnline checks the capabilities of every known network each time it is called.
 */
package app.network

import android.annotation.SuppressLint
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest

@SuppressLint("MissingPermission")
private class NetworkCallbackMonitor(
    private val connectivityManager: ConnectivityManager,
    private val listener: NetworkMonitor.ConnectivityListener
): NetworkMonitor {

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            updateConnectivity(network, true)
        }

        override fun onLost(network: Network) {
            updateConnectivity(network, false)
        }
    }

    init {
        connectivityManager.registerNetworkCallback(
            NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build(), callback)
    }

    override fun isOnline(): Boolean {
        val isOnline = connectivityManager.allNetworks
            .any { hasInternetCapability(it) }

        return isOnline
    }

    override fun stopListening() {
        connectivityManager.unregisterNetworkCallback(callback)
    }

    private fun updateConnectivity(network: Network, isOnline: Boolean) {
        // The changed network's capability is not yet reliable, so its state is taken from the callback.
        val isOnline = connectivityManager.allNetworks
            .any { if (it == network) isOnline else hasInternetCapability(it) }

        listener.onConnectivityChanged(isOnline)
    }

    /**
     * A network whose capabilities come back null, such as one that has gone away, counts as
     * having no internet.
     */
    private fun hasInternetCapability(network: Network): Boolean {
        connectivityManager.getNetworkCapabilities(network)?.let {
            return it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        }

        return false
    }
}

internal fun networkCallbackMonitor(connectivityManager: ConnectivityManager, listener: NetworkMonitor.ConnectivityListener): NetworkMonitor =
    NetworkCallbackMonitor(connectivityManager, listener)
