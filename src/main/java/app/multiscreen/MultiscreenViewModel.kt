/*
 * Backs a multiscreen view. Categories are collected into a state flow, and the selected
 * category's channels are re-emitted through a shared flow. The view model also remembers a
 * category index and passes through server and user settings.
 */
package app.multiscreen

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.core.SettingsStore
import app.repository.CategoriesRepository
import app.repository.ChannelRepository
import com.welbera.dataprovider.models.Category
import com.welbera.dataprovider.models.ChannelResult
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class MultiscreenViewModel(
    private val categoriesRepository: CategoriesRepository,
    private val channelRepository: ChannelRepository,
    private val settings: SettingsStore
): ViewModel() {

    private val categoriesState = MutableStateFlow<List<Category>>(emptyList())
    /**
     * This flow is created with no replay. Channel lists emitted while nothing collects are not
     * kept for later collectors.
     */
    private val channels = MutableSharedFlow<List<ChannelResult>>()
    /**
     * The value -1 means no category has been chosen until setCategoryIndex is called.
     */
    private var categoryIndex = -1
    private var channelsJob: Job? = null

    fun getServer() = settings.server

    fun getUser() = settings.user

    fun getCategoryIndex() = categoryIndex

    fun setCategoryIndex(value: Int) {
        categoryIndex = value
    }

    fun loadCategories() {
        viewModelScope.launch {
            // Hidden categories are requested only when no parental PIN is set, since the flag
            // passed is the negation of isParentalPinSet.
            categoriesRepository.getLiveCategories(!settings.isParentalPinSet).collectLatest {
                categoriesState.value = it
            }
        }
    }

    /**
     * Each call cancels the previous category's collection and starts another.
     */
    fun loadChannels(categoryId: Int) {
        // Cancelling first stops the previous category's flow from emitting into the shared
        // channels flow after the switch.
        channelsJob?.cancel()
        channelsJob = viewModelScope.launch {
            channelRepository.channelsFlow(categoryId).collectLatest { getChannels().emit(it) }
        }
    }

    suspend fun getChannel(categoryId: Int) = channelRepository.channelWithId(categoryId)

    fun getCategories(): StateFlow<List<Category>> = categoriesState

    fun getChannels() = channels
}
