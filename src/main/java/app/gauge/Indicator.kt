/*
 * Base for the gauge's needle shapes. It keeps the paint, colour, width and the gauge it belongs
 * to, and rebuilds its path through updatePath whenever one of these changes, but only once it is
 * on a gauge.
 */
package app.gauge

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint

/** What points at the speed on a gauge; [SpeedView] draws it turned to the speed's angle. */
abstract class Indicator<T : Indicator<T>>(context: Context) {
    private val density = context.resources.displayMetrics.density
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    var color = Color.RED
        set(value) {
            field = value
            update()
        }
    var indicatorWidth = 0f
        private set
    /** The gauge it is on. */
    var speedometer: SpeedView? = null
        set(value) {
            field = value
            update()
        }
    /**
     * Half the gauge's size, or 0 before it is on one.
     */
    val centerX: Float get() = (speedometer?.width ?: 0) / 2f
    val centerY: Float get() = (speedometer?.height ?: 0) / 2f

    fun setSize(size: Float) {
        indicatorWidth = size
        update()
    }

    /**
     * Turns dp into pixels: 4 dp at density 2 gives 8.
     */
    fun dp(value: Float) = value * density

    /** Builds its shape again, for the gauge's size. */
    fun update() {
        if (speedometer != null) updatePath()
    }

    abstract fun draw(canvas: Canvas, degrees: Float)

    abstract fun getIndicatorHeight(): Float

    abstract fun getStartY(): Float

    protected abstract fun updatePath()
}
