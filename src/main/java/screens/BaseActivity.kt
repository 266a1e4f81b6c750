package screens

import androidx.appcompat.app.AppCompatActivity
import app.core.SettingsStore
import app.core.activityComponent
import com.boxmasterqd.qd.R
import dialogs.AppDialog

abstract class BaseActivity : AppCompatActivity() {

    fun userConfigStore(): SettingsStore = activityComponent(this).settings()

    fun showAnnouncement(message: String, onDismiss: () -> Unit) {
        AppDialog.Builder(supportFragmentManager)
            .setCancelable(false)
            .setTitle(getString(R.string.announcement))
            .setMessage(message)
            .setPositiveButton(getString(android.R.string.ok)) { dialog, _ ->
                dialog?.dismiss()
                onDismiss()
            }
            .show()
    }
}
