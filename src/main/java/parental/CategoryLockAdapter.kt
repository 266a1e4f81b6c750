/*
 * Shows categories as rows with the category name and, for locked categories, a lock icon, and
 * reports a long-pressed row's category to the listener set by the host. Submitted lists are
 * diffed with ItemDiffCallback. onCreateViewHolder inflates one row binding per holder, and
 * onBindViewHolder looks up the item at a position and passes it to bind.
 */
package parental

import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import diff.ItemDiffCallback
import com.boxmasterqd.qd.R
import com.welbera.androidiptv.databinding.ItemLockCategoryBinding
import com.welbera.dataprovider.models.Category
import main.BaseViewHolder
import app.core.layoutInflater

class CategoryLockAdapter :
    ListAdapter<Category, CategoryLockAdapter.CategoryViewHolder>(ItemDiffCallback<Category>()) {

    inner class CategoryViewHolder(private val binding: ItemLockCategoryBinding) :
        BaseViewHolder(binding.root) {

        init {
            // Returning true marks the long press as handled, even when no listener is set.
            binding.root.setOnLongClickListener {
                // The position is read when the press happens, not when the row was bound, so
                // after a new list is submitted the row still reports the category it now shows.
                getCategoryAt(bindingAdapterPosition)?.let {
                    listener?.invoke(it)
                }
                true
            }
        }

        fun bind(item: Category) {
            binding.title.text = item.name
            if (item.locked)
                binding.lockIcon.setImageResource(R.drawable.ic_lock)
            else
                binding.lockIcon.setImageDrawable(null)
        }
    }

    private var categoryListener: ((Category) -> Unit)? = null
    var listener: ((Category) -> Unit)?
        get() = categoryListener
        set(value) {
            categoryListener = value
        }

    private fun getCategoryAt(position: Int): Category? {
        return getItem(position)
    }

    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
        val category = getCategoryAt(position)
        if (category != null)
            holder.bind(category)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
        val binding = ItemLockCategoryBinding.inflate(
            parent.layoutInflater,
            parent,
            false
        )
        return CategoryViewHolder(binding)
    }
}
