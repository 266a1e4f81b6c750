/*
 * Connects the file picker to SettingsStore by reading and writing the recording path, and
 * supplies the external storage root for the home button.
 */
package filepicker

import android.os.Environment
import androidx.lifecycle.ViewModel
import app.core.AppDirs
import app.core.SettingsStore

class FilePickerViewModel(
    private val settings: SettingsStore
) : ViewModel() {
    fun getExternalStoragePath(): String {
        return Environment.getExternalStorageDirectory().path
    }

    // Falls back to the default directory when no path has been saved
    fun getSavedPath(): String {
        // isBlank treats an empty or whitespace-only saved path as unset.
        return if (settings.recordingPath.isBlank()) {
            AppDirs.recordingsPath
        } else {
            settings.recordingPath
        }
    }

    fun setSavedPath(path: String) {
        settings.recordingPath = path
    }
}
