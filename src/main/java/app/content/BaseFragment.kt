/*
 * Gives each content screen the details pane above the grid, built from one binding that lives as
 * long as the view. It also records whether the screen's data was loaded before. Apps are opened
 * or sent to their download page, and a confirmed theme is stored in the shared settings before
 * the activity is re-created.
 */
package app.content

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.core.autoCleared
import app.details.BaseDetailsFragment
import app.themes.preview.ThemePreviewDialog
import com.welbera.androidiptv.databinding.FragmentContentBinding
import com.welbera.androidiptv.views.DetailsView
import com.welbera.dataprovider.models.AppItem
import com.welbera.dataprovider.models.AppTheme
import viewmodel.ViewModelFactory

/**
 * A content screen: the details of the focused item above a grid, the main screen's shared view
 * model, and the details and menu logic of BaseDetailsFragment.
 */
abstract class BaseFragment(factory: ViewModelFactory) : BaseDetailsFragment(factory) {
    /**
     * Cleared when the view is destroyed, so it can be read only between onCreateView and
     * onDestroyView.
     */
    protected var binding by autoCleared<FragmentContentBinding>()
    override val detailsView: DetailsView get() = binding.details

    /** Whether this screen already loaded its data, before its view was last re-created. */
    private var dataLoaded = false

    fun isDataLoaded() = dataLoaded

    /** Selects the grid's item at that position. */
    fun selectPosition(position: Int) {
        // Needs the view, since binding throws outside it.
        binding.grid.selectedPosition = position
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentContentBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        // Set before super so it is recorded even if the parent's teardown throws.
        dataLoaded = true
        super.onDestroyView()
    }

    /** Opens the app when it is installed, else its download page. */
    fun openApp(app: AppItem) {
        // Null when the package name is missing or the app is not installed.
        val launch = app.packageName?.let { requireContext().packageManager.getLaunchIntentForPackage(it) }
        // Falls back to viewing the download link. With neither a launch intent nor a link,
        // nothing happens.
        val intent = launch ?: app.downloadUrl?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) } ?: return
        // Any failure to start, such as no app to view the link, is ignored.
        runCatching { startActivity(intent) }
    }

    /** Previews the theme; confirming it applies it to the app. */
    fun applyTheme(theme: AppTheme) {
        val dialog = ThemePreviewDialog(theme)
        // Closing the preview only dismisses it and leaves the theme unchanged.
        dialog.setDismissListener { it.dismiss() }
        dialog.setThemeSelectedListener { manifest ->
            mainViewModel.settings.selectedTheme = manifest
            dialog.dismiss()
            // The activity is re-created so that its screens are built again with the stored
            // theme.
            requireActivity().recreate()
        }
        dialog.show(childFragmentManager, null)
    }
}
