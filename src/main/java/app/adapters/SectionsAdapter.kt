/*
 * Shows the home screen as a vertical list of rows, each a title over a horizontal grid. A section
 * row uses its own RowAdapter, which outlives a reload of the sections. The apps row uses the
 * adapter given to setApps and always stays last. Selected positions are kept per section id and
 * applied whenever a row is bound.
 */
package app.adapters

import android.util.TypedValue
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.leanback.widget.HorizontalGridView
import androidx.recyclerview.widget.RecyclerView
import app.models.SectionRow
import app.section.SectionInfo
import com.boxmasterqd.qd.R

/** The home screen's sections, one titled row of items each. */
class SectionsAdapter : RecyclerView.Adapter<SectionsAdapter.RowViewHolder>() {
    private var rows: List<SectionRow> = emptyList()
    /**
     * Each RowAdapter calls through these fields, not through captured listeners, so a listener
     * set after the rows exist still reaches every row.
     */
    private var onSelected: (Int, Any) -> Unit = { _, _ -> }
    private var onClicked: (Int, Any) -> Unit = { _, _ -> }
    /**
     * Keyed by section id. A section with no entry starts at position 0.
     */
    private val positions = HashMap<Int, Int>()
    /**
     * Kept so that setItems, which rebuilds the rows, can append the apps row again.
     */
    private var appsRow: SectionRow? = null

    fun setOnItemSelected(listener: (Int, Any) -> Unit) {
        onSelected = listener
    }

    fun setOnItemClicked(listener: (Int, Any) -> Unit) {
        onClicked = listener
    }

    fun setItems(sections: List<SectionInfo>) {
        // A section shown before keeps its items.
        val old = rows.associateBy { it.id }
        // Example: rows for sections 1 and 2, then setItems with 2 and 3. Row 2 keeps its adapter
        // and items, row 3 gets a new empty RowAdapter, and row 1 is dropped.
        rows = sections.map {
            SectionRow(it.id, it.name, old[it.id]?.adapter ?: RowAdapter({ p, i -> onSelected(p, i) }, { p, i -> onClicked(p, i) }))
        } + listOfNotNull(appsRow)
        notifyDataSetChanged()
    }

    /** The apps' row, after the sections. */
    fun setApps(adapter: RecyclerView.Adapter<*>) {
        appsRow = SectionRow(APPS, "Apps", adapter)
        // Removes any earlier apps row before appending the new one, so exactly one apps row stays
        // at the end.
        rows = rows.filter { it.id != APPS } + appsRow!!
        notifyDataSetChanged()
    }

    /**
     * The rows themselves, as SectionRow values.
     */
    fun getItems(): List<Any> = rows

    /** The items' adapter of the row of that section. */
    fun getRowAdapter(sectionId: Int): Any? = rows.firstOrNull { it.id == sectionId }?.adapter

    /** Selects an item of the row of that section. */
    fun setRowPosition(sectionId: Int, position: Int) {
        // Only stored: it takes effect the next time that row is bound.
        positions[sectionId] = position
    }

    override fun getItemCount() = rows.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowViewHolder {
        val resources = parent.resources
        val row = LinearLayout(parent.context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            addView(TextView(context).apply {
                setTextColor(context.getColor(R.color.white))
                // The size is a pixel dimension, so it is set in px units, not sp.
                setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen._12sdp))
            })
            addView(HorizontalGridView(context).apply {
                setItemSpacing(resources.getDimensionPixelSize(R.dimen._6sdp))
                setHasFixedSize(false)
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, resources.getDimensionPixelSize(R.dimen._115sdp)))
        }
        return RowViewHolder(row)
    }

    override fun onBindViewHolder(holder: RowViewHolder, position: Int) = holder.bind(rows[position])

    companion object {
        // The id of the apps row, negative so that it is kept apart from section ids.
        const val APPS = -1
    }

    inner class RowViewHolder(private val row: LinearLayout) : RecyclerView.ViewHolder(row) {
        fun bind(section: SectionRow) {
            (row.getChildAt(0) as TextView).text = section.title
            (row.getChildAt(1) as HorizontalGridView).apply {
                adapter = section.adapter
                // Every bind restores the stored position, or 0, so a recycled row does not keep
                // another section's selection.
                selectedPosition = positions[section.id] ?: 0
            }
        }
    }
}
