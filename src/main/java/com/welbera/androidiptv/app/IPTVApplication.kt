package com.welbera.androidiptv.app

import android.app.Application
import androidx.work.Configuration
import com.boxmasterqd.qd.R
import com.bugsnag.android.Bugsnag
import di.AppComponent
import di.DaggerAppComponent

class IPTVApplication : Application(), Configuration.Provider {

    lateinit var appComponent: AppComponent

    override fun onCreate() {
        super.onCreate()
        appComponent = DaggerAppComponent.factory().create(this)
        Bugsnag.init(this, getString(R.string.bugsnag_api_key))
    }

    /** WorkManager starts on first use with the workers' factories. */
    override fun getWorkManagerConfiguration(): Configuration =
        Configuration.Builder().setWorkerFactory(appComponent.workerFactory()).build()
}
