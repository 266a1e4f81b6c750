/*
 * Reports connectivity changes by listening for the connectivity-change broadcast. It asks the
 * active network for the current state, both on each broadcast and on direct isOnline calls. The
 * receiver is registered as soon as the object is built, so stopListening has to be called once to
 * unregister it. The class is private and is only created through the factory function below.
 */
package app.network

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkInfo

@SuppressLint("MissingPermission")
private class ConnectivityReceiver(
    private val context: Context,
    private val connectivityManager: ConnectivityManager,
    listener: NetworkMonitor.ConnectivityListener
): NetworkMonitor {

    private val receiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent?.action == ConnectivityManager.CONNECTIVITY_ACTION) {
                listener.onConnectivityChanged(isOnline())
            }
        }
    }

    init {
        context.registerReceiver(
            receiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    override fun isOnline(): Boolean {
        val activeNetwork: NetworkInfo? = connectivityManager.activeNetworkInfo
        // A null active network counts as offline. A network that is still connecting already
        // counts as online.
        return activeNetwork?.isConnectedOrConnecting == true
    }

    override fun stopListening() {
        context.unregisterReceiver(receiver)
    }
}

internal fun connectivityReceiver(context: Context, connectivityManager: ConnectivityManager, listener: NetworkMonitor.ConnectivityListener): NetworkMonitor =
    ConnectivityReceiver(context, connectivityManager, listener)
