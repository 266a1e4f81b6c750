/*
 * Common DialogFragment base for the app's dialogs; it adds no behaviour of its own.
 */
package dialogs

import androidx.fragment.app.DialogFragment

abstract class BaseDialogFragment : DialogFragment()
