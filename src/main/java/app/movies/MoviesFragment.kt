/*
 * Shows movies in a five-column grid and reloads them when the selected menu category or the sort
 * order changes. Each reload goes through applySort. It detaches from the view model's current
 * movie LiveData, asks for a new one, and observes that, so only the newest list reaches the
 * adapter. Clicking a movie publishes it for details. The other item actions open the movie menu.
 * When the list is committed, the selection goes back to the first item.
 */
package app.movies

import android.os.Bundle
import android.view.View
import androidx.fragment.app.viewModels
import androidx.paging.PagedList
import app.adapters.MovieAdapter
import app.content.BaseFragment
import app.base.BaseViewModel
import app.details.DetailsViewModel
import viewmodel.ViewModelFactory
import com.welbera.dataprovider.models.MovieResult
import com.welbera.dataprovider.models.SortOrder

class MoviesFragment(
    factory: ViewModelFactory,
    private val adapter: MovieAdapter
): BaseFragment(factory) {

    override val viewModel: MovieListViewModel by viewModels { factory }

    override val presenter: BaseViewModel get() = viewModel

    private val onMovieClick: (MovieResult) -> Unit = {
        viewModel.publishInfo(DetailsViewModel.InfoData(DetailsViewModel.ContentType.MOVIE, it.id))
    }

    private val onMovieDetails: (MovieResult) -> Unit = {
        showMovieMenu(it)
    }

    private val onMovieFavorite: (MovieResult) -> Unit = {
        showMovieMenu(it, true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        with(adapter) {
            setOnMovieClickListener(onMovieClick)
            setOnMovieDetailsListener(onMovieDetails)
            setOnMovieFavoriteListener(onMovieFavorite)
        }

        // Both observers are tied to the view lifecycle, so they stop when the view is destroyed
        // and are added again when it is recreated.
        with(mainViewModel) {
            selectedMenu.observe(viewLifecycleOwner) {
                onCategoryChanged(it)
            }

            viewModel.sortOrderData.observe(viewLifecycleOwner) {
                onSortOrderChanged(it)
            }
        }

        with(binding) {
            grid.setNumColumns(5)
            grid.windowAlignment = 0
            grid.windowAlignmentOffsetPercent = 32f
            grid.setWindowAlignmentPreferKeyLineOverLowEdge(true)
            grid.adapter = adapter
        }

        // On the first load there is no category yet, so -1 is used. When the data is already
        // loaded, the existing list is only observed again, with no new query.
        if (!isDataLoaded()) {
            applySort(-1, viewModel.sortOrderData.value)
        } else {
            observeSort()
        }
    }

    /**
     * Only Int selections reload. Any other value leaves the current list as it is.
     */
    private fun onCategoryChanged(categoryId: Any?) {
        when (categoryId) {
            is Int -> {
                applySort(categoryId, viewModel.sortOrderData.value)
            }
            else -> {
                // Do Nothing
            }
        }
    }

    /**
     * Keeps the selected category when it is an Int and falls back to -1 otherwise. For example,
     * selecting menu 3 and then changing the order reloads category 3.
     */
    private fun onSortOrderChanged(order: SortOrder?) {
        (mainViewModel.selectedMenu.value as? Int)?.let {
            applySort(it, order)
        } ?: run {
            applySort(-1, order)
        }
    }

    private fun applySort(categoryId: Int, order: SortOrder?) {
        viewModel.apply {
            setCategoryId(categoryId)
            // Must run before loadMovies, because afterwards getMovies returns the new LiveData
            // and the old observer could no longer be removed.
            getMovies().removeObservers(viewLifecycleOwner)
            loadMovies(categoryId, order ?: SortOrder.DEFAULT)
            observeSort()
        }
    }

    private fun observeSort() {
        viewModel.getMovies().observe(viewLifecycleOwner) {
            submitMovies(it)
        }
    }

    private fun submitMovies(movies: PagedList<MovieResult>) {
        // The callback runs after the list is committed, so the selection reset applies to the new
        // data.
        adapter.submitList(movies) {
            resetScrollPosition()
        }
    }

    private fun resetScrollPosition() {
        adapter.setSelectedPosition(0)
    }
}
