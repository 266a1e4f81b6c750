/*
 * Loads the category list for a navigation menu. updateData picks one of four repository flows by
 * a numeric type and collects it on a background dispatcher. It posts each emitted list, with a
 * Favorites entry added at the front, to the inherited menus LiveData.
 */
package categories

import androidx.lifecycle.viewModelScope
import app.core.SettingsStore
import app.navigation.BaseViewModel
import app.repository.CategoriesRepository
import com.welbera.dataprovider.models.Category
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

class CategoriesNavigationViewModel(
    private val categoriesRepository: CategoriesRepository,
    private val settings: SettingsStore,
    private val handler: CoroutineExceptionHandler
) : BaseViewModel() {

    /**
     * Type 1, 2 and 3 pick the live, movie and series categories, and any other value, such as 0,
     * falls through to all categories. Each call gets the negation of settings.isParentalPinSet.
     */
    fun updateData(type: Int) {
        viewModelScope.launch(Dispatchers.Default + handler) {
            (when (type) {
                1 -> categoriesRepository.getLiveCategories(!settings.isParentalPinSet)
                2 -> categoriesRepository.getMovieCategories(!settings.isParentalPinSet)
                3 -> categoriesRepository.getSeriesCategories(!settings.isParentalPinSet)
                else -> categoriesRepository.getCategories(!settings.isParentalPinSet)
            }).collect {
                // Each emission is changed in place, then sent with postValue because collection
                // runs on Dispatchers.Default.
                menus.postValue(
                    (it as MutableList<Category>).apply {
                        // Favorites pseudo-category always comes first
                        add(0, Category(-2, "Favorites"))
                    }
                )
            }
        }
    }

    companion object {
    }
}
