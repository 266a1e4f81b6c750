/*
 * Builds NavDirections for the three player destinations by pairing an action id with a Bundle.
 * The keys used here are the ones the players' argument classes read back.
 */
package main

import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.navigation.NavDirections
import com.boxmasterqd.qd.R
import com.welbera.dataprovider.models.Episode

/** The player screens the main screen opens, with their arguments. */
object PlayerDirections {
    /**
     * Minimal NavDirections that returns the given action id and bundle as they are.
     */
    private class Direction(private val id: Int, private val args: Bundle) : NavDirections {
        override fun getActionId() = id
        override fun getArguments() = args
    }

    /**
     * movie is passed as an Int under "movie"; resume is a flag under "resume".
     */
    fun toMoviePlayer(movie: Int, resume: Boolean): NavDirections =
        Direction(R.id.action_to_moviePlayer, bundleOf("movie" to movie, "resume" to resume))

    /**
     * The keys episodes, index and resume match the ones SeriesPlayerArgs.fromBundle reads.
     */
    fun toEpisodePlayer(episodes: Array<Episode>, index: Int, resume: Boolean): NavDirections =
        Direction(R.id.action_to_seriesPlayer, bundleOf("episodes" to episodes, "index" to index, "resume" to resume))

    /** The local player, for a recording's file. */
    fun actionToPlayer(path: String): NavDirections = Direction(R.id.action_to_localPlayer, bundleOf("url" to path))
}
