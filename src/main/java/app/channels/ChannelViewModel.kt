/*
 * Builds an observable, paged list of channels for a given position. Each load swaps in a new
 * LiveData, so anything watching the old one must subscribe again.
 */
package app.channels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.paging.PagedList
import androidx.paging.toLiveData
import app.base.BaseViewModel
import app.repository.ChannelRepository
import app.repository.FavoriteRepository
import app.repository.RemoteRepository
import com.welbera.dataprovider.models.ChannelResult
import kotlinx.coroutines.CoroutineExceptionHandler

class ChannelViewModel(
    private val repository: ChannelRepository,
    remoteRepository: RemoteRepository,
    favoriteRepository: FavoriteRepository,
    handler: CoroutineExceptionHandler
) : BaseViewModel(remoteRepository, favoriteRepository, handler) {

    var channels: LiveData<PagedList<ChannelResult>> = MutableLiveData()
        private set

    fun loadChannels(
        position: Int
    ) {
        // Pages hold 50 items and the first load asks for about 100. Unloaded rows appear as
        // placeholders, and the next pages are fetched when the user is within 100 items of the
        // loaded edge.
        val config = PagedList.Config.Builder()
            .setPageSize(50)
            .setEnablePlaceholders(true)
            .setInitialLoadSizeHint(100)
            .setPrefetchDistance(100)
            .build()
        // The property is reassigned, not updated, so any observer still attached to the previous
        // LiveData keeps its old list.
        channels = repository.channelsPagingSource(position).toLiveData(config)
    }
}
