/*
 * Binds paged recordings to plain text rows and forwards focus, click and long-press to listeners
 * that the screen sets; until a listener is set, it does nothing.
 */
package app.recordinglist

import android.view.ViewGroup
import android.widget.TextView
import androidx.paging.PagedListAdapter
import app.theme.formatTime
import app.adapters.textRow
import com.welbera.recording.db.Recording
import diff.ItemDiffCallback
import main.BaseViewHolder

/** The recordings list: a row a recording, with its time; focus selects it, a click plays it, holding it opens its options. */
class RecordingsAdapter : PagedListAdapter<Recording, BaseViewHolder>(ItemDiffCallback()) {
    private var onClick: (Recording) -> Unit = {}
    private var onLongClick: (Recording) -> Unit = {}
    private var onSelected: (Recording) -> Unit = {}

    fun setOnRecordingClick(listener: (Recording) -> Unit) { onClick = listener }
    fun setOnRecordingLongClick(listener: (Recording) -> Unit) { onLongClick = listener }
    fun setOnRecordingSelected(listener: (Recording) -> Unit) { onSelected = listener }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = BaseViewHolder(textRow(parent))

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        // getItem can give null for a row not yet loaded; that row then shows no text and its
        // listeners do nothing.
        val recording = getItem(position)
        (holder.itemView as TextView).text = recording?.let { "${formatTime(it.startTime, "dd MMM, hh:mm a")}  ${it.title}" }
        // Listeners are set again on every bind, so a reused row always reports the recording it
        // now shows.
        holder.itemView.setOnFocusChangeListener { _, focused -> if (focused) recording?.let(onSelected) }
        holder.itemView.setOnClickListener { recording?.let(onClick) }
        // Returns true, consuming the long press, only when the row has a recording.
        holder.itemView.setOnLongClickListener { recording?.let(onLongClick) != null }
    }
}
