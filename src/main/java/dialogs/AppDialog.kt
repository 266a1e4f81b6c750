/*
 * Shows an AlertDialog inside a DialogFragment, configured by a Builder that writes straight into
 * the fragment's fields before show().
 */
package dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentManager

/** A message with a title and up to two buttons. */
class AppDialog : BaseDialogFragment() {
    private var title: String? = null
    private var message: String? = null
    private var positive: Pair<String, (DialogInterface?, Int) -> Unit>? = null
    private var negative: Pair<String, (DialogInterface?, Int) -> Unit>? = null

    /**
     * A null title or message leaves that part out, and a button is added only when its pair was
     * set.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext()).setTitle(title).setMessage(message).apply {
            // The action receives the dialog interface and the clicked button's constant.
            positive?.let { (text, action) -> setPositiveButton(text) { d, which -> action(d, which) } }
            negative?.let { (text, action) -> setNegativeButton(text) { d, which -> action(d, which) } }
        }.create()

    /**
     * One Builder wraps one AppDialog created up front. Every setter changes that dialog and
     * returns the Builder for chaining.
     */
    class Builder(private val fragmentManager: FragmentManager) {
        private val dialog = AppDialog()

        fun setTitle(title: String) = apply { dialog.title = title }

        fun setMessage(message: String) = apply { dialog.message = message }

        fun setCancelable(cancelable: Boolean) = apply { dialog.isCancelable = cancelable }

        fun setPositiveButton(text: String, action: (DialogInterface?, Int) -> Unit) =
            apply { dialog.positive = text to action }

        fun setNegativeButton(text: String, action: (DialogInterface?, Int) -> Unit) =
            apply { dialog.negative = text to action }

        // Shows the dialog with no tag and returns the same dialog instance.
        fun show(): AppDialog = dialog.also { it.show(fragmentManager, null) }
    }
}
