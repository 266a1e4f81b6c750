/*
 * Builds rows of sports events: each SportsRow gets a title and a horizontal list backed by a
 * SportsEventAdapter, and every inner adapter it creates receives this adapter's listeners.
 */
package sports.events

import androidx.recyclerview.widget.RecyclerView
import com.welbera.dataprovider.models.SportsEvent
import items.SportsRow
import rows.RowAdapter

class SportsRowAdapter
    : RowAdapter() {

    var onFocusListener: ((position: Int, item: SportsEvent) -> Unit)? = null
    var onClickListener: ((position: Int, item: SportsEvent) -> Unit)? = null

    var onLongClickListener: ((position: Int, item: SportsEvent) -> Unit)? = null

    override fun createRowAdapter(type: Int): RecyclerView.Adapter<out RecyclerView.ViewHolder>
            = SportsEventAdapter().apply {
        // Listener values are copied when the inner adapter is created, so they must be set before
        // that; later assignments don't reach inner adapters that already exist.
        onFocusListener = this@SportsRowAdapter.onFocusListener
        onClickListener = this@SportsRowAdapter.onClickListener
        onLongClickListener = this@SportsRowAdapter.onLongClickListener
    }

    override fun onBindViewHolder(holder: RowAdapter.RowViewHolder, position: Int) {
        (getItem(position) as? SportsRow)?.let {
            holder.binding.apply {
                title.setText(it.title)
                rowList.apply {
                    // A shared pool lets item views be reused across rows.
                    setRecycledViewPool(this@SportsRowAdapter.recycledViewPool)
                    val adapter = getRowAdapter(it.id)
                    isLoopable = true
                    setAdapter(adapter)
                    windowAlignment = 0
                    windowAlignmentOffsetPercent = 17f
                    setWindowAlignmentPreferKeyLineOverLowEdge(true)
                }

            }
        }
    }
}
