/*
 * Plays a local URL. onViewCreated stores the url argument in LocalViewModel, and one second later
 * showNotification passes progressStore.content to mediaPlayer and seeks to the stored position.
 * No user or server is needed, so the showing is never skipped.
 */
package com.welbera.androidiptv.player.local

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.navArgs
import com.boxmasterqd.qd.R
import app.core.appComponent
import local.LocalArgs
import local.LocalViewModel
import app.media.PlayerNotification
import app.player.BasePlayerFragment

class LocalPlayerFragment : BasePlayerFragment() {

    override val progressStore by viewModels<LocalViewModel> { factory }
    private val args by navArgs<LocalArgs>()

    private fun showNotification() {
        mediaPlayer.show(PlayerNotification().apply {
            item = progressStore.content
            isDismissable = false
            timeout = 3000
            isAutoHide = true
            delay = 4000
            isSticky = true
            isFocusable = true
            title = getString(R.string.app_name)
        })
        // The qualified this@ names the fragment's progressStore and seeks only after the
        // notification has been handed over.
        mediaPlayer.seekTo(this@LocalPlayerFragment.progressStore.position)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // setUrl runs before the delayed showNotification reads content.
        progressStore.setUrl(args.url)

        view.postDelayed({ showNotification() }, 1000)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Injection runs here, before onViewCreated first touches the lazily created
        // progressStore.
        appComponent
            .localComponent()
            .fragmentComponent()
            .inject(this)
    }
}
