/*
 * Shows the episodes of whichever season the shared main menu selects, and publishes each focused
 * episode. The fragment hands SeasonSelected values to its view model, which fetches that season's
 * episodes and posts them to live data; the adapter then redraws every row. The view model
 * remembers the last season, so a refresh fetches it again.
 */
package app.episodes

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.viewModels
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.RecyclerView
import app.adapters.textRow
import app.base.BaseViewModel
import app.content.BaseFragment
import app.details.DetailsViewModel
import app.repository.FavoriteRepository
import app.repository.RemoteRepository
import app.repository.WatchStatusRepository
import app.seasons.SeasonSelected
import com.welbera.dataprovider.models.Episode
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.launch
import viewmodel.ViewModelFactory

/** The episodes of the season chosen in the seasons menu; a click opens the episode's menu. */
class EpisodesFragment(factory: ViewModelFactory) : BaseFragment(factory) {
    override val viewModel: EpisodesViewModel by viewModels { factory }
    private val adapter = EpisodeAdapter()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.grid.adapter = adapter
        // Other menu selections are ignored, so the list keeps its last season.
        mainViewModel.selectedMenu.observe(viewLifecycleOwner) { if (it is SeasonSelected) viewModel.load(it) }
        viewModel.episodes.observe(viewLifecycleOwner) { adapter.items = it }
    }

    inner class EpisodeAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        var items: List<Episode> = emptyList()
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        override fun getItemCount() = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(textRow(parent)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val episode = items[position]
            (holder.itemView as TextView).apply {
                text = "${episode.episodeNum}. ${episode.title}"
                // Focusing a row, not clicking it, publishes the episode as info.
                setOnFocusChangeListener { _, focused ->
                    if (focused) viewModel.publishInfo(DetailsViewModel.InfoData(DetailsViewModel.ContentType.EPISODE, episode))
                }
                // The position is read at click time, so the menu gets the row's current place in
                // the list rather than the place where it was first bound.
                setOnClickListener { showEpisodeMenu(items, holder.bindingAdapterPosition) }
            }
        }
    }
}

class EpisodesViewModel(
    private val repository: RemoteRepository,
    favoriteRepository: FavoriteRepository,
    watchStatusRepository: WatchStatusRepository,
    handler: CoroutineExceptionHandler
) : BaseViewModel(repository, favoriteRepository, handler, watchStatusRepository) {
    val episodes = MutableLiveData<List<Episode>>()
    private var season: SeasonSelected? = null

    /** The series, for the watch status that the player reports. */
    override val initialIndex get() = season?.seriesId ?: -1

    fun load(selected: SeasonSelected) {
        season = selected
        // Errors go to the handler; on failure the list keeps its earlier value.
        viewModelScope.launch(handler) { episodes.value = repository.getEpisodes(selected.seriesId, selected.season) }
    }

    override fun refreshState() {
        // Before any season is chosen there is nothing to reload.
        season?.let { load(it) }
    }
}
