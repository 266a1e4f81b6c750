/*
 * Reads the catch-up player's arguments out of a navigation bundle under the keys "catchup" and
 * "channel"; a missing channel reads as 0.
 */
package catchup

import android.os.Bundle
import androidx.navigation.NavArgs
import com.welbera.dataprovider.models.Catchup

/** The catch-up player's arguments, as PlayerRoute gives them: the catch-up and its channel. */
data class CatchupArgs(val catchup: Catchup, val channel: Int) : NavArgs {
    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle) = CatchupArgs(bundle.getSerializable("catchup") as Catchup, bundle.getInt("channel"))
    }
}
