/*
 * Plays a catchup recording for the channel given in the navigation arguments. onViewCreated loads
 * them into CatchupViewModel, and three seconds later showNotification builds the content from the
 * stored user, server and channel, hands it to mediaPlayer and seeks to the saved position.
 * onAttach injects the fragment before any later lifecycle step first reads the lazily created
 * progressStore.
 */
package com.welbera.androidiptv.player.catchup

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.navArgs
import catchup.CatchupArgs
import catchup.CatchupViewModel
import com.boxmasterqd.qd.R
import app.core.appComponent
import app.media.PlayerNotification
import app.player.BasePlayerFragment
import utils.buildContent

class CatchupPlayerFragment : BasePlayerFragment() {

    override val progressStore by viewModels<CatchupViewModel> { factory }
    private val args by navArgs<CatchupArgs>()

    private fun showNotification() {
        // buildContent needs both user and server, so while either is unknown nothing is shown and
        // no seek happens.
        if (progressStore.user == null) return
        if (progressStore.server == null) return
        mediaPlayer.show(PlayerNotification().apply {
            item = progressStore.catchup.buildContent(progressStore.user!!, progressStore.server!!, progressStore.channel)
            isDismissable = false
            timeout = 3000
            isAutoHide = true
            delay = 4000
            isSticky = true
            isFocusable = true
            title = getString(R.string.app_name)
        })
        // The seek comes after show, so playback continues from progressStore.position instead of
        // the start.
        mediaPlayer.seekTo(progressStore.position)
    }

    override fun onResume() {
        super.onResume()
        // Only an exact true re-shows; false and a still-unset null both skip, which leaves the
        // first showing to the delayed call in onViewCreated.
        if (progressStore.playingState.value != true) return
        showNotification()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // progressStore.catchup is read on the next line, so setCatchup has to run first.
        progressStore.setCatchup(args.catchup, args.channel)
        playerControls.title = progressStore.catchup.title

        // Start playback after a short delay, unless the screen was left meanwhile
        view.postDelayed({ if (this.view != null) showNotification() }, 3000)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        appComponent
            .catchupComponent()
            .fragmentComponent()
            .inject(this)
    }

}
