/*
 * Adapter for the sidebar. It is a ListAdapter that diffs options by id, builds each row in code
 * as a square, focusable ImageView, and forwards clicks to one listener set from outside.
 */
package main

import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.boxmasterqd.qd.R
import options.Option

/** The sidebar's options, as icons. */
class OptionAdapter : ListAdapter<Option, OptionAdapter.OptionViewHolder>(object : DiffUtil.ItemCallback<Option>() {
    /**
     * The same id means the same entry.
     */
    override fun areItemsTheSame(oldItem: Option, newItem: Option) = oldItem.id == newItem.id
    /**
     * Contents compare the whole data class, so a new icon for an existing id rebinds that row.
     */
    override fun areContentsTheSame(oldItem: Option, newItem: Option) = oldItem == newItem
}) {
    // Read at click time, so a listener set after binding still receives clicks; until one is set,
    // clicks do nothing.
    private var clickListener: ((Option) -> Unit)? = null

    fun setItemClickListener(listener: (Option) -> Unit) {
        clickListener = listener
    }

    // No layout file is used: each view is a square of the _30sdp dimension with _6sdp padding on
    // every side.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OptionViewHolder {
        val size = parent.resources.getDimensionPixelSize(R.dimen._30sdp)
        val padding = parent.resources.getDimensionPixelSize(R.dimen._6sdp)
        return OptionViewHolder(ImageView(parent.context).apply {
            layoutParams = ViewGroup.LayoutParams(size, size)
            setPadding(padding, padding, padding, padding)
            isFocusable = true
            setBackgroundResource(R.drawable.button_background)
        })
    }

    override fun onBindViewHolder(holder: OptionViewHolder, position: Int) = holder.bind(getItem(position))

    inner class OptionViewHolder(private val view: ImageView) : RecyclerView.ViewHolder(view) {
        fun bind(option: Option) {
            view.setImageResource(option.icon)
            // The click handler is reassigned on every bind, so a recycled view reports the option
            // it now shows.
            view.setOnClickListener { clickListener?.invoke(option) }
        }
    }
}
