/*
 * Navigation screen for one category type: when its view is created it asks the view model to load
 * data for the type from its arguments, and position changes publish that menu's id to the shared
 * view model.
 */
package app.main

import android.os.Bundle
import android.view.View
import androidx.fragment.app.viewModels
import viewmodel.ViewModelFactory
import app.navigation.NavigationFragment
import menu.MenuAdapter
import categories.CategoriesNavigationViewModel

class MenuFragment(factory: ViewModelFactory, adapter: MenuAdapter) :
    NavigationFragment(factory, adapter) {

    private val viewModel by viewModels<CategoriesNavigationViewModel> { factory }

    override val presenter: CategoriesNavigationViewModel
        get() = viewModel

    /** The categories' type (1 live, 2 movies, 3 series), read before onPause replaces the arguments. */
    private val type by lazy { arguments?.getInt("type") ?: 0 }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.updateData(type)
    }

    override fun onPositionChanged(position: Int) {
        // A position past the end of the list, or a list not yet loaded, is ignored and leaves the
        // selection as it was.
        presenter.menus.value?.getOrNull(position)?.also {
            sharedViewModel.selectedMenu.value = it.id
        }
    }

    override fun onMenuSelected(position: Int) {

    }
}
