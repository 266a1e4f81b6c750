/*
 * Loads a channel's catchups, keeping the lists in catchupMap and posting one date item per key to
 * menus; requests run one at a time through a conflated actor on the main dispatcher.
 */
package catchup.navigation

import androidx.lifecycle.viewModelScope
import com.welbera.dataprovider.models.Catchup
import app.theme.formatDate
import kotlinx.coroutines.Dispatchers
import items.CatchupDateItem
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.actor
import app.navigation.BaseViewModel
import app.repository.RemoteRepository

class CatchupDateNavigationViewModel(
    private val remoteRepository: RemoteRepository,
    private val handler: CoroutineExceptionHandler
) : BaseViewModel() {

    val catchupMap = HashMap<String, List<Catchup>>()

    // Conflated: only the most recently requested channel is loaded
    private val channelRequests = viewModelScope.actor<Int>(
        Dispatchers.Main,
        capacity = Channel.CONFLATED
    ) {
        for (requestedId in channel) {
            remoteRepository.getCatchups(requestedId).let { map ->
                val items = map.map { entry ->
                    CatchupDateItem(entry.key.toInt(), formatDate(entry.key))
                }
                // Cleared so a previous channel's dates don't linger, and refilled before menus is
                // posted so the new menu positions resolve.
                catchupMap.clear()
                catchupMap.putAll(map)
                menus.postValue(items)
            }
        }
    }

    /**
     * Request Catechup dates for a [channelId]
     */
    fun requestChannel(channelId: Int) {
        channelRequests.offer(channelId)
    }
}
