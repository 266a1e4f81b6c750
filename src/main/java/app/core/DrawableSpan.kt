/*
 * An inline text span that draws a given drawable, which may be null, in place of its characters.
 * getSize reports the drawable's right edge as the width and sets the font metrics so the
 * drawable's full height sits above the baseline. draw then shifts the canvas to line the drawable
 * up with the text. A null drawable takes no width and draws nothing.
 */
package app.core

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.text.style.DynamicDrawableSpan

class DrawableSpan(private val source: Drawable?) : DynamicDrawableSpan() {
    override fun draw(
        canvas: Canvas, text: CharSequence?, start: Int, end: Int,
        x: Float, top: Int, y: Int, bottom: Int, paint: Paint
    ) {
        val b = drawable
        canvas.save()

        // Division binds before subtraction. For example, take bottom 100, bounds ending at 40,
        // descent 10 and ascent -30. First 100 - 40/2 = 80. Then 80 - (10 - (-30)/2) = 80 - 25 =
        // 55, which becomes the y offset.
        var transY = bottom - (b?.bounds?.bottom ?: 0) / 2
        transY -= paint.fontMetricsInt.descent - paint.fontMetricsInt.ascent / 2

        canvas.translate(x, transY.toFloat())
        b?.draw(canvas)
        canvas.restore()
    }

    override fun getDrawable(): Drawable? {
        return source
    }

    override fun getSize(
        paint: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?
    ): Int {
        val rect = drawable?.bounds
        // The metrics are rewritten only when the layout passes them in. The line then reserves
        // the drawable's height above the baseline and nothing below it.
        fm?.let {
            val bottom = -(rect?.bottom ?: 0)
            it.ascent = bottom
            it.descent = 0
            it.top = bottom
            it.bottom = 0
        }
        return rect?.right ?: 0
    }
}
