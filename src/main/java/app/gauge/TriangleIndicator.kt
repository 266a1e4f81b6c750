package app.gauge

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Path
import android.graphics.Shader

/**
 * Indicator that draws a triangle
 */
class TriangleIndicator(context: Context) : Indicator<TriangleIndicator>(context) {
    private var path = Path()
    private var startY = 0F

    init {
        setSize(dp(25f))
    }

    /**
     * Draws the indicator on the canvas.
     *
     * @param canvas The canvas on which to draw the indicator.
     * @param degrees The rotation angle of the indicator in degrees.
     */
    override fun draw(canvas: Canvas, degrees: Float) {
        canvas.save()
        // The path is built pointing at the top of the view; adding 90° turns it so `degrees` uses
        // the canvas convention where 0° is three o'clock.
        canvas.rotate(degrees + 90f, centerX, centerY)
        canvas.drawPath(path, paint)
        canvas.restore()
    }

    /**
     * Calculates the height of the indicator.
     *
     * @return The height of the indicator.
     */
    override fun getIndicatorHeight(): Float {
        // This is measured from the top of the view down to the triangle's base.
        return startY + indicatorWidth
    }

    /**
     * Calculates the start Y position of the indicator.
     *
     * @return The start Y position of the indicator.
     */
    override fun getStartY(): Float {
        return startY
    }

    /**
     * Updates the path of the triangle and sets the gradient shader for the indicator color.
     */
    override fun updatePath() {
        // A fresh Path is built so earlier triangles are not kept.
        path = Path()
        // The apex sits 5dp inside the arc, e.g. padding 10 + arc width 30 + 5 = 45. This throws
        // if no speedometer is attached.
        startY = speedometer!!.padding + speedometer!!.speedometerWidth + dp(5f)
        path.moveTo(centerX, startY)
        path.lineTo(centerX - indicatorWidth, startY + indicatorWidth)
        path.lineTo(centerX + indicatorWidth, startY + indicatorWidth)
        path.moveTo(0f, 0f)
        // This is the same RGB at zero alpha, so the fill fades from solid at the apex to clear at
        // the base.
        val alphaColor = Color.argb(0, Color.red(color), Color.green(color), Color.blue(color))
        val gradient = LinearGradient(
            centerX,
            startY,
            centerX,
            startY + indicatorWidth,
            color,
            alphaColor,
            Shader.TileMode.CLAMP
        )
        paint.shader = gradient
    }
}
