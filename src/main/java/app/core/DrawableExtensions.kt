/*
 * Extension helpers that recolour shape drawables in place and return the same drawable so calls
 * can be chained. Both walk a LayerDrawable layer by layer, recursing into nested layers. At each
 * GradientDrawable they set the fill colour and stroke, or the gradient colours.
 */
package app.core

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import androidx.core.content.ContextCompat

fun Context.getColor(color: Int) = ContextCompat.getColor(this, color)

fun Drawable.applyTint(color: Int, strokeColor: Int, strokeWidth: Int): Drawable {
    when (this) {
        is LayerDrawable -> {
            for (i in 0 until numberOfLayers) {
                val layer = getDrawable(i)
                layer.applyTint(color, strokeColor, strokeWidth)
            }
        }
        is GradientDrawable -> {
            setColor(ColorStateList.valueOf(color))
            // setStroke takes the width first and then the colour, the reverse of the order in
            // this function's parameters.
            setStroke(strokeWidth, strokeColor)

        }
        else -> {
            TODO("Other drawables not implemented yet")
        }
    }

    return this
}

fun Drawable.applyGradientColors(
    startColor: Int,
    endColor: Int,
    color: Int
): Drawable {
    when (this) {
        is LayerDrawable -> {
            for (i in 0 until numberOfLayers) {
                val layer = getDrawable(i)
                layer.applyGradientColors(startColor, endColor, color)
            }
        }
        is GradientDrawable -> {
            // The array gives the gradient stops in order, so endColor sits in the middle and
            // color at the far end. The orientation the drawable already has is kept.
            colors = intArrayOf(startColor, endColor, color)
        }
        else -> {
            TODO("Other drawables not implemented yet")
        }
    }

    return this
}
