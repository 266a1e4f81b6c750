/*
 * Catches DPAD_RIGHT on key-down at the last item of a loopable row and moves the selection to
 * position 0, consuming the event. Key-ups, other keys and non-loopable rows take the normal
 * HorizontalGridView path.
 */
package com.welbera.androidiptv.views

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import androidx.leanback.widget.HorizontalGridView

/** A row of results; when loopable, RIGHT on the last one goes on to the first. */
class ResultsRowView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : HorizontalGridView(context, attrs) {
    var isLoopable = false

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // last is the index of the final item; for example, with 5 items last is 4, so RIGHT at
        // position 4 jumps to 0.
        val last = (adapter?.itemCount ?: 0) - 1
        if (isLoopable && event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && selectedPosition == last) {
            selectedPosition = 0
            return true
        }
        return super.dispatchKeyEvent(event)
    }
}
