/*
 * Shows the themes as poster cards with the thumbnail and the name. Each card captures the theme
 * it was bound to, reports it on focus and on click, and the grid's selection can be moved once
 * the adapter is attached.
 */
package app.adapters

import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.leanback.widget.BaseGridView
import androidx.recyclerview.widget.RecyclerView
import com.welbera.dataprovider.models.AppTheme
import main.BaseViewHolder

/** The themes grid: focus previews a theme, a click applies it. */
class ThemeAdapter : RecyclerView.Adapter<BaseViewHolder>() {
    private var themes: List<AppTheme> = emptyList()
    private var onSelected: (AppTheme) -> Unit = {}
    private var onChanged: (AppTheme) -> Unit = {}
    /**
     * Set on attach. setSelectedPosition works only when this is a BaseGridView and does nothing
     * before attach.
     */
    private var recycler: RecyclerView? = null

    fun setItemSelectionListener(listener: (AppTheme) -> Unit) { onSelected = listener }
    fun setThemeChangedListener(listener: (AppTheme) -> Unit) { onChanged = listener }

    fun setTheme(list: List<AppTheme>) {
        themes = list
        // The whole grid is redrawn for each new list.
        notifyDataSetChanged()
    }

    fun setSelectedPosition(position: Int) {
        (recycler as? BaseGridView)?.selectedPosition = position
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        recycler = recyclerView
    }

    override fun getItemCount() = themes.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = BaseViewHolder(posterCard(parent))

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        // Captured for the listeners below, so they report the theme shown at bind time.
        val theme = themes[position]
        (holder.itemView as LinearLayout).bindPoster(theme.thumbnailUrl, theme.name)
        holder.itemView.setOnFocusChangeListener { _, focused -> if (focused) onSelected(theme) }
        holder.itemView.setOnClickListener { onChanged(theme) }
    }
}
