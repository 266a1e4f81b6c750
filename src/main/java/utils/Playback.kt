package utils

import app.theme.DateUtils
import app.theme.buildEpisodeUrl
import com.welbera.dataprovider.models.Catchup
import com.welbera.dataprovider.models.Episode
import com.welbera.dataprovider.models.PlayerItem
import com.welbera.dataprovider.models.Server
import com.welbera.dataprovider.models.User

/** The catch-up as something to play: the channel's recording of it. */
fun Catchup.buildContent(user: User, server: Server, channel: Int) =
    PlayerItem(id = id, name = title, url = DateUtils.catchupUrl(this, user, server, channel))

/** The episode as something to play. */
fun buildPlaybackMetadata(episode: Episode, user: User, server: Server) =
    PlayerItem(id = episode.id, name = episode.title, url = episode.buildEpisodeUrl(user, server), logo = episode.info?.image)
