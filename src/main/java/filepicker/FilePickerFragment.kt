/*
 * A dialog for browsing directories and choosing one as the saved recording path. It starts at the
 * view model's saved path and keeps the directory being browsed in currentFile. Each navigation
 * action (row tap, parent, home) changes currentFile and then calls updateFileList, which submits
 * that directory's subdirectories to the adapter. Select writes the current path back through the
 * view model and dismisses the dialog, while cancel dismisses it without saving.
 */
package filepicker

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import app.core.autoCleared
import com.welbera.androidiptv.databinding.FilePickerFragmentBinding
import viewmodel.ViewModelFactory
import dialogs.BaseDialogFragment
import java.io.File

class FilePickerFragment(
    factory: ViewModelFactory,
    private val adapter: FileListAdapter
) : BaseDialogFragment() {

    private val viewModel by viewModels<FilePickerViewModel> { factory }

    private var binding by autoCleared<FilePickerFragmentBinding>()
    private var onFileSelected: ((Unit) -> Unit)? = null

    private var currentFile: File? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // This must be set before the updateFileList call at the end of this method, which shows
        // the first listing.
        currentFile = File(viewModel.getSavedPath())

        // Tapping a row descends into that directory. The listener is assigned again each time the
        // view is created.
        adapter.clickListener = {
            currentFile = it
            updateFileList()
        }

        binding.recyclerView.layoutManager = LinearLayoutManager(requireContext())
        binding.recyclerView.adapter = adapter

        binding.parentButton.setOnClickListener {
            // Update current file pointer to the parent of current file
            currentFile = currentFile?.parentFile
            // At the filesystem root parentFile is null, so currentFile becomes null and
            // updateFileList falls back to listing the saved path.
            updateFileList()
        }

        binding.selectButton.setOnClickListener {
            // Past the filesystem root, the saved path stays as it is.
            currentFile?.let { viewModel.setSavedPath(it.path) }
            onFileSelected?.invoke(Unit)
            dismiss()
        }

        binding.homeButton.setOnClickListener {
            // Update current file pointer to external storage
            currentFile = File(viewModel.getExternalStoragePath())
            updateFileList()
        }

        binding.cancelButton.setOnClickListener {
            dismissAllowingStateLoss()
        }


        updateFileList()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The binding must exist here because onViewCreated uses it right after this returns.
        binding = FilePickerFragmentBinding.inflate(inflater, container, false)
        return binding.root
    }

    private fun updateFileList() {
        // When currentFile is null, the saved path's directory is listed, yet pathText below shows
        // no path.
        val path = currentFile?.path ?: viewModel.getSavedPath()
        // Only subdirectories are listed. listFiles returns null for a path that is not a readable
        // directory, which yields an empty list.
        val fileListToSubmit = File(path).listFiles { file -> file.isDirectory }?.toList() ?: mutableListOf()
        adapter.submitList(fileListToSubmit)

        // Update text path
        binding.pathText.text = currentFile?.path
    }
}
