/*
 * Lets ListAdapter diff any type by equals alone, so an item whose value changes counts as one
 * removed and another inserted, never as one changed.
 */
package diff

import android.annotation.SuppressLint
import androidx.recyclerview.widget.DiffUtil

/** Items are the same when equal. */
class ItemDiffCallback<T : Any> : DiffUtil.ItemCallback<T>() {
    override fun areItemsTheSame(oldItem: T, newItem: T) = oldItem == newItem

    @SuppressLint("DiffUtilEquals")
    override fun areContentsTheSame(oldItem: T, newItem: T) = oldItem == newItem
}
