/*
 * Combines an EditText with a KeyboardView whose key codes become edits of the field. Delete drops
 * the last character, clear empties the field, space and other codes append text, and enter moves
 * focus to the right. Every change, typed or from the keyboard, reaches the text listener through
 * doAfterTextChanged. A global focus listener, registered only while the view is attached, reports
 * when focus enters or leaves this view's subtree, and only when that state changes.
 */
package com.welbera.androidiptv.views

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.widget.EditText
import android.widget.LinearLayout
import androidx.core.widget.doAfterTextChanged
import app.core.isDescendantOf
import com.boxmasterqd.qd.R

/**
 * The search field above its on-screen keyboard: reports the text as it changes, and whether the
 * focus is on the field or its keyboard.
 */
class SearchInputView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val field = EditText(context, null, 0, R.style.TextBox).apply { setHint(R.string.search_hint) }
    private val keyboard = KeyboardView(context)
    /**
     * The no-op defaults let the field and the focus watcher fire safely before any listener is
     * set.
     */
    private var onTextChanged: (String) -> Unit = {}
    private var focusListener: (Boolean) -> Unit = {}
    /**
     * Last reported state; focusListener is called only when a new focus change differs from it.
     */
    private var hasFocusInside = false
    /** Asked before listening to the microphone: whether the app may record audio. */
    private var checkPermission: () -> Boolean = { false }

    init {
        orientation = VERTICAL
        addView(field, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(keyboard, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        field.doAfterTextChanged { onTextChanged(it.toString()) }
        // Codes other than the four handled ones become a character by their numeric value through
        // code.toChar(), not through any key map.
        keyboard.onKeyListener = { code ->
            when (code) {
                // dropLast on an empty field gives empty text, so DEL on an empty field leaves it
                // empty.
                KeyEvent.KEYCODE_DEL -> field.setText(field.text.dropLast(1))
                KeyEvent.KEYCODE_CLEAR -> field.setText("")
                KeyEvent.KEYCODE_SPACE -> field.append(" ")
                // If no focusable view lies to the right of this layout, focusSearch returns null
                // and nothing happens.
                KeyEvent.KEYCODE_ENTER -> focusSearch(FOCUS_RIGHT)?.requestFocus()
                else -> field.append(code.toChar().toString())
            }
        }
    }

    /**
     * Runs for every focus change in the window. inside is true when the newly focused view passes
     * isDescendantOf(this), and false when focus is cleared to null.
     */
    private val focusWatcher = android.view.ViewTreeObserver.OnGlobalFocusChangeListener { _, focused ->
        val inside = focused != null && focused.isDescendantOf(this)
        if (inside != hasFocusInside) {
            hasFocusInside = inside
            focusListener(inside)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The listener is attached to the window's tree observer, so it is added on attach and
        // removed on detach; otherwise the tree would keep referencing this view.
        viewTreeObserver.addOnGlobalFocusChangeListener(focusWatcher)
    }

    override fun onDetachedFromWindow() {
        viewTreeObserver.removeOnGlobalFocusChangeListener(focusWatcher)
        super.onDetachedFromWindow()
    }

    fun setOnTextChanged(listener: (String) -> Unit) { onTextChanged = listener }
    fun setFocusListener(listener: (Boolean) -> Unit) { focusListener = listener }
    fun setCheckPermissionListener(listener: () -> Boolean) { checkPermission = listener }
}
