/*
 * Builds a vertical column in code: a logo twice as wide as it is tall, then four TextViews styled
 * by their position. Callers fill each line and the logo separately, and call clear to empty all
 * of them between items.
 */
package com.welbera.androidiptv.views

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import coil.load
import com.boxmasterqd.qd.R

/** The details of the focused item: a logo and four lines (title, facts, description, a hint). */
class DetailsView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val logo = ImageView(context)
    /**
     * The style follows the index. Index 0 is large and white, indexes 1 and 3 take the secondary
     * colour, and index 2 wraps to three lines. For example, index 1: 1 % 2 == 1 gives
     * text_secondary, size _10sdp and one line.
     */
    private val lines = List(4) { index ->
        TextView(context).apply {
            setTextColor(context.getColor(if (index % 2 == 1) R.color.text_secondary else R.color.white))
            // getDimension already returns pixels, so the size is applied as COMPLEX_UNIT_PX to
            // avoid scaling it twice.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(if (index == 0) R.dimen._16sdp else R.dimen._10sdp))
            maxLines = if (index == 2) 3 else 1
        }
    }

    init {
        orientation = VERTICAL
        val size = resources.getDimensionPixelSize(R.dimen._40sdp)
        addView(logo, LayoutParams(size * 2, size))
        lines.forEach { addView(it) }
    }

    fun setLine1(text: String?) { lines[0].text = text }
    fun setLine2(text: String?) { lines[1].text = text }
    fun setLine3(text: String?) { lines[2].text = text }
    fun setLine4(text: String?) { lines[3].text = text }

    fun setLogo(url: String?) {
        logo.load(url)
    }

    fun clear() {
        lines.forEach { it.text = null }
        // The image is cleared directly on the ImageView, not through Coil.
        logo.setImageDrawable(null)
    }
}
