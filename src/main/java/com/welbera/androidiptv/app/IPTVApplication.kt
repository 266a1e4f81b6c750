/*
 * Builds the dependency graph first, then sets up theme selection, crash reporting, and a network
 * monitor whose state feeds online. WorkManager takes its worker factory from the same graph, so
 * it must not start before onCreate has set appComponent.
 */
package com.welbera.androidiptv.app

import android.app.Application
import androidx.lifecycle.MutableLiveData
import androidx.work.Configuration
import app.network.NetworkMonitor
import theme.ThemedContextWrapper
import com.boxmasterqd.qd.R
import com.bugsnag.android.Bugsnag
import di.AppComponent
import di.DaggerAppComponent

class IPTVApplication : Application(), Configuration.Provider {

    lateinit var appComponent: AppComponent
    /** Whether the device is online, as the network monitor reports it. */
    val online = MutableLiveData<Boolean>()
    private lateinit var networkMonitor: NetworkMonitor

    override fun onCreate() {
        super.onCreate()
        appComponent = DaggerAppComponent.factory().create(this)
        // The screens' resources: the chosen theme's, else the configured one's, before the bundled ones.
        ThemedContextWrapper.getOrCreate(this).setConfigSelector { appComponent.settings().selectedTheme }
        Bugsnag.init(this, getString(R.string.bugsnag_api_key))
        // postValue lets the callback run on any thread.
        networkMonitor = NetworkMonitor.create(this) { online.postValue(it) }
        // Seeds the state at start so observers have a value before the first change.
        online.value = networkMonitor.isOnline()
    }

    /** WorkManager starts on first use with the workers' factories. */
    override fun getWorkManagerConfiguration(): Configuration =
        Configuration.Builder().setWorkerFactory(appComponent.workerFactory()).build()
}
