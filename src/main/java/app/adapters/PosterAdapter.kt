/*
 * Builds the poster card and the text row that several grids share, and binds a poster and title
 * into a card. PosterAdapter is the paged base of those grids. A subclass passes getters for the
 * image and the title, then assigns the protected callbacks, which each card calls with the item
 * captured when it was bound. The grid's selection can be moved only after the adapter is attached
 * to a leanback grid.
 */
package app.adapters

import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.leanback.widget.BaseGridView
import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.boxmasterqd.qd.R
import diff.ItemDiffCallback
import main.BaseViewHolder

/** A focusable card: a poster above a one-line title. */
fun posterCard(parent: ViewGroup): LinearLayout {
    val resources = parent.resources
    return LinearLayout(parent.context).apply {
        orientation = LinearLayout.VERTICAL
        isFocusable = true
        setBackgroundResource(R.drawable.item_selector)
        val padding = resources.getDimensionPixelSize(R.dimen._3sdp)
        setPadding(padding, padding, padding, padding)
        layoutParams = ViewGroup.LayoutParams(resources.getDimensionPixelSize(R.dimen._70sdp), ViewGroup.LayoutParams.WRAP_CONTENT)
        // Child 0 is the poster, cropped to a fixed height so that every card in a row lines up.
        addView(ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, resources.getDimensionPixelSize(R.dimen._90sdp)))
        // Child 1 is the title, cut to one line.
        addView(TextView(context).apply {
            maxLines = 1
            setTextColor(context.getColorStateList(R.color.button_text_color))
        })
    }
}

/** A focusable line of a list. */
fun textRow(parent: ViewGroup) = TextView(parent.context).apply {
    val padding = resources.getDimensionPixelSize(R.dimen._6sdp)
    setPadding(padding, padding, padding, padding)
    setTextColor(context.getColorStateList(R.color.button_text_color))
    setBackgroundResource(R.drawable.item_selector)
    isFocusable = true
    layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
}

/**
 * Relies on posterCard's child order, the image at 0 and the text at 1. Any other layout fails the
 * casts with ClassCastException. The placeholder drawable shows while the poster loads.
 */
fun LinearLayout.bindPoster(image: String?, title: String?) {
    (getChildAt(0) as ImageView).load(image) { placeholder(R.drawable.vertical_poster) }
    (getChildAt(1) as TextView).text = title
}

/**
 * A paged grid of posters: focusing, clicking and holding a card report its item; the grid's
 * selection can be moved.
 */
abstract class PosterAdapter<T : Any>(private val image: (T) -> String?, private val title: (T) -> String?) :
    PagedListAdapter<T, BaseViewHolder>(ItemDiffCallback()) {
    protected var onFocus: (T) -> Unit = {}
    protected var onClick: (T) -> Unit = {}
    protected var onLongClick: (T) -> Unit = {}
    /**
     * Set when the adapter is attached. Until then, or when the RecyclerView is not a
     * BaseGridView, selectPosition does nothing.
     */
    private var recycler: RecyclerView? = null

    /** Moves the grid's selection to that position. */
    fun selectPosition(position: Int) {
        (recycler as? BaseGridView)?.selectedPosition = position
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        recycler = recyclerView
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = BaseViewHolder(posterCard(parent))

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        // In a paged list this may be null for a slot that has not loaded yet. Such a card binds
        // no poster or title, and its listeners do nothing.
        val item = getItem(position)
        (holder.itemView as LinearLayout).bindPoster(item?.let(image), item?.let(title))
        // The listeners capture the item bound here, so a card reports what it showed when it was
        // last bound.
        holder.itemView.setOnFocusChangeListener { _, focused -> if (focused) item?.let(onFocus) }
        holder.itemView.setOnClickListener { item?.let(onClick) }
        // True only when there is an item, so a long press on an unloaded slot is not consumed.
        holder.itemView.setOnLongClickListener { item?.let(onLongClick) != null }
    }
}
