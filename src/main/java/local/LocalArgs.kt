/*
 * Reads the local player's path from the navigation bundle under "url", the key
 * PlayerDirections.actionToPlayer writes. A missing key gives an empty string.
 */
package local

import android.os.Bundle
import androidx.navigation.NavArgs

/** The local player's argument: the recording's file. */
data class LocalArgs(val url: String) : NavArgs {
    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle) = LocalArgs(bundle.getString("url").orEmpty())
    }
}
