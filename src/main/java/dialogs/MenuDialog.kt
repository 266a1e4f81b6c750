/*
 * Builds a list dialog from menu items held in the fragment. Picking an item with no children
 * reports it to the listener, and picking an item with children opens another list of those
 * children.
 */
package dialogs

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import app.menu.MenuItem

/** A titled list of menu items; an item with items of its own opens them as a submenu. */
class MenuDialog : BaseDialogFragment() {
    private var title: String? = null
    private var items: List<MenuItem> = emptyList()
    private var listener: ((MenuItem) -> Unit)? = null

    fun setTitle(title: String) {
        this.title = title
    }

    fun setMenuItems(items: List<MenuItem>) {
        this.items = items
    }

    fun setOnMenuSelected(listener: (MenuItem) -> Unit) {
        this.listener = listener
    }

    /**
     * The title, items and listener are read here, when the dialog is made, so the setters must be
     * called before the fragment is shown.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = list(title, items)

    private fun list(title: String?, items: List<MenuItem>): AlertDialog =
        AlertDialog.Builder(requireContext()).setTitle(title)
            .setItems(items.map { it.title }.toTypedArray()) { _, which ->
                val item = items[which]
                val children = item.items
                // A null or empty child list marks a leaf. A submenu is a plain AlertDialog on the
                // same context, not another fragment, and it reports to the same listener.
                if (children.isNullOrEmpty()) listener?.invoke(item) else list(item.title, children).show()
            }.create()
}
