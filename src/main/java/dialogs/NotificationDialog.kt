/*
 * Wraps AppDialog to show a NotificationEvent with a single OK button that only dismisses the
 * dialog.
 */
package dialogs

import androidx.fragment.app.FragmentManager
import app.settings.NotificationEvent

/** Shows a notification: its title and message. */
object NotificationDialog {
    class Builder(private val fragmentManager: FragmentManager) {
        private var event: NotificationEvent? = null

        fun setNotification(event: NotificationEvent) = apply { this.event = event }

        /**
         * With no event set, the title and message are both empty strings.
         */
        fun show(): AppDialog = AppDialog.Builder(fragmentManager)
            .setTitle(event?.title.orEmpty())
            .setMessage(event?.message.orEmpty())
            .setPositiveButton("OK") { dialog, _ -> dialog?.dismiss() }
            .show()
    }
}
