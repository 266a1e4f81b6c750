/*
 * Shows Catchup items as title rows, enlarging the focused row and passing clicks and focus to
 * listeners the owner sets. ListAdapter diffs submitted lists with ItemDiffCallback, and each bind
 * only sets the row title; the holders read the adapter's listeners when an event fires, so these
 * can be set or replaced after the rows exist.
 */
package app.catchup

import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import app.core.layoutInflater
import com.welbera.dataprovider.models.Catchup
import com.welbera.androidiptv.databinding.CatchupItemBinding
import diff.ItemDiffCallback
import main.BaseViewHolder

class CatchupAdapter : ListAdapter<Catchup, CatchupAdapter.CatchupViewHolder>(ItemDiffCallback()) {

    var clickListener: ((Catchup) -> Unit)? = null
    var focusListener: ((Catchup) -> Unit)? = null

    override fun onBindViewHolder(holder: CatchupViewHolder, position: Int) {
        val item = getItem(position)
        holder.bind(item)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CatchupViewHolder {
        return CatchupViewHolder(CatchupItemBinding.inflate(parent.layoutInflater, parent, false))
    }

    inner class CatchupViewHolder(private val binding: CatchupItemBinding) :
        BaseViewHolder(binding.root) {

        /**
         * Listeners are attached once per holder and look the item up by adapterPosition when the
         * event fires, so a recycled holder reports the item it shows now.
         */
        init {
            binding.root.apply {
                setOnClickListener {
                    getItem(adapterPosition)?.let { clickListener?.invoke(it) }
                }
                setOnFocusChangeListener { view, hasFocus ->
                    if (hasFocus) {
                        binding.root.scaleX = 1.05f
                        binding.root.scaleY = 1.05f
                        focusListener?.invoke(getItem(adapterPosition))
                    } else {
                        binding.root.scaleX = 1.0f
                        binding.root.scaleY = 1.0f
                    }

                }
            }
        }

        fun bind(catchup: Catchup) {
            binding.title.text = catchup.title
        }

    }
}
