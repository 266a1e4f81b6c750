/*
 * Shows sports events as poster tiles in a ListAdapter whose diffing uses ItemDiffCallback. Each
 * bind loads the poster with Coil and wires click, long-click and focus-gain callbacks that report
 * the holder's current position and the bound event.
 */
package sports.events

import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import com.welbera.dataprovider.models.SportsEvent
import app.core.layoutInflater
import coil.load
import com.welbera.androidiptv.databinding.ItemSportsEventBinding
import diff.ItemDiffCallback
import main.BaseViewHolder

class SportsEventAdapter
    : ListAdapter<SportsEvent, SportsEventAdapter.SportsEventViewHolder>(ItemDiffCallback()) {

    // These are read when an event fires, not when a holder is bound, so a later assignment still
    // reaches existing holders.
    var onFocusListener: ((position: Int, item: SportsEvent) -> Unit)? = null
    var onClickListener: ((position: Int, item: SportsEvent) -> Unit)? = null
    var onLongClickListener: ((position: Int, item: SportsEvent) -> Unit)? = null

    override fun onBindViewHolder(holder: SportsEventViewHolder, position: Int) {
        getItem(position)?.let {
            holder.bind(it)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SportsEventViewHolder =
        SportsEventViewHolder(ItemSportsEventBinding.inflate(parent.layoutInflater, parent, false))

    inner class SportsEventViewHolder(private val binding: ItemSportsEventBinding)
        : BaseViewHolder(binding.root) {

        fun bind(item: SportsEvent) {
            with(binding) {
                // Listeners are reassigned on each bind, so a recycled holder reports its new
                // item; bindingAdapterPosition is read at event time and may be NO_POSITION once
                // the holder is detached.
                root.setOnClickListener {
                    onClickListener?.invoke(bindingAdapterPosition, item)
                }
                root.setOnLongClickListener {
                    onLongClickListener?.invoke(bindingAdapterPosition, item)
                    // Returning true consumes the long press, so no click follows it.
                    true
                }

                root.setOnFocusChangeListener { _, hasFocus ->
                    if (hasFocus) onFocusListener?.invoke(bindingAdapterPosition, item)
                }

                val poster = item.poster
                imgPoster.load(poster)
            }
        }
    }
}
