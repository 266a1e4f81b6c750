/*
 * Menu of a series' seasons. The series id comes from the "series" argument, the view model loads
 * the seasons, and moving to a row publishes that season to the shared view model.
 */
package app.seasons

import android.os.Bundle
import android.view.View
import androidx.fragment.app.viewModels
import viewmodel.ViewModelFactory
import menu.MenuAdapter
import app.navigation.NavigationFragment
import com.welbera.dataprovider.models.Season

class SeasonsNavigationFragment(factory: ViewModelFactory, adapter: MenuAdapter) : NavigationFragment(factory, adapter) {

    /**
     * -1 stands for a missing argument, and in that case nothing is loaded.
     */
    private val seriesId by lazy { requireArguments().getInt("series", -1) }
    override val presenter: SeasonsNavigationViewModel by viewModels { factory }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (seriesId != -1) {
            presenter.updateData(seriesId)
        }
    }

    override fun onPositionChanged(position: Int) {
        // A position with no data, or a row that is not a Season, publishes nothing.
        val data = presenter.menus.value?.getOrNull(position) ?: return
        when (data) {
            is Season -> sharedViewModel.selectedMenu.value = SeasonSelected(seriesId, data.seasonNumber)
        }
    }

    override fun onMenuSelected(position: Int) {
    }
}
