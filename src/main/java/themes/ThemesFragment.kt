/*
 * Shows selectable themes in a three-column grid. The injected adapter reports two events.
 * Selecting a theme posts its background to the main view model's player source and publishes
 * THEME details. A theme change applies the theme. The view model's themes LiveData feeds the
 * adapter.
 */
package themes

import android.os.Bundle
import android.view.View
import androidx.fragment.app.viewModels
import app.core.Backdrop
import app.details.DetailsViewModel
import com.welbera.dataprovider.models.AppTheme
import viewmodel.ViewModelFactory
import app.adapters.ThemeAdapter
import app.content.BaseFragment
import app.base.BaseViewModel

/**
 * A fragment for displaying the list of themes.
 */
class ThemesFragment(
    private val adapter: ThemeAdapter,
    factory: ViewModelFactory
) : BaseFragment(factory) {

    override val viewModel: ThemesViewModel by viewModels { factory }

    /**
     * Highlighting a theme only previews its background and details, while onThemeChanged is what
     * calls applyTheme.
     */
    private val onThemeSelected: (AppTheme) -> Unit = { theme ->
        mainViewModel.playerSource.postValue(Backdrop(theme.backgroundUrl))
        viewModel.publishInfo(DetailsViewModel.InfoData(DetailsViewModel.ContentType.THEME, theme))
    }

    private val onThemeChanged: (AppTheme) -> Unit = { theme ->
        applyTheme(theme)
    }

    override val presenter: BaseViewModel
        get() = viewModel

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Listeners are attached before the adapter is given to the grid, so early callbacks are
        // not missed.
        adapter.setItemSelectionListener(onThemeSelected)
        adapter.setThemeChangedListener(onThemeChanged)

        binding.grid.apply {
            setNumColumns(3)
            windowAlignment = 0
            windowAlignmentOffsetPercent = 30f
            setWindowAlignmentPreferKeyLineOverLowEdge(true)
            this.adapter = this@ThemesFragment.adapter
        }

        // Every new list resets the selection to the first item. Observing with viewLifecycleOwner
        // drops the observer when the view is destroyed.
        viewModel.getThemes().observe(viewLifecycleOwner) { list ->
            adapter.setTheme(list)
            adapter.setSelectedPosition(0)
        }
        viewModel.loadThemes()
    }
}
