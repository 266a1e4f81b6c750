/*
 * Shows one home row's items as poster cards and reports the position and item on focus and on
 * click to the two callbacks given by the row's owner.
 */
package app.adapters

import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.welbera.dataprovider.models.SectionItem

/** A home row's items as cards: poster and title. */
class RowAdapter(
    private val onSelected: (Int, Any) -> Unit,
    private val onClicked: (Int, Any) -> Unit
) : RecyclerView.Adapter<RowAdapter.CardViewHolder>() {
    /**
     * Items may be of any type. Only a SectionItem gets a poster and title; any other item binds
     * both as null and shows an empty card.
     */
    private var items: List<Any> = emptyList()

    /**
     * Stores the list without notifying, so the row shows it only after the next notify or bind.
     */
    fun setItems(list: List<Any>) {
        items = list
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = CardViewHolder(posterCard(parent))

    override fun onBindViewHolder(holder: CardViewHolder, position: Int) = holder.bind(items[position])

    inner class CardViewHolder(private val card: LinearLayout) : RecyclerView.ViewHolder(card) {
        fun bind(item: Any) {
            val section = item as? SectionItem
            card.bindPoster(section?.posterUrl, section?.title)
            // The position is read when the event fires, so it follows the card's current place in
            // the row.
            card.setOnFocusChangeListener { _, hasFocus -> if (hasFocus) onSelected(bindingAdapterPosition, item) }
            card.setOnClickListener { onClicked(bindingAdapterPosition, item) }
        }
    }
}
