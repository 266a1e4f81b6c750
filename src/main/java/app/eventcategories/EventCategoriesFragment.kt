/*
 * Drives an event-category navigation list. On view creation it asks its view model to load the
 * categories, and when the focused position moves it publishes the matching menu id to the shared
 * view model.
 */
package app.eventcategories

import menu.MenuAdapter
import android.os.Bundle
import android.view.View
import androidx.fragment.app.viewModels
import app.navigation.NavigationFragment
import viewmodel.ViewModelFactory

class EventCategoriesFragment(
    viewModelFactory: ViewModelFactory,
    navigationAdapter: MenuAdapter
) : NavigationFragment(viewModelFactory, navigationAdapter) {

    private val viewModel: EventCategoriesViewModel by viewModels { viewModelFactory }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        presenter.refresh()
    }

    /**
     * Selecting a menu does nothing here; only position changes are acted on.
     */
    override fun onMenuSelected(index: Int) {
    }

    override fun onPositionChanged(position: Int) {
        // getOrNull skips positions past the end of the list, and the safe call skips a list that
        // has not loaded yet.
        presenter.menus.value?.getOrNull(position)?.let {
            sharedViewModel.selectedMenu.setValue(it.id)
        }
    }

    override val presenter: EventCategoriesViewModel
        get() = viewModel
}
