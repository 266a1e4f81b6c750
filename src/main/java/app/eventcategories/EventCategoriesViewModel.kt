/*
 * Fetches event categories on the IO dispatcher through an actor and posts each result into the
 * inherited menus live data.
 */
package app.eventcategories

import androidx.lifecycle.viewModelScope
import app.navigation.BaseViewModel
import app.repository.RemoteRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.actor

class EventCategoriesViewModel(
    private val remoteRepository: RemoteRepository,
    private val exceptionHandler: CoroutineExceptionHandler
) : BaseViewModel() {

    /**
     * The conflated channel keeps only the latest request, so many quick refresh calls collapse
     * into at most one fetch waiting behind the current one.
     */
    private val categoriesActor = viewModelScope.actor<Unit>(
        Dispatchers.IO,
        Channel.CONFLATED
    ) {
        for (message in channel) {
            menus.postValue(remoteRepository.eventCategories())
        }
    }

    fun refresh() {
        // offer never suspends. With a conflated channel, it replaces any request still waiting.
        categoriesActor.offer(Unit)
    }
}
