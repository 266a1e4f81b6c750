/*
 * Dialog fragment that previews an app theme: it gets the theme through its arguments, reads the
 * theme's manifest from a per-theme folder under the themes directory, and fills a list with the
 * manifest's preview files. A progress layout shows until the manifest is read, then the content
 * appears and the confirm button takes focus. Confirm and close only call the listeners the caller
 * set, passing the manifest or the dialog itself.
 */
package app.themes.preview

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import app.core.AppDirs
import app.core.autoCleared
import app.theme.ensureFile
import app.theme.readManifest
import app.themes.adapter.ThemePreviewAdapter
import com.welbera.androidiptv.databinding.ThemePreviewDialogBinding
import com.welbera.dataprovider.models.AppTheme
import com.welbera.dataprovider.models.ThemeManifest
import dialogs.BaseDialogFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File

class ThemePreviewDialog() : BaseDialogFragment() {
    constructor(appTheme: AppTheme) : this() {
        arguments = bundleOf("theme" to appTheme)
    }

    /** Kept in the arguments, so a dialog that the framework re-creates shows the same theme. */
    private val appTheme by lazy { requireArguments().getSerializable("theme") as AppTheme }

    private val themeCacheDir: File by lazy { AppDirs.getThemesDir(requireContext()) }

    /**
     * For example, a theme key "dark" gives the folder "dark" inside the themes directory.
     */
    private val themeDir by lazy { File(themeCacheDir, appTheme.key + "/") }
    /**
     * Assigned only inside the coroutine started in onViewCreated, after readManifest returns;
     * onConfirmClick reads it.
     */
    private lateinit var manifest: ThemeManifest
    private val adapter by lazy { ThemePreviewAdapter() }
    private var binding by autoCleared<ThemePreviewDialogBinding>()
    private var themeSelectedListener: ((ThemeManifest) -> Unit)? = null
    private var dismissListener: ((ThemePreviewDialog) -> Unit)? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        binding = ThemePreviewDialogBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.recyclerView.adapter = adapter

        binding.confirmButton.setOnClickListener(::onConfirmClick)
        binding.closeButton.setOnClickListener(::onCloseClick)

        lifecycleScope.launch(Dispatchers.Main) {
            binding.contentLayout.visibility = View.GONE
            binding.progressLayout.visibility = View.VISIBLE

            manifest = readManifest(appTheme, themeDir)
            binding.titleText.text = manifest.name
            // Each preview name is resolved against the theme folder, and ensureFile gets its
            // absolute path before the list reaches the adapter.
            adapter.setItems(manifest.previews.map {
                File(themeDir, it).also { file ->
                    ensureFile(file.absolutePath)
                }
            })

            binding.contentLayout.visibility = View.VISIBLE
            binding.progressLayout.visibility = View.GONE

            // Focus is requested only after the content layout is made visible again.
            binding.confirmButton.requestFocus()
        }
    }

    fun setDismissListener(listener: (ThemePreviewDialog) -> Unit) {
        this.dismissListener = listener
    }

    fun setThemeSelectedListener(listener: (ThemeManifest) -> Unit) {
        themeSelectedListener = listener
    }

    private fun onConfirmClick(v: View) {
        themeSelectedListener?.invoke(manifest)
    }

    /**
     * The dialog does not dismiss itself here; what happens on close is left to the dismiss
     * listener.
     */
    private fun onCloseClick(v: View) {
        dismissListener?.invoke(this)
    }
}
