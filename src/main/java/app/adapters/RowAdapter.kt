package app.adapters

import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.boxmasterqd.qd.R
import com.welbera.dataprovider.models.SectionItem

/** A home row's items as cards: poster and title. */
class RowAdapter(
    private val onSelected: (Int, Any) -> Unit,
    private val onClicked: (Int, Any) -> Unit
) : RecyclerView.Adapter<RowAdapter.CardViewHolder>() {
    private var items: List<Any> = emptyList()

    fun setItems(list: List<Any>) {
        items = list
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardViewHolder {
        val resources = parent.resources
        val width = resources.getDimensionPixelSize(R.dimen._70sdp)
        val card = LinearLayout(parent.context).apply {
            orientation = LinearLayout.VERTICAL
            isFocusable = true
            setBackgroundResource(R.drawable.menu_background)
            val padding = resources.getDimensionPixelSize(R.dimen._3sdp)
            setPadding(padding, padding, padding, padding)
            layoutParams = ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT)
            addView(ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP },
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, resources.getDimensionPixelSize(R.dimen._90sdp)))
            addView(TextView(context).apply {
                maxLines = 1
                setTextColor(context.getColorStateList(R.color.button_text))
            })
        }
        return CardViewHolder(card)
    }

    override fun onBindViewHolder(holder: CardViewHolder, position: Int) = holder.bind(items[position])

    inner class CardViewHolder(private val card: LinearLayout) : RecyclerView.ViewHolder(card) {
        fun bind(item: Any) {
            val section = item as? SectionItem
            (card.getChildAt(0) as ImageView).load(section?.posterUrl) { placeholder(R.drawable.vertical_poster) }
            (card.getChildAt(1) as TextView).text = section?.title
            card.setOnFocusChangeListener { _, hasFocus -> if (hasFocus) onSelected(bindingAdapterPosition, item) }
            card.setOnClickListener { onClicked(bindingAdapterPosition, item) }
        }
    }
}
