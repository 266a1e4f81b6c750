/*
 * Passes two focus-out switches to the grid's layout manager. It looks up each setter by name with
 * two primitive boolean parameters and invokes it. If no layout manager is set yet, the call does
 * nothing and the setting is not kept for later, so call these after the grid has one.
 */
package com.welbera.androidiptv.views

import android.content.Context
import android.util.AttributeSet
import androidx.leanback.widget.VerticalGridView

/** A vertical grid whose edges can keep the focus in (its layout manager's focus-out settings). */
class OptionsGridView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : VerticalGridView(context, attrs) {

    /** Whether focus may leave through the front (top) and end (bottom) edge. */
    fun setFocusOutAllowed(throughFront: Boolean, throughEnd: Boolean) = layoutManagerCall("setFocusOutAllowed", throughFront, throughEnd)

    /** Whether focus may leave through the start and end side. */
    fun setFocusOutSideAllowed(throughStart: Boolean, throughEnd: Boolean) = layoutManagerCall("setFocusOutSideAllowed", throughStart, throughEnd)

    // Leanback's GridLayoutManager is not public: its public setters are reached by reflection.
    private fun layoutManagerCall(name: String, first: Boolean, second: Boolean) {
        // With no layout manager yet, this returns without applying or storing the values.
        val manager = layoutManager ?: return
        // getMethod finds public methods only and throws NoSuchMethodException when no match
        // exists. javaPrimitiveType selects the boolean signature rather than java.lang.Boolean.
        // isAccessible is needed because a public method declared on a non-public class otherwise
        // fails with IllegalAccessException.
        manager.javaClass.getMethod(name, Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType)
            .apply { isAccessible = true }
            .invoke(manager, first, second)
    }
}
