/*
 * An on-screen keyboard view that inflates its key layout into itself and turns each key press
 * into one integer passed to a callback the caller sets. A single shared click listener is
 * attached to every button during construction. It maps the control buttons to Android KeyEvent
 * codes and other buttons to the character code of their label. Presses are dropped while
 * onKeyListener is null.
 */
package com.welbera.androidiptv.views

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import app.core.layoutInflater
import com.boxmasterqd.qd.R
import com.welbera.androidiptv.databinding.ViewKeyboardBinding

class KeyboardView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : FrameLayout(context, attrs, defStyle) {
    /**
     * Inflating through the binding does not attach the layout, so addView places its root as this
     * FrameLayout's child; this runs during property initialization, before init, so the buttons
     * exist when listeners are wired.
     */
    private val binding = ViewKeyboardBinding.inflate(layoutInflater).apply { addView(root) }

    // Special keys report their KeyEvent code, other keys the code of their first character
    private val keyClickListener = View.OnClickListener {
        // The listener is read at click time, so it may be assigned any time after construction;
        // with a null listener the safe call skips the whole when, so no code is computed.
        onKeyListener?.invoke(when(it.id) {
            R.id.btn_done -> KeyEvent.KEYCODE_ENTER
            R.id.btn_clear -> KeyEvent.KEYCODE_CLEAR
            R.id.btn_space -> KeyEvent.KEYCODE_SPACE
            // For the fallback, a button labelled "A" reports 65 and "@" reports 64; a view that
            // is not a TextView, or has null text, reports -1.
            R.id.btn_backspace -> KeyEvent.KEYCODE_DEL
            else -> (it as? TextView)?.text?.first()?.code ?: -1
        })
    }
    /**
     * Receives either a KeyEvent code or a character code, so handlers must tell the two ranges
     * apart.
     */
    var onKeyListener: ((Int) -> Unit)? = null

    /**
     * This block relies on keyClickListener being declared above it, since Kotlin initializes
     * properties and init blocks in declaration order.
     */
    init {
        binding.btn0.setOnClickListener(keyClickListener)
        binding.btn1.setOnClickListener(keyClickListener)
        binding.btn2.setOnClickListener(keyClickListener)
        binding.btn3.setOnClickListener(keyClickListener)
        binding.btn4.setOnClickListener(keyClickListener)
        binding.btn5.setOnClickListener(keyClickListener)
        binding.btn6.setOnClickListener(keyClickListener)
        binding.btn7.setOnClickListener(keyClickListener)
        binding.btn8.setOnClickListener(keyClickListener)
        binding.btn9.setOnClickListener(keyClickListener)
        binding.btnA.setOnClickListener(keyClickListener)
        binding.btnB.setOnClickListener(keyClickListener)
        binding.btnC.setOnClickListener(keyClickListener)
        binding.btnD.setOnClickListener(keyClickListener)
        binding.btnE.setOnClickListener(keyClickListener)
        binding.btnF.setOnClickListener(keyClickListener)
        binding.btnG.setOnClickListener(keyClickListener)
        binding.btnH.setOnClickListener(keyClickListener)
        binding.btnI.setOnClickListener(keyClickListener)
        binding.btnJ.setOnClickListener(keyClickListener)
        binding.btnK.setOnClickListener(keyClickListener)
        binding.btnL.setOnClickListener(keyClickListener)
        binding.btnM.setOnClickListener(keyClickListener)
        binding.btnN.setOnClickListener(keyClickListener)
        binding.btnO.setOnClickListener(keyClickListener)
        binding.btnP.setOnClickListener(keyClickListener)
        binding.btnQ.setOnClickListener(keyClickListener)
        binding.btnR.setOnClickListener(keyClickListener)
        binding.btnS.setOnClickListener(keyClickListener)
        binding.btnT.setOnClickListener(keyClickListener)
        binding.btnU.setOnClickListener(keyClickListener)
        binding.btnV.setOnClickListener(keyClickListener)
        binding.btnW.setOnClickListener(keyClickListener)
        binding.btnX.setOnClickListener(keyClickListener)
        binding.btnY.setOnClickListener(keyClickListener)
        binding.btnZ.setOnClickListener(keyClickListener)
        binding.btnDot.setOnClickListener(keyClickListener)
        binding.btnComma.setOnClickListener(keyClickListener)
        binding.btnQuestion.setOnClickListener(keyClickListener)
        binding.btnDash.setOnClickListener(keyClickListener)
        binding.btnExclamation.setOnClickListener(keyClickListener)
        binding.btnSpace.setOnClickListener(keyClickListener)
        binding.btnAt.setOnClickListener(keyClickListener)
        binding.btnBackspace.setOnClickListener(keyClickListener)
        binding.btnDone.setOnClickListener(keyClickListener)
        binding.btnClear.setOnClickListener(keyClickListener)
        // A button added to the layout reports nothing until it is registered here as well.
        binding.btnSlash.setOnClickListener(keyClickListener)
    }
}
