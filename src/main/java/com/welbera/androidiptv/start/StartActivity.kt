/*
 * Fetches the user config at launch, then opens the main screen or offers a retry. Injection runs
 * before super.onCreate. updateConfig launches a coroutine on the lifecycle scope. It calls
 * getUserConfig and then reads the result from userConfigStore. A null stored config means the
 * download failed and shows a dialog whose Retry button calls updateConfig again. A present config
 * goes to routeToMain, which may show an announcement before MainActivity starts.
 */
package com.welbera.androidiptv.start

import android.content.Intent
import android.os.Bundle
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import app.core.activityComponent
import dialogs.AppDialog
import screens.BaseActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.welbera.androidiptv.app.main.MainActivity
import viewmodel.ViewModelFactory
import javax.inject.Inject
import userconfig.UserConfigViewModel

class StartActivity : BaseActivity() {

    @Inject lateinit var factory: ViewModelFactory

    val viewModel by viewModels<UserConfigViewModel> { factory }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injecting before super.onCreate means factory is set before the view model can be
        // created.
        activityComponent(this).startComponent().inject(this)
        super.onCreate(savedInstanceState)
        updateConfig()
    }

    private fun updateConfig() {
        lifecycleScope.launch {
            viewModel.getUserConfig()
            // Success is judged from the store after the call returns, not from a return value of
            // getUserConfig.
            if (userConfigStore().config == null) {
                withContext(Dispatchers.Main) {
                    showRetryDialog()
                }
            } else routeToMain()
        }
    }

    private fun routeToMain() {
        val userConfig = userConfigStore().config
        // Only configs with a timestamp above this fixed cutoff show their announcement. Older
        // configs, and configs without one, open the main screen directly.
        if (userConfig?.announcement != null && (userConfig.timestamp > 1644001921)) {
            // Show the config's announcement first, then open the main screen
            userConfig.announcement?.let {
                // MainActivity starts only from the callback passed to showAnnouncement.
                showAnnouncement(it) {
                    startActivity(Intent(this, MainActivity::class.java))
                    // Finishing removes StartActivity from the back stack, so Back from the main
                    // screen does not return here.
                    finish()
                }
            }
        } else {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
    }

    private fun showRetryDialog() {
        AppDialog.Builder(supportFragmentManager)
            .setMessage("Configuration file couldn't be downloaded")
            .setPositiveButton("Retry") { d, _ -> updateConfig();d?.dismiss()}
            .setNegativeButton("Exit") { d, _ -> finish();d?.dismiss()}
            .show()
    }
}
