/*
 * Tints its drawable with the ColorStateList passed in, through imageTintList; passing null
 * removes the tint.
 */
package com.welbera.androidiptv.views

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/** An icon drawn in a colour of its own (its iconColor), which a theme can change. */
class IconView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs) {
    fun setColor(color: ColorStateList?) {
        imageTintList = color
    }
}
