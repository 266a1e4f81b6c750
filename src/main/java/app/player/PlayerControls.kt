/*
 * Builds the player's overlay in code from four white text views and a horizontal progress bar,
 * placed by gravity inside a frame. The title sits top left, the clock top right, and a bar along
 * the bottom holds playing time, progress and total time. Callers push already-formatted strings
 * and a percentage through the setters. The view does no timing or formatting of its own.
 */
package app.player

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.boxmasterqd.qd.R

/** The player's overlay: title and clock at the top, the progress and its times at the bottom. */
class PlayerControls(context: Context) : FrameLayout(context) {
    private val titleView = text(R.dimen._16sdp)
    private val clock = text(R.dimen._10sdp)
    private val playingTime = text(R.dimen._10sdp)
    private val totalTime = text(R.dimen._10sdp)
    /**
     * The bar's maximum is 100, so setProgress takes a percentage from 0 to 100; a value from
     * calculateProgress fits directly.
     */
    private val progress = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100 }

    var title: String?
        get() = titleView.text?.toString()
        set(value) { titleView.text = value }

    init {
        val margin = resources.getDimensionPixelSize(R.dimen._10sdp)
        addView(titleView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.START).apply { setMargins(margin, margin, margin, margin) })
        addView(clock, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END).apply { setMargins(margin, margin, margin, margin) })
        addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setBackgroundColor(Color.parseColor("#99000000"))
            setPadding(margin, margin, margin, margin)
            addView(playingTime)
            // Zero width with weight 1 lets the bar take whatever room the two time labels leave
            // between them.
            addView(progress, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply { setMargins(margin, 0, margin, 0) })
            addView(totalTime)
        }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
    }

    /**
     * The dimension is read already converted to pixels, so the size is set in px to avoid scaling
     * it a second time.
     */
    private fun text(size: Int) = TextView(context).apply {
        setTextColor(context.getColor(R.color.white))
        setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(size))
    }

    fun setPlayingTime(time: String) { playingTime.text = time }
    fun setTotalTime(time: String) { totalTime.text = time }
    fun setProgress(percent: Int) { progress.progress = percent }
    fun setCurrentTime(time: String) { clock.text = time }
}
