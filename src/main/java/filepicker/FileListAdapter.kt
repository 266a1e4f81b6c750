/*
 * Shows files as rows labelled with each file's name and passes taps and long presses to listener
 * lambdas set from outside. A newly submitted list is diffed with ItemDiffCallback. Each bind sets
 * both handlers again, so a recycled row reports the file it now shows.
 */
package filepicker

import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import app.core.layoutInflater
import com.welbera.androidiptv.databinding.FileItemBinding
import diff.ItemDiffCallback
import java.io.File
import main.BaseViewHolder

class FileListAdapter: ListAdapter<File, FileListAdapter.FileViewHolder>(ItemDiffCallback()) {

    /**
     * The listener is read when the tap happens, so one assigned after rows are bound still
     * applies.
     */
    var clickListener: ((File) -> Unit)? = null
    var longClickListener: ((File) -> Unit)? = null
        private set

    inner class FileViewHolder(private val binding: FileItemBinding): BaseViewHolder(binding.root) {
        fun bind(item: File) {
            binding.root.setOnClickListener {
                clickListener?.invoke(item)
            }
            binding.root.setOnLongClickListener {
                longClickListener?.invoke(item)
                // Returning true consumes the long press, so no click fires after it.
                true
            }
            binding.title.text = item.name
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FileViewHolder {
        return FileViewHolder(FileItemBinding.inflate(parent.layoutInflater, parent, false))
    }

    override fun onBindViewHolder(holder: FileViewHolder, position: Int) {
        getItem(position)?.let { holder.bind(it) }
    }
}
