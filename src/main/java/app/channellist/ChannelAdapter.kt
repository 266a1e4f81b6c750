/*
 * Builds each channel's card in code: a logo above a single line of text with the number and the
 * name. Only clicks are reported, with the channel captured at bind time. The grid's selection can
 * be moved once the adapter is attached to a leanback grid, the same way as in the poster grids.
 */
package app.channellist

import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.paging.PagedListAdapter
import coil.load
import com.boxmasterqd.qd.R
import com.welbera.dataprovider.models.ChannelResult
import diff.ItemDiffCallback
import main.BaseViewHolder

/** The live channels grid: logo, number and name. */
class ChannelAdapter : PagedListAdapter<ChannelResult, BaseViewHolder>(ItemDiffCallback()) {
    /**
     * Null until set, and clicks before then do nothing.
     */
    private var clickListener: ((ChannelResult) -> Unit)? = null
    /**
     * Set on attach. setSelectedPosition does nothing before that or when the view is not a
     * BaseGridView.
     */
    private var recycler: androidx.recyclerview.widget.RecyclerView? = null

    fun setOnChannelClickListener(listener: (ChannelResult) -> Unit) {
        clickListener = listener
    }

    /** Moves the grid's selection to that position. */
    fun setSelectedPosition(position: Int) {
        (recycler as? androidx.leanback.widget.BaseGridView)?.selectedPosition = position
    }

    override fun onAttachedToRecyclerView(recyclerView: androidx.recyclerview.widget.RecyclerView) {
        recycler = recyclerView
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val resources = parent.resources
        return BaseViewHolder(LinearLayout(parent.context).apply {
            orientation = LinearLayout.VERTICAL
            isFocusable = true
            setBackgroundResource(R.drawable.item_selector)
            // The card is wider than a poster card and the height follows its content.
            layoutParams = ViewGroup.LayoutParams(resources.getDimensionPixelSize(R.dimen._90sdp), ViewGroup.LayoutParams.WRAP_CONTENT)
            // The logo has a fixed height, so logos of any shape give cards of equal height.
            addView(ImageView(context), LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, resources.getDimensionPixelSize(R.dimen._50sdp)))
            addView(TextView(context).apply {
                maxLines = 1
                setTextColor(context.getColorStateList(R.color.button_text_color))
            })
        })
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        val card = holder.itemView as LinearLayout
        // Null for a slot of the paged list that has not loaded yet.
        val channel = getItem(position)
        (card.getChildAt(0) as ImageView).load(channel?.logo)
        (card.getChildAt(1) as TextView).text = channel?.let { "${it.number}. ${it.name}" }
        // Clicking an unloaded slot does nothing.
        card.setOnClickListener { channel?.let { clickListener?.invoke(it) } }
    }
}
