/*
 * Shows series in a five-column grid and reloads them whenever the selected menu id or the sort
 * order changes. Each reload removes the observers from the current paged LiveData, has the view
 * model build a new one, and then observes that. Adapter callbacks publish info for the selected
 * series, move the selection to a shown series, and open the series menu on action.
 */
package app.series

import android.os.Bundle
import android.view.View
import androidx.fragment.app.createViewModelLazy
import androidx.leanback.widget.VerticalGridView
import androidx.paging.PagedList
import app.adapter.SeriesAdapter
import app.content.BaseFragment
import app.base.BaseViewModel
import app.details.DetailsViewModel.ContentType
import app.details.DetailsViewModel.InfoData
import viewmodel.ViewModelFactory
import com.welbera.dataprovider.models.SeriesResult
import com.welbera.dataprovider.models.SortOrder

class SeriesBrowseFragment(
    factory: ViewModelFactory,
    private val adapter: SeriesAdapter
) : BaseFragment(factory) {

    /**
     * The view model is scoped to this fragment's own store, so it and its series LiveData outlive
     * a recreated view.
     */
    private val viewModelDelegate = createViewModelLazy(
        SeriesViewModel::class,
        { viewModelStore },
        { factory }
    )

    override val presenter: BaseViewModel get() = viewModel
    override val viewModel: SeriesViewModel get() = viewModelDelegate.value

    private fun setSelectedPosition(position: Int) {
        selectPosition(position)
    }

    private val seriesSelectedCallback: (SeriesResult) -> Unit = {
        viewModel.publishInfo(InfoData(ContentType.SERIES, it.seriesId))
    }

    /**
     * indexOf gives -1 when the series is not in the current paged list, and takeIf then skips the
     * selection.
     */
    private val seriesShownCallback: (SeriesResult) -> Unit = {
        adapter.currentList?.indexOf(it)?.takeIf { position -> position >= 0 }?.let(::setSelectedPosition)
    }

    private val seriesActionCallback : (SeriesResult) -> Unit = {
        showSeriesMenu(it, true)
    }

    private fun onSelectedIdChanged(id: Any?) {
        if (id != null && id is Int) {
            loadSeries(id, viewModel.sortOrderData.value)
        }
    }

    private fun onSortOrderChanged(order: SortOrder?) {
        val id = mainViewModel.selectedMenu.value
        // A menu id that is missing or not an Int falls back to -1, the same category that the
        // first load uses.
        loadSeries((id as? Int) ?: -1, order)
    }

    private fun loadSeries(categoryId: Int, order: SortOrder?) {
        // The old LiveData is unobserved before loadSeries replaces it, so only the new list stays
        // bound to the view.
        viewModel.getSeries().removeObservers(viewLifecycleOwner)
        viewModel.loadSeries(categoryId, order ?: SortOrder.DEFAULT)
        observeSeries()
    }

    private fun observeSeries() {
        viewModel.getSeries().observe(viewLifecycleOwner) { submitSeries(it) }
    }

    private fun submitSeries(v: PagedList<SeriesResult>) {
        // The callback runs once the new list is applied, so every loaded list starts with its
        // first item selected.
        adapter.submitList(v) {
            scrollToFirst()
        }
    }

    private fun scrollToFirst() {
        adapter.selectPosition(0)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        adapter.setOnSelectedListener(seriesSelectedCallback)
        adapter.setOnShownListener(seriesShownCallback)
        adapter.setOnActionListener(seriesActionCallback)

        mainViewModel.selectedMenu.observe(viewLifecycleOwner) {
            onSelectedIdChanged(it)
        }
        viewModel.sortOrderData.observe(viewLifecycleOwner) {
            onSortOrderChanged(it)
        }

        with(binding) {
            grid.windowAlignment = VerticalGridView.WINDOW_ALIGN_NO_EDGE
            grid.windowAlignmentOffsetPercent = 32f
            grid.setWindowAlignmentPreferKeyLineOverLowEdge(true)
            grid.setNumColumns(5)
            grid.adapter = adapter
        }

        if (!isDataLoaded()) {
            loadSeries(-1, viewModel.sortOrderData.value)
        } else {
            // Attaches to the LiveData the ViewModel kept across view recreation.
            observeSeries()
        }
    }
}
