/*
 * Searches live channels, movies and series, and acts on the results. Each text change starts
 * `viewModel.search`, empties the adapter and observes `searchResults` to fill it again. Focusing
 * a result shows movie or series info, or clears the details for a live channel. Clicking a result
 * loads the item, and the `channel`, `movie` and `series` observers then select the channel or
 * open its menu. The details panel is cleared and hidden while the search field has focus. Voice
 * input needs `RECORD_AUDIO`, which is requested with code 100.
 */
package app.search

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.viewModels
import androidx.leanback.widget.BaseGridView
import app.core.autoCleared
import app.core.onPermissionsResult
import app.core.openInExternalPlayer
import app.details.BaseDetailsFragment
import app.details.DetailsViewModel
import viewmodel.ViewModelFactory
import search.SearchAdapter
import com.welbera.androidiptv.databinding.FragmentSearchBinding
import com.welbera.androidiptv.main.ViewMode
import com.welbera.androidiptv.views.DetailsView
import com.welbera.dataprovider.models.SearchResult

class SearchFragment (
    viewModelFactory: ViewModelFactory,
    private val adapter: SearchAdapter
): BaseDetailsFragment(
    viewModelFactory
) {

    /**
     * Tied to the view lifecycle. It is assigned in `onCreateView` before `onViewCreated` reads
     * it.
     */
    private var binding by autoCleared<FragmentSearchBinding>()

    override val viewModel by viewModels<SearchViewModel> { viewModelFactory }

    override var detailsView by autoCleared<DetailsView>()

    /**
     * For a live result, the first click loads the channel, and the `channel` observer then
     * selects it. A click on the channel already loaded plays it: full screen in the app when no
     * external player is set, otherwise its stream URL is sent to the external player. Result
     * types other than "live", "movie" and "series" are ignored.
     */
    val resultPlayListener: (SearchResult) -> Unit = { result ->
        when (result.type) {
            "live" -> {
                val current = viewModel.channel.value
                if (current != null && current.streamId == result.id) {
                    if (mainViewModel.livePlayer.value == "") {
                        mainViewModel.setScreenState(ViewMode.FULLSCREEN)
                    } else {
                        viewModel.channel.value?.let { channel ->
                            channel.getStreamUrl(
                                mainViewModel.user!!,
                                mainViewModel.server!!
                            )?.let { url ->
                                requireActivity().openInExternalPlayer(url, mainViewModel.livePlayer.value)
                            }
                        }
                    }
                } else {
                    viewModel.loadChannel(result.id)
                }
            }
            "movie" -> viewModel.loadMovie(result.id)
            "series" -> viewModel.loadSeries(result.id)
        }
    }

    private val onResultClick: (SearchResult) -> Unit = { result ->
        when (result.type) {
            "live" -> {
                // A focused live result shows no info, so the details view and the selected live
                // channel are cleared.
                detailsView.clear()
                mainViewModel.selectedChannelLive.value = null
            }
            "movie" -> viewModel.publishInfo(
                DetailsViewModel.InfoData(DetailsViewModel.ContentType.MOVIE, result.id)
            )
            "series" -> viewModel.publishInfo(
                DetailsViewModel.InfoData(DetailsViewModel.ContentType.SERIES, result.id)
            )
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The lambdas below capture this local reference instead of reading the delegated
        // property.
        val binding = this.binding

        adapter.apply {
            focusListener = onResultClick
            clickListener = resultPlayListener
        }

        // Returns true only when the microphone permission is already granted. Otherwise it asks
        // for the permission with request code 100 and returns false.
        binding.etSearch.setCheckPermissionListener {
            val permission = ContextCompat.checkSelfPermission(
                requireContext(), android.Manifest.permission.RECORD_AUDIO
            )
            if (permission == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                true
            } else {
                requestPermissions(
                    arrayOf(android.Manifest.permission.RECORD_AUDIO),
                    100
                )
                false
            }
        }

        val recyclerView = binding.results
        // Focus stops at the first and last result instead of wrapping around.
        recyclerView.isLoopable = false
        recyclerView.setAdapter(adapter)
        recyclerView.windowAlignment = BaseGridView.WINDOW_ALIGN_NO_EDGE
        recyclerView.windowAlignmentOffsetPercent = 14f
        recyclerView.setWindowAlignmentPreferKeyLineOverLowEdge(true)
        // An empty result list hands the focus back to the search field.
        recyclerView.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus && recyclerView.adapter?.itemCount == 0) {
                binding.etSearch.requestFocus()
            }
        }

        binding.etSearch.setOnTextChanged { text ->
            viewModel.search(text)
            // Submitting null empties the list at once, so results from the previous query are not
            // shown while the new search runs.
            adapter.submitList(null)
            observeResults()
        }
        binding.etSearch.setFocusListener { hasFocus ->
            if (hasFocus) {
                // While the user types, details and selections from an earlier result are cleared
                // and the panel is hidden. Leaving the field shows the panel again.
                binding.details.clear()
                viewModel.clearMovieDetails()
                viewModel.clearSeriesDetails()
                mainViewModel.selectedChannelLive.value = null
                binding.details.visibility = View.GONE
            } else {
                binding.details.visibility = View.VISIBLE
            }
        }

        viewModel.channel.observe(viewLifecycleOwner) {
            // Null values are ignored, so clearing the channel in the view model does not change
            // the main selection.
            it?.let {
                mainViewModel.selectChannel(it)
            }
        }

        viewModel.movie.observe(viewLifecycleOwner) {
            it?.let { showMovieMenu(it) }
        }

        viewModel.series.observe(viewLifecycleOwner) {
            it?.let { showSeriesMenu(it) }
        }
    }

    private fun observeResults() {
        // Each value is pushed to the adapter. The observer is bound to `viewLifecycleOwner`, so
        // it ends when the view is destroyed.
        viewModel.searchResults.observe(viewLifecycleOwner) {
            adapter.submitList(it)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentSearchBinding.inflate(inflater, container, false)
        // Exposed as `detailsView` here, so the click and focus handlers can use it as soon as the
        // view exists.
        detailsView = binding.details
        return binding.root
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Uses the same code 100 as the microphone request, with an empty callback, so nothing
        // further happens here after the result.
        onPermissionsResult(100, grantResults) { }
    }
}
