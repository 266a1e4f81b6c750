/*
 * Shows Menu entries as text rows built in code and reports each click with the row's position and
 * its entry. Diffing keys on both id and concrete class. submit passes a callback that runs once
 * the new list is in place.
 */
package menu

import android.util.TypedValue
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.boxmasterqd.qd.R
import com.welbera.dataprovider.models.Menu

/** A navigation pane's entries, one focusable line each. */
class MenuAdapter : ListAdapter<Menu, MenuAdapter.MenuViewHolder>(object : DiffUtil.ItemCallback<Menu>() {
    /**
     * Id alone is not enough: entries of different Menu classes, such as a CatchupDateItem and a
     * category, may share an id, and the class check keeps them apart.
     */
    override fun areItemsTheSame(oldItem: Menu, newItem: Menu) = oldItem.id == newItem.id && oldItem.javaClass == newItem.javaClass
    /**
     * Only the name is shown, so only a name change rebinds a row.
     */
    override fun areContentsTheSame(oldItem: Menu, newItem: Menu) = oldItem.name == newItem.name
}) {
    private var selectionListener: ((Int, Menu) -> Unit)? = null

    fun setMenuSelectionListener(listener: (Int, Menu) -> Unit) {
        selectionListener = listener
    }

    // onDone runs after the list has been committed to the adapter, so the new rows exist when it
    // runs.
    fun submit(list: List<Menu>, onDone: () -> Unit) = submitList(list, onDone)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuViewHolder {
        val padding = parent.resources.getDimensionPixelSize(R.dimen._6sdp)
        return MenuViewHolder(TextView(parent.context).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setPadding(padding, padding, padding, padding)
            // The text size is the _11sdp dimension in pixels, set with the pixel unit so no
            // further scaling applies.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen._11sdp))
            setTextColor(context.getColorStateList(R.color.button_text_color))
            setBackgroundResource(R.drawable.item_selector)
            isFocusable = true
        })
    }

    override fun onBindViewHolder(holder: MenuViewHolder, position: Int) = holder.bind(getItem(position))

    inner class MenuViewHolder(private val view: TextView) : RecyclerView.ViewHolder(view) {
        fun bind(menu: Menu) {
            view.text = menu.name
            // The position is read when the click happens; a holder that is no longer bound
            // reports RecyclerView.NO_POSITION, which is -1.
            view.setOnClickListener { selectionListener?.invoke(bindingAdapterPosition, menu) }
        }
    }
}
