/*
 * Shows a list of image files as fixed-size, centre-cropped thumbnails loaded with Coil. setItems
 * replaces the whole list and redraws every row.
 */
package app.themes.adapter

import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.boxmasterqd.qd.R
import java.io.File

/** A theme's preview images. */
class ThemePreviewAdapter : RecyclerView.Adapter<ThemePreviewAdapter.PreviewViewHolder>() {
    private var items: List<File> = emptyList()

    fun setItems(files: List<File>) {
        items = files
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = PreviewViewHolder(ImageView(parent.context).apply {
        val resources = parent.resources
        // 160 by 90 keeps a 16:9 frame, and center crop fills it without bars.
        layoutParams = RecyclerView.LayoutParams(resources.getDimensionPixelSize(R.dimen._160sdp), resources.getDimensionPixelSize(R.dimen._90sdp))
        scaleType = ImageView.ScaleType.CENTER_CROP
    })

    override fun onBindViewHolder(holder: PreviewViewHolder, position: Int) {
        // Coil loads the file asynchronously and sets it on the view.
        holder.image.load(items[position])
    }

    class PreviewViewHolder(val image: ImageView) : RecyclerView.ViewHolder(image)
}
