/*
 * Declares the connectivity contract the app relies on, with create choosing the implementation by
 * platform level; stopListening ends the updates.
 */
package app.network

import android.content.Context
import android.net.ConnectivityManager
import android.os.Build

/** Watches the device's connection: whether it is online, and each change. */
interface NetworkMonitor {
    fun isOnline(): Boolean

    fun stopListening()

    /**
     * A fun interface, so a lambda can stand in for the listener.
     */
    fun interface ConnectivityListener {
        fun onConnectivityChanged(isOnline: Boolean)
    }

    companion object {
        /** Network callbacks where the platform has them (Android 7), else the connectivity broadcast. */
        fun create(context: Context, listener: ConnectivityListener): NetworkMonitor {
            val manager = context.getSystemService(ConnectivityManager::class.java)
            // Android 7 is API level 24.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) networkCallbackMonitor(manager, listener)
            else connectivityReceiver(context, manager, listener)
        }
    }
}
