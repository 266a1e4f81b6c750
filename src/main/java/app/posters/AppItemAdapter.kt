/*
 * Shows AppItem posters and names in a list, diffed by ItemDiffCallback. Each view holder reports
 * focus and clicks to the adapter's onItemFocus and onItemClick callbacks, which callers set and
 * which may stay null.
 */
package app.posters

import android.view.ViewGroup
import androidx.leanback.widget.FacetProvider
import androidx.leanback.widget.ItemAlignmentFacet
import androidx.recyclerview.widget.ListAdapter
import app.core.layoutInflater
import coil.Coil
import coil.request.ImageRequest
import com.welbera.androidiptv.databinding.AppItemBinding
import com.welbera.dataprovider.models.AppItem
import diff.ItemDiffCallback
import main.BaseViewHolder

class AppItemAdapter : ListAdapter<AppItem, AppItemAdapter.AppItemViewHolder>(ItemDiffCallback()) {

    var onItemFocus: ((AppItem) -> (Unit))? = null
    var onItemClick: ((AppItem) -> (Unit))? = null

    override fun onBindViewHolder(holder: AppItemViewHolder, position: Int) {
        val item = getItem(position)
        holder.bind(item)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppItemViewHolder {
        val binding = AppItemBinding.inflate(parent.layoutInflater, parent, false)
        return AppItemViewHolder(binding)
    }

    /**
     * Lets code outside the holders fire the click callback for a position, ignoring positions at
     * or past the end of the list.
     */
    fun dispatchItemClick(position: Int) {
        if (position < itemCount) onItemClick?.invoke(getItem(position))
    }

  inner class AppItemViewHolder(private val binding: AppItemBinding) : BaseViewHolder(binding.root), FacetProvider {

        /**
         * Listeners are set again on every bind because holders are recycled and must capture the
         * current item.
         */
        fun bind(item: AppItem?) {
            item ?: return

            binding.root.setOnFocusChangeListener { view, focus ->
                if (focus) {
                  onItemFocus?.invoke(item)
                }
            }

            binding.root.setOnClickListener { onItemClick?.invoke(item) }

            // Load the poster at a fixed 250x150 size
            val context = binding.imgPoster.context
            val imageLoader = Coil.imageLoader(context)
            val request = ImageRequest.Builder(context)
                .data(item.poster)
                .target(binding.imgPoster)
                .size(250, 150)
                .build()
            // The image request only queues here; the loader fills imgPoster when the image is
            // ready.
            imageLoader.enqueue(request)

            binding.title.text = item.name
        }

      /**
       * Returns a new ItemAlignmentFacet with default settings, whatever facet class is asked for.
       */
      override fun getFacet(facetClass: Class<*>): Any {
            return ItemAlignmentFacet()
        }
    }
}
