/*
 * Base activity that themes inflated views and resources and reports connectivity changes.
 * onCreate installs an inflater factory and builds the theme before switching getResources to the
 * themed wrapper, and these steps must come before super.onCreate in this order. It also gives
 * subclasses the settings store and an announcement dialog that cannot be cancelled.
 */
package screens

import android.content.res.Resources
import android.os.Bundle
import android.view.LayoutInflater
import inflate.InterceptingFactory
import theme.ThemeAttributeInterceptor
import theme.ThemedContextWrapper
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.welbera.androidiptv.app.IPTVApplication
import app.core.SettingsStore
import app.core.activityComponent
import com.boxmasterqd.qd.R
import dialogs.AppDialog

abstract class BaseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Reading theme builds it now, while themed is false and getResources still returns the
        // activity's own resources.
        theme
        themed = true
        // Each view of a layout is made through the interceptors, which give it the theme's colours and
        // drawables; AppCompat makes its widgets.
        LayoutInflater.from(this).factory2 = InterceptingFactory(listOf(ThemeAttributeInterceptor())) { parent, name, context, attrs ->
            delegate.createView(parent, name, context, attrs!!)
        }
        // The factory is set before super.onCreate because a LayoutInflater accepts only one
        // factory, and AppCompat installs its own there when none is set. AppCompat's widgets are
        // still made through delegate.createView.
        super.onCreate(savedInstanceState)
        // Going offline, and back online, is told to the user.
        var wasOnline = true
        (application as IPTVApplication).online.observe(this) { online ->
            if (online != wasOnline) {
                // wasOnline starts true, so an initial online value shows nothing and only a
                // change shows a toast.
                Toast.makeText(this, if (online) R.string.online else R.string.offline, Toast.LENGTH_LONG).show()
                wasOnline = online
            }
        }
    }

    /** Whether the theme's resources (ThemedResources) serve the activity: once its own theme is made from its own. */
    private var themed = false

    /**
     * From the start of onCreate on, every resource lookup goes to the wrapper built on the
     * application context.
     */
    override fun getResources(): Resources =
        if (themed) ThemedContextWrapper.getOrCreate(applicationContext).resources else super.getResources()

    /**
     * Fetched from the activity's component on every call.
     */
    fun userConfigStore(): SettingsStore = activityComponent(this).settings()

    fun showAnnouncement(message: String, onDismiss: () -> Unit) {
        AppDialog.Builder(supportFragmentManager)
            .setCancelable(false)
            .setTitle(getString(R.string.announcement))
            .setMessage(message)
            .setPositiveButton(getString(android.R.string.ok)) { dialog, _ ->
                dialog?.dismiss()
                // Runs after the dismiss and only from the OK button, since the dialog cannot be
                // cancelled.
                onDismiss()
            }
            .show()
    }
}
