/*
 * Reads the series player's arguments back from the navigation bundle and exposes them through
 * getters.
 */
package seriesplayer

import android.os.Bundle
import androidx.navigation.NavArgs
import com.welbera.dataprovider.models.Episode

/** The series player's arguments (PlayerDirections.toEpisodePlayer): the episodes, where to start, whether to resume. */
class SeriesPlayerArgs(private val episodes: List<Episode>, private val index: Int, private val resume: Boolean) : NavArgs {
    fun episodes() = episodes
    fun episodeIndex() = index
    fun shouldResume() = resume

    companion object {
        /**
         * The bundle must hold the episodes as an Episode array under "episodes"; without them the
         * cast throws. A missing index gives 0 and a missing resume gives false.
         */
        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun fromBundle(bundle: Bundle) = SeriesPlayerArgs(
            (bundle.getSerializable("episodes") as Array<Episode>).toList(), bundle.getInt("index"), bundle.getBoolean("resume")
        )
    }
}
