/*
 * Base adapter for a vertical list of rows, each holding a nested list. Rows can be any objects.
 * Each row's inner adapter is created on demand, cached by id, and all nested lists share one view
 * pool. Subclasses supply createRowAdapter and the binding of each row.
 */
package rows

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.core.layoutInflater
import com.welbera.androidiptv.databinding.ItemRowBinding
import main.BaseViewHolder

/** Rows of items: a title over a row of its own, whose adapter createRowAdapter makes once per row. */
abstract class RowAdapter : RecyclerView.Adapter<RowAdapter.RowViewHolder>() {
    private var items: List<Any> = emptyList()
    /**
     * Cached by row id and never cleared, so setItems keeps the adapter of any id that reappears,
     * along with that adapter's current contents.
     */
    private val rowAdapters = HashMap<Int, RecyclerView.Adapter<out RecyclerView.ViewHolder>>()
    /** Shared by the rows' lists, which reuse each other's item views. */
    val recycledViewPool = RecyclerView.RecycledViewPool()

    fun setItems(list: List<Any>) {
        items = list
        // The whole list is redrawn on every change; there is no diffing.
        notifyDataSetChanged()
    }

    fun getItem(position: Int): Any? = items.getOrNull(position)

    /** The adapter of the row with that id. */
    fun getRowAdapter(id: Int) = rowAdapters.getOrPut(id) { createRowAdapter(getItemViewType(0)) }

    abstract fun createRowAdapter(type: Int): RecyclerView.Adapter<out RecyclerView.ViewHolder>

    override fun getItemCount() = items.size

    /**
     * Each row inflates item_row; filling it in is left to the subclass's onBindViewHolder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        RowViewHolder(ItemRowBinding.inflate(parent.layoutInflater, parent, false))

    class RowViewHolder(val binding: ItemRowBinding) : BaseViewHolder(binding.root)
}
