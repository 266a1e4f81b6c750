/*
 * setSpeedAt clamps and stores the speed and asks for a redraw; onDraw turns that speed into a
 * sweep angle shared by the filled arc and the indicator. While trembling with a speed above 0,
 * each draw schedules the next one 100 ms later, and stop breaks that loop by removing the pending
 * redraw.
 */
package app.gauge

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.boxmasterqd.qd.R
import kotlin.random.Random

/**
 * A speed gauge: an arc from 0 to [maxSpeed] Mb/s, the part up to the speed in the accent colour,
 * the triangle indicator at the speed and the speed in figures. With tremble, the indicator
 * shakes a little around the speed, as a live measurement does.
 */
class SpeedView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    var maxSpeed = 100f
    val padding = resources.getDimension(R.dimen._10sdp)
    val speedometerWidth = resources.getDimension(R.dimen._8sdp)
    private var speed = 0f
    private var tremble = true
    private val arc = RectF()
    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = speedometerWidth; color = context.getColor(R.color.button_normal) }
    /**
     * Copies the track paint's stroke style and width, changing only the colour.
     */
    private val speedPaint = Paint(trackPaint).apply { color = context.getColor(R.color.accent) }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = context.getColor(R.color.white)
        textSize = resources.getDimension(R.dimen._16sdp)
        textAlign = Paint.Align.CENTER
    }
    private val indicator = TriangleIndicator(context).also {
        it.speedometer = this
        it.color = context.getColor(R.color.accent)
    }
    private val shake = Runnable { invalidate() }

    fun setSpeedAt(speed: Float) {
        this.speed = speed.coerceIn(0f, maxSpeed)
        invalidate()
    }

    fun setWithTremble(tremble: Boolean) {
        this.tremble = tremble
    }

    /** Stops the indicator's shaking. */
    fun stop() = removeCallbacks(shake)

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // The stroke is centred on the arc, so half its width is added to the padding to keep it
        // inside the view.
        val inset = padding + speedometerWidth / 2
        arc.set(inset, inset, w - inset, h - inset)
        indicator.update()
    }

    override fun onDraw(canvas: Canvas) {
        // The jitter lies between -0.5 and +0.5: a speed of 40 shows between 39.5 and 40.5,
        // clamped to the gauge's range.
        val shown = if (tremble && speed > 0) (speed + Random.nextFloat() - 0.5f).coerceIn(0f, maxSpeed) else speed
        // The sweep is the speed's share of 270 degrees, starting at 135 (lower left). For
        // example, 50 of 100 gives 135, which puts the indicator at 270, straight up.
        val sweep = 270f * shown / maxSpeed
        canvas.drawArc(arc, 135f, 270f, false, trackPaint)
        canvas.drawArc(arc, 135f, sweep, false, speedPaint)
        indicator.draw(canvas, 135f + sweep)
        canvas.drawText("%.2f Mb/s".format(shown), width / 2f, height * 0.8f, textPaint)
        if (tremble && speed > 0) postDelayed(shake, 100)
    }
}
