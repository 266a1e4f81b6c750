/*
 * Loads the categories of one content type from the repository and republishes each list the flow
 * emits through categoriesLiveData. It also toggles a category's lock state in the repository.
 * Both coroutines run in viewModelScope with the injected exception handler, so they stop when the
 * view model is cleared, and their failures go to that handler.
 */
package parental

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.repository.CategoriesRepository
import com.welbera.dataprovider.models.Category
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collect
import app.core.SingleEventLiveData

class ParentalCategoriesViewModel(
    private val repository: CategoriesRepository,
    private val exceptionHandler: CoroutineExceptionHandler
) : ViewModel() {
    private val categoriesLiveData = SingleEventLiveData<List<Category>>()

    val categories: SingleEventLiveData<List<Category>>
        get() = categoriesLiveData

    /**
     * The repository write runs on Dispatchers.IO, off the main thread.
     */
    fun toggleCategoryLockState(category: Category) = viewModelScope.launch(Dispatchers.IO + exceptionHandler) {
        repository.toggleLockState(category)
    }

    fun updateData(type: Int) {
        viewModelScope.launch(exceptionHandler) {
            // 0 = live, 1 = movies, 2 = series; anything else falls back to live
            val flow = when (type) {
                0 -> repository.getLiveCategories(true)
                1 -> repository.getMovieCategories(true)
                2 -> repository.getSeriesCategories(true)
                else -> repository.getLiveCategories(true)
            }
            // Collection keeps running while the flow emits. Setting value directly works because
            // this launch uses viewModelScope's main dispatcher.
            flow.collect {
                categoriesLiveData.value = it
            }
        }
    }

    companion object
}
