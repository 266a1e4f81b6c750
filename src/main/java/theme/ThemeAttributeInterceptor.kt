/*
 * Re-applies a fixed set of theme-related XML attributes to each view after the rest of the
 * inflation chain has built it. The chain produces the view first. The view's attributes are then
 * read three times, against the ThemedView, EPGViewer and IconView styleables. For every attribute
 * that names a resource, the resource is resolved again through the inflation context and set on
 * the view. Each setter is guarded by a type check, so an attribute on a view of the wrong type is
 * read but ignored.
 */
package theme

import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.core.content.ContextCompat
import app.theme.log
import com.boxmasterqd.qd.R
import com.welbera.androidiptv.views.IconView
import com.welbera.epg.EPGViewer
import inflate.Interceptor
import inflate.InflateResult

class ThemeAttributeInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): InflateResult {
        // The chain must run first: only the returned result carries the created view, its context
        // and the raw attribute set that is read again below.
        val result = chain.proceed(chain.request())

        if (result.view?.id == R.id.menu_parent) {
            log("Found It")
        }


        // When result.view is null, every setter below is skipped, but the attributes are still
        // read and each typed array is still recycled.
        result.context.obtainStyledAttributes(
            result.attrs,
            R.styleable.ThemedView,
            0, 0
        ).run {
            // getResourceId returns the -1 default both when the attribute is absent and when it
            // holds a literal instead of a resource reference, so only referenced values are
            // re-applied. ContextCompat resolves them with the inflation context, so that
            // context's Resources decide the final value.
            val bgResId = getResourceId(R.styleable.ThemedView_android_background, -1)
            if (bgResId != -1) {
                result.view?.background = ContextCompat.getDrawable(result.context, bgResId)
            }

            val srcResId = getResourceId(R.styleable.ThemedView_android_src, -1)
            if (srcResId != -1) {
                (result.view as? ImageView)?.setImageDrawable(
                    ContextCompat.getDrawable(
                        result.context,
                        srcResId
                    )
                )
            }

            val colorResId = getResourceId(R.styleable.ThemedView_android_textColor, -1)
            // The color is loaded as a ColorStateList, so a selector resource keeps its per-state
            // colors.
            if (colorResId != -1 && result.view is TextView) {
                (result.view as? TextView)?.setTextColor(
                    ContextCompat.getColorStateList(result.context, colorResId)
                )
            }

            val hintResId = getResourceId(R.styleable.ThemedView_android_textColorHint, -1)
            if (hintResId != -1 && result.view is TextView) {
                (result.view as? TextView)?.setHintTextColor(
                    ContextCompat.getColorStateList(result.context, hintResId)
                )
            }

            val thumbResId = getResourceId(R.styleable.ThemedView_android_thumb, -1)
            if (thumbResId != -1) {
                (result.view as? AppCompatSeekBar)?.thumb =
                    ContextCompat.getDrawable(result.context, thumbResId)

            }

            val tintColorRes = getResourceId(R.styleable.ThemedView_android_progressTint, -1)
            if (tintColorRes != -1) {
                (result.view as? ProgressBar)?.progressTintList =
                    ContextCompat.getColorStateList(result.context, tintColorRes)
            }

            val indeterminateTintColorRes =
                getResourceId(R.styleable.ThemedView_android_indeterminateTint, -1)
            if (indeterminateTintColorRes != -1) {
                (result.view as? ProgressBar)?.indeterminateTintList =
                    ContextCompat.getColorStateList(result.context, indeterminateTintColorRes)
            }

            // Each TypedArray is recycled once its reads are done and must not be read after this.
            recycle()
        }

        // handle EPGViewer event layout background and text colors
        result.context.obtainStyledAttributes(
            result.attrs,
            R.styleable.EPGViewer,
            0, 0
        ).run {
            // The EPGViewer setters take a single resolved color int from getColor, not a state
            // list.
            if (result.view is EPGViewer) {
                val bgSelected = getResourceId(R.styleable.EPGViewer_epgviewer_eventlayoutBackgroundselected, -1)
                val txtColor = getResourceId(R.styleable.EPGViewer_epgviewer_eventlayoutTextColor, -1)
                if (bgSelected != -1) {
                    (result.view as? EPGViewer)?.let { viewer ->
                        viewer.setEventLayoutBackgroundSelected(ContextCompat.getColor(result.context, bgSelected))
                    }
                }
                if (txtColor != -1) {
                    (result.view as? EPGViewer)?.let { viewer ->
                        viewer.setEventLayoutTextColor(ContextCompat.getColor(result.context, txtColor))
                    }
                }
            }
            recycle()
        }

        // handle IconView color attribute
        result.context.obtainStyledAttributes(
            result.attrs,
            R.styleable.IconView,
            0, 0
        ).run {
            val iconColorRes = getResourceId(R.styleable.IconView_iconColor, -1)
            if (iconColorRes != -1) {
                (result.view as? IconView)?.let { iconView ->
                    iconView.setColor(ContextCompat.getColorStateList(result.context, iconColorRes))
                }
            }
            recycle()
        }

        // The same result object is returned, with its view changed in place.
        return result
    }
}
