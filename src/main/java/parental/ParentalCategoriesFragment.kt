/*
 * A dialog that lists the categories of one content type with their lock state and lets the user
 * toggle a lock by long pressing a row. onViewCreated points the injected adapter's listener at
 * the view model, sets up the grid and starts observing categories. Only then does it ask the view
 * model to load the content type from the arguments, so every list the view model emits reaches
 * the adapter.
 */
package parental

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import androidx.leanback.widget.VerticalGridView
import viewmodel.ViewModelFactory
import com.welbera.androidiptv.databinding.DialogParentalCategoriesBinding
import dialogs.BaseDialogFragment
import app.core.autoCleared

class ParentalCategoriesFragment(
    private val factory: ViewModelFactory,
    private val categoryAdapter: CategoryLockAdapter
) :
    BaseDialogFragment() {

    private var binding: DialogParentalCategoriesBinding by autoCleared()

    private val viewModel: ParentalCategoriesViewModel by viewModels { factory }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = DialogParentalCategoriesBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        categoryAdapter.apply {
            listener = { viewModel.toggleCategoryLockState(it) }
        }

        binding.categoriesList.apply {
            setNumColumns(1)
            adapter = categoryAdapter
            // Using no edge alignment with a 40% offset keeps the focused row about 40% down the
            // grid, even at the first and last rows.
            windowAlignment = VerticalGridView.WINDOW_ALIGN_NO_EDGE
            windowAlignmentOffsetPercent = 40f
        }

        viewModel.categories.observe(viewLifecycleOwner) { categoryAdapter.submitList(it) }

        // A missing "type" argument gives 0, but requireArguments throws if the dialog has no
        // arguments bundle.
        val type = requireArguments().getInt("type", 0)
        viewModel.updateData(type)
    }
}
