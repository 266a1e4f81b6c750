/*
 * Builds the navigation action to the catch-up player, with the catch-up and the channel id in its
 * arguments.
 */
package app.navigation

import androidx.core.os.bundleOf
import androidx.navigation.NavDirections
import com.boxmasterqd.qd.R
import com.welbera.dataprovider.models.Catchup

/** The catch-up player, for a catch-up of a channel. */
object PlayerRoute {
    fun create(catchup: Catchup, channelId: Int): NavDirections = object : NavDirections {
        override fun getActionId() = R.id.action_to_catchupPlayer
        // bundleOf throws for a value of a type that a Bundle can't hold.
        override fun getArguments() = bundleOf("catchup" to catchup, "channel" to channelId)
    }
}
