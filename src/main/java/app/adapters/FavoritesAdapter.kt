/*
 * Holds the favourites in a plain list that the screen fills with submitList and reorders with
 * swapData. Each card resolves its item from the holder's current position when an event fires,
 * not from the position it was bound at, so a card that was swapped still reports its own
 * favourite. Focus goes to onClick, a click goes to onPlay, and a long press goes to onPickUp.
 */
package app.adapters

import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.welbera.dataprovider.models.FavoriteWithData
import main.BaseViewHolder
import java.util.Collections

/**
 * The favourites grid, in the order that can be changed: focus reports an item, a click plays it,
 * holding CENTER on it picks it up to move.
 */
class FavoritesAdapter : RecyclerView.Adapter<BaseViewHolder>() {
    /**
     * Public and mutable, so the order shown is the order of this list at the moment a card is
     * bound.
     */
    val items = mutableListOf<FavoriteWithData>()
    private var onClick: (FavoriteWithData) -> Unit = {}
    private var onPlay: (FavoriteWithData) -> Unit = {}
    private var onPickUp: (FavoriteWithData) -> Unit = {}

    fun setOnFavoriteClickListener(onClick: (FavoriteWithData) -> Unit) { this.onClick = onClick }
    fun setOnFavoritePlayListener(onPlay: (FavoriteWithData) -> Unit) { this.onPlay = onPlay }
    /**
     * The listener set here runs on a long press on a card, not on focus.
     */
    fun setOnItemFocusListener(listener: (FavoriteWithData) -> Unit) { onPickUp = listener }

    /**
     * Replaces every entry and redraws the whole grid, so focus and scroll state rely on the grid
     * itself.
     */
    fun submitList(list: List<FavoriteWithData>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    /**
     * Swaps only the two list entries and notifies nothing. Both indices must be inside the list,
     * or Collections.swap throws IndexOutOfBoundsException.
     */
    fun swapData(from: Int, to: Int) = Collections.swap(items, from, to)

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = BaseViewHolder(posterCard(parent))

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        (holder.itemView as LinearLayout).bindPoster(items[position].image, items[position].name)
        // The holder's current item: moves change positions without binding again.
        val item = { items[holder.bindingAdapterPosition] }
        holder.itemView.setOnFocusChangeListener { _, focused -> if (focused) onClick(item()) }
        holder.itemView.setOnClickListener { onPlay(item()) }
        // Returning true consumes the long press, so no click (and no play) follows the pick-up.
        holder.itemView.setOnLongClickListener { onPickUp(item()); true }
    }
}
