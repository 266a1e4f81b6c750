/*
 * Serves app resources with theme overrides. Colors and drawables are first looked up by resource
 * entry name in the ThemeManifest from the current ThemeProvider; otherwise they come from the
 * bundled resources, and several drawables are rebuilt from bundled shapes tinted with the
 * possibly overridden theme colors. Tint colors are read through this instance, so manifest color
 * overrides flow into the generated drawables. Base drawables are loaded from original, which
 * keeps those loads from re-entering the overridden getDrawable. State-dependent drawables are
 * StateListDrawables with a focused entry and a wildcard fallback. With no provider set, or no
 * matching manifest entry, results fall back to the bundled resources.
 */
package theme

import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.StateListDrawable
import android.util.StateSet
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import app.core.applyGradientColors
import app.core.applyTint
import app.theme.ThemeProvider
import com.boxmasterqd.qd.R
import com.welbera.dataprovider.models.ThemeManifest
import java.io.File

/**
 * Shares the original's assets, display metrics and configuration, so super calls read the same
 * asset set under the same configuration.
 */
class ThemedResources(
    private val original: Resources,
    private var themeProvider: ThemeProvider? = null
) : Resources(original.assets, original.displayMetrics, original.configuration) {

    private fun transparentColor(theme: Theme?): Int {
        return getColorCompat(R.color.transparent, theme)
    }

    private fun accentColor(theme: Theme?): Int {
        return getColorCompat(R.color.accent, theme)
    }

    private fun blackColor(theme: Theme?): Int {
        return getColorCompat(R.color.black, theme)
    }

    private fun focusedButtonColor(theme: Theme?): Int {
        return getColorCompat(R.color.button_focused, theme)
    }

    /**
     * Builds a LayerDrawable whose first, lowest layer is the bundled glare drawable, with a
     * nested layer of a fixed color and then the given drawable drawn over it.
     */
    private fun addGlare(drawable: Drawable, theme: Theme?): Drawable {
        val glare = ResourcesCompat.getDrawable(original, R.drawable.glare, theme)
        return LayerDrawable(
            arrayOf(
                glare,
                LayerDrawable(
                    arrayOf(
                        ColorDrawable(Color.parseColor("#99CCCCCC")),
                        drawable
                    )
                )
            )
        )
    }

    private fun normalButtonColor(theme: Theme?): Int {
        return getColorCompat(R.color.button_normal, theme)
    }

    private fun textboxFocusedColor(theme: Theme?): Int {
        return getColorCompat(R.color.textbox_background_focused, theme)
    }

    private fun textboxNormalColor(theme: Theme?): Int {
        return getColorCompat(R.color.textbox_background_normal, theme)
    }

    private fun tintedBackground(resId: Int, theme: Theme?): Drawable? {
        return ResourcesCompat.getDrawable(original, resId, theme)?.applyGradientColors(
            getColorCompat(R.color.primary_dark, theme),
            getColorCompat(R.color.primary, theme),
            getColorCompat(R.color.primary_dark, theme)
        )
    }


    // Resolves colors through this instance so theme overrides apply
    private fun getColorCompat(baseResId: Int, theme: Theme?): Int {
        return ResourcesCompat.getColor(this, baseResId, theme)
    }

    private fun tintedDrawable(resId: Int, theme: Theme?): Drawable? {
        return ResourcesCompat.getDrawable(original, resId, theme)?.applyGradientColors(
            getColorCompat(R.color.primary_dark, theme),
            getColorCompat(R.color.primary, theme),
            getColorCompat(R.color.primary_dark, theme)
        )
    }

    /**
     * Returns null when no provider is set, which turns off every manifest lookup below.
     */
    private fun getThemeManifest(): ThemeManifest? {
        return themeProvider?.themeManifest()
    }

    /**
     * This is an inner class so it can load from original. It holds the bundled shape, its fill
     * and stroke colors, and a dimension resource for the border width.
     */
    inner class ThemedDrawableSpec(
        private val drawableRes: Int,
        private val fillColor: Int,
        private val strokeColor: Int,
        private val borderRes: Int
    ) {
        /**
         * Loads the bundled drawable and passes fill, stroke and the border, converted to whole
         * pixels, to applyTint. The result is null when the load yields null.
         */
        fun createDrawable(theme: Theme?): Drawable? =
            ResourcesCompat.getDrawable(original, drawableRes, theme)?.applyTint(
                fillColor,
                strokeColor,
                original.getDimensionPixelSize(borderRes)
            )
    }

    private fun stateSelector(
        normal: ThemedDrawableSpec,
        focused: ThemedDrawableSpec,
        theme: Theme?
    ): StateListDrawable {
        // StateListDrawable uses the first entry whose state set matches, so the focused entry
        // must be added before the wildcard. The other way round, the wildcard would match every
        // state and the focused look would never show.
        return StateListDrawable().apply {
            addState(
                intArrayOf(android.R.attr.state_focused),
                focused.createDrawable(theme)
            )
            addState(
                StateSet.WILD_CARD,
                normal.createDrawable(theme)
            )
        }
    }

    override fun getColor(id: Int): Int {
        // The entry name, for example accent for R.color.accent, is the key into the manifest's
        // colors map. A present value is returned as is; otherwise the bundled color is used. An
        // id with no entry makes getResourceEntryName throw Resources.NotFoundException.
        val themedResId = getResourceEntryName(id)
        val themeColor = getThemeManifest()?.colors?.get(themedResId)
        return themeColor ?: super.getColor(id)
    }

        override fun getColor(id: Int, theme: Theme?): Int {
        val themedResId = getResourceEntryName(id)
        val themeColor = getThemeManifest()?.colors?.get(themedResId)
        return themeColor ?: super.getColor(id, theme)
    }

    override fun getColorStateList(id: Int, theme: Theme?): ColorStateList {
        getResourceEntryName(id)
        // button_text_color is rebuilt in code. A view that is focused, pressed or selected gets
        // button_focused_text, and the empty state set, which matches any state, gives
        // button_normal_text. Rows are checked in order, so a view that is only pressed matches
        // the second row.
        return if (id == R.color.button_text_color) {
            val states = arrayOf(
                intArrayOf(android.R.attr.state_focused),
                intArrayOf(android.R.attr.state_pressed),
                intArrayOf(android.R.attr.state_selected),
                intArrayOf()
            )
            val colors = intArrayOf(
                getColorCompat(R.color.button_focused_text, theme),
                getColorCompat(R.color.button_focused_text, theme),
                getColorCompat(R.color.button_focused_text, theme),
                getColorCompat(R.color.button_normal_text, theme)
            )
            ColorStateList(states, colors)
        } else {
            // Any other id becomes a single-color list from the possibly overridden color, so
            // per-state colors in a bundled selector are not kept.
            ColorStateList.valueOf(getColorCompat(id, theme))
        }
    }

    override fun getDrawable(id: Int): Drawable? {
        // Delegates with a null theme, so both overloads share one lookup path.
        return getDrawable(id, null)
    }

    override fun getDrawable(id: Int, theme: Theme?): Drawable? {
        val themedResId = getResourceEntryName(id)
        // A manifest drawable keyed by the entry name takes priority. If there is none, or its
        // type is neither COLOR nor IMAGE, control falls through to the id-based cases below.
        val themedDrawable = getThemeManifest()?.drawables?.get(themedResId)

        themedDrawable?.type?.run {
            when (this) {
                ThemeManifest.DrawableItem.Type.COLOR -> {
                    // A null value gives -1, which as an ARGB color int has every bit set and
                    // draws opaque white. An unparsable string makes Color.parseColor throw
                    // IllegalArgumentException.
                    return ColorDrawable(themedDrawable.value?.toString()?.let { Color.parseColor(it) } ?: -1)
                }
                ThemeManifest.DrawableItem.Type.IMAGE -> {
                    // The image is looked for as a file inside the manifest's path directory,
                    // named by the item's value.
                    val bmpFile = File(
                        "${getThemeManifest()?.path}/${themedDrawable.value as String?}"
                    )
                    // When the file is missing or cannot be decoded, the tinted bundled drawable
                    // is used instead.
                    if (bmpFile.exists()) {
                        val bmp = BitmapFactory.decodeFile(bmpFile.absolutePath) ?: return tintedDrawable(id, theme)
                        if (id == R.drawable.main_background) {
                            // main_background is scaled with filtering to 800 by 488 pixels; other
                            // images keep their decoded size.
                            return BitmapDrawable(this@ThemedResources, Bitmap.createScaledBitmap(bmp, 800, 488, true))
                        }
                        return BitmapDrawable(this@ThemedResources, bmp)
                    }
                    return tintedDrawable(id, theme)
                }
                else -> {}
            }
        }

        // Without a manifest override, the listed ids are generated from bundled drawables and
        // theme colors, and any other id is loaded unchanged from original.
        return when (id) {
            R.drawable.main_background -> {
                tintedDrawable(id, theme)
            }

            R.drawable.navigation_background -> {
                tintedBackground(R.drawable.navigation_background, theme)
            }

            R.drawable.ic_pause_circular -> {
                (ResourcesCompat.getDrawable(original, R.drawable.ic_pause_circular, theme) as LayerDrawable).run {
                    findDrawableByLayerId(R.id.background)?.let {
                        DrawableCompat.setTint(it, getColorCompat(R.color.button_focused, theme))
                    }
                    this
                }
            }

            R.drawable.login_background -> {
                tintedBackground(R.drawable.login_background, theme)
            }

            // Special cases with StateListDrawable
            R.drawable.circular_button -> {
                // Both states use a transparent stroke with a 1sdp border; only the fill changes,
                // from button_normal to button_focused.
                stateSelector(
                    ThemedDrawableSpec(
                        R.drawable.circular_button_normal,
                        normalButtonColor(theme),
                        transparentColor(theme),
                        R.dimen._1sdp
                    ),
                    ThemedDrawableSpec(
                        R.drawable.circular_button_focused,
                        focusedButtonColor(theme),
                        transparentColor(theme),
                        R.dimen._1sdp
                    ),
                    theme
                )
            }

            R.drawable.edittext_bg -> {
                // Text boxes keep the accent stroke in both states and switch the fill between the
                // textbox normal and focused colors.
                stateSelector(
                    ThemedDrawableSpec(
                        R.drawable.edittext_normal,
                        textboxNormalColor(theme),
                        accentColor(theme),
                        R.dimen._1sdp
                    ),
                    ThemedDrawableSpec(
                        R.drawable.edittext_focused,
                        textboxFocusedColor(theme),
                        accentColor(theme),
                        R.dimen._1sdp
                    ),
                    theme
                )
            }

            R.drawable.button_background -> {
                // Focus changes the fill and also turns the transparent stroke into the accent
                // color, with menu_border as the width in both states.
                stateSelector(
                    ThemedDrawableSpec(
                        R.drawable.btn_normal,
                        normalButtonColor(theme),
                        transparentColor(theme),
                        R.dimen.menu_border
                    ),
                    ThemedDrawableSpec(
                        R.drawable.btn_focused,
                        focusedButtonColor(theme),
                        accentColor(theme),
                        R.dimen.menu_border
                    ),
                    theme
                )
            }

            R.drawable.item_selector -> {
                StateListDrawable().apply {
                    // The focused item is a tinted shape layered over the glare by addGlare. The
                    // normal item is transparent in both fill and stroke, so unfocused rows show
                    // what lies behind them.
                    addState(
                        intArrayOf(android.R.attr.state_focused),
                        ThemedDrawableSpec(
                            R.drawable.item_state_focused,
                            focusedButtonColor(theme),
                            accentColor(theme),
                            R.dimen.menu_border
                        ).createDrawable(theme)?.let { addGlare(it, theme) }
                    )
                    addState(
                        StateSet.WILD_CARD,
                        ThemedDrawableSpec(
                            R.drawable.item_state_normal,
                            transparentColor(theme),
                            transparentColor(theme),
                            R.dimen.menu_border
                        ).createDrawable(theme)
                    )
                }
            }

            R.drawable.multiscreen_item_selector -> {
                StateListDrawable().apply {
                    // Multiscreen tiles keep a black fill and mark focus through the stroke color,
                    // button_focused versus button_normal, plus the glare.
                    addState(
                        intArrayOf(android.R.attr.state_focused),
                        ThemedDrawableSpec(
                            R.drawable.multiscreen_item_focused,
                            blackColor(theme),
                            focusedButtonColor(theme),
                            R.dimen.multiscreen_border
                        ).createDrawable(theme)?.let { addGlare(it, theme) }
                    )
                    addState(
                        StateSet.WILD_CARD,
                        ThemedDrawableSpec(
                            R.drawable.multiscreen_item_normal,
                            blackColor(theme),
                            normalButtonColor(theme),
                            R.dimen.multiscreen_border
                        ).createDrawable(theme)
                    )
                }
            }

            else -> ResourcesCompat.getDrawable(original, id, theme)
        }
    }

    fun setConfigSelector(configSelector: ThemeProvider?) {
        // Passing null removes all overrides. Drawables and colors already handed out keep the
        // values they were built with; only later lookups see the new provider.
        themeProvider = configSelector
    }
}
