/*
 * Declares three callbacks that carry the guide's positions along with the matching channel and
 * programme. Both may be null, so an implementer must cope with a position that has no data.
 */
package epg

import com.welbera.dataprovider.models.Channel
import com.welbera.dataprovider.models.Program

/** What the guide (EPGViewer) reports: a programme asked for its menu, a programme or a channel chosen. */
interface EpgEventListener {
    fun onChannelProgramSelected(channelPosition: Int, programPosition: Int, channel: Channel?, program: Program?)
    fun onProgramClicked(channelPosition: Int, programPosition: Int, channel: Channel?, program: Program?)
    fun onChannelSelected(channelPosition: Int, channel: Channel?)
}
