/*
 * Shows paged search results in two row layouts, a poster for most results and an icon with title
 * for "live" results, and reports focus, click and long-press to the owner. getItemViewType picks
 * the layout from the item's type, onCreateViewHolder inflates the matching holder, and
 * onBindViewHolder binds through SearchItemBinder so it need not know which holder it has. Rows
 * without data, such as paging placeholders, get a default drawable and are made unfocusable. Both
 * holders enlarge the focused row to 105% and read the adapter's listeners when an event fires.
 */
package search

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.core.layoutInflater
import coil.load
import com.boxmasterqd.qd.R
import com.welbera.dataprovider.models.SearchResult
import com.welbera.androidiptv.databinding.SearchIconItemBinding
import com.welbera.androidiptv.databinding.SearchPosterItemBinding
import diff.ItemDiffCallback
import main.BaseViewHolder

class SearchAdapter : PagedListAdapter<SearchResult, RecyclerView.ViewHolder>(ItemDiffCallback()) {

    /**
     * The view holders only ever pass non-null items.
     */
    var focusListener: ((SearchResult) -> Unit)? = null
    var clickListener: ((SearchResult) -> Unit)? = null
    /**
     * Takes a nullable result, though both holders check for null before calling it.
     */
    var longClickListener: ((SearchResult?) -> Unit)? = null

    /**
     * Returns 0 while the list is empty or not yet set, 2 for a result whose type is "live", and 1
     * for any other result, including a null placeholder row.
     */
    override fun getItemViewType(position: Int): Int {
        return if (!currentList.isNullOrEmpty()) {
            when (getItem(position)?.type) {
                "live" -> 2
                else -> 1
            }
        } else {
            0
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as? SearchItemBinder)?.bind(getItem(position))
    }

    /** A row being removed has no position, and is treated as a row without data. */
    private fun itemAt(position: Int) = if (position == RecyclerView.NO_POSITION) null else getItem(position)

    /**
     * Only type 1 gets the poster layout; types 0 and 2 both get the icon layout, so a "live"
     * result shows its icon and title.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == 1) {
            SearchPosterViewHolder(
                SearchPosterItemBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent,
                    false
                )
            )
        } else {
            SearchIconViewHolder(
                SearchIconItemBinding.inflate(
                    parent.layoutInflater,
                    parent,
                    false
                )
            )
        }
    }


    /**
     * Lets onBindViewHolder bind either holder, including with a null item, through a single call
     * after a safe cast.
     */
    interface SearchItemBinder {
        fun bind(result: SearchResult?)
    }

    inner class SearchPosterViewHolder(private val binding: SearchPosterItemBinding) :
        BaseViewHolder(binding.root), SearchItemBinder {

        init {
            binding.apply {
                // A row with no item at this moment, for example one being removed, neither scales
                // nor reports focus.
                root.setOnFocusChangeListener { _, hasFocus ->
                    val item = itemAt(adapterPosition)
                    if (item == null)
                        return@setOnFocusChangeListener
                    if (hasFocus) {
                        root.scaleX = 1.05F
                        root.scaleY = 1.05F
                        focusListener?.invoke(item)
                    } else {
                        root.scaleX = 1f
                        root.scaleY = 1f
                    }
                }
                root.apply {
                    setOnClickListener {
                        val item = getItem(adapterPosition)
                        if (item != null)
                            clickListener?.invoke(item)
                    }
                    // Returning true consumes the long press, so the click listener does not also
                    // fire for it.
                    setOnLongClickListener {
                        val item = getItem(adapterPosition)
                        if (item != null)
                            longClickListener?.invoke(item)
                        true
                    }
                }
            }
        }

        override fun bind(result: SearchResult?) {
            if (result != null) {
                // Only rows with data can take focus, so D-pad navigation passes over placeholder
                // rows.
                binding.root.isFocusable = true
                binding.imgPoster.load(result.image) {
                    error(R.drawable.vertical_poster)
                    placeholder(R.drawable.vertical_poster)
                    // Poster images are requested at 200x300; the icon holder asks for 200x200.
                    size(200, 300)
                }
            } else {
                binding.root.isFocusable = false
                binding.imgPoster.load(R.drawable.vertical_poster) {
                    size(200, 300)
                }
            }
        }
    }

    inner class SearchIconViewHolder(private val binding: SearchIconItemBinding) :
        BaseViewHolder(binding.root),
        SearchItemBinder {

        /**
         * Same focus, click and long-press handling as the poster holder, applied to the icon
         * layout.
         */
        init {
            binding.apply {
                root.setOnFocusChangeListener { _, hasFocus ->
                    val item = itemAt(adapterPosition)
                    if (item == null)
                        return@setOnFocusChangeListener
                    if (hasFocus) {
                        root.scaleX = 1.05F
                        root.scaleY = 1.05F
                        focusListener?.invoke(item)
                    } else {
                        root.scaleX = 1f
                        root.scaleY = 1f
                    }
                }
                root.apply {
                    setOnClickListener {
                        val item = getItem(adapterPosition)
                        if (item != null)
                            clickListener?.invoke(item)
                    }
                    setOnLongClickListener {
                        val item = getItem(adapterPosition)
                        if (item != null)
                            longClickListener?.invoke(item)
                        true
                    }
                }
            }
        }

        override fun bind(result: SearchResult?) {
            if (result != null) {
                binding.root.isFocusable = true
                binding.imgIcon.load(result.image) {
                    error(R.drawable.vertical_poster)
                    placeholder(R.drawable.vertical_poster)
                    size(200, 200)
                }
                binding.title.text = result.title
            } else {
                binding.root.isFocusable = false
                binding.imgIcon.load(R.drawable.vertical_poster)
            }
        }

    }
}
