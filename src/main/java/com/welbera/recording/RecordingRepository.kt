/*
 * Wraps the recording DAO, running deletes and single lookups on the IO dispatcher.
 */
package com.welbera.recording

import android.content.Context
import com.welbera.recording.db.RecDatabase
import com.welbera.recording.db.Recording
import com.welbera.recording.db.RecordingDao
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

class RecordingRepository(private val context: Context) {
    /**
     * Opened on first use, so creating the repository leaves the database untouched.
     */
    private val dao: RecordingDao by lazy {
        RecDatabase.getDatabase(context).recordingDao()
    }

    fun all() = dao.all()

    fun allCompleted() = dao.getCompleted()

    suspend fun delete(recording: Recording) {
        withContext(Dispatchers.IO) {
            // The file goes before the row, and the row is deleted even when no file exists.
            val f = File(recording.path)
            if(f.exists()) {
                f.delete()
            }
            dao.delete(recording)
        }
    }

    suspend fun get(id: Int): Recording? {
        return withContext(Dispatchers.IO) {
            // Any lookup exception is printed and returned as null instead of propagating.
            try {
                dao.get(id)
            } catch (ex: Exception) {
                ex.printStackTrace()
                null
            }
        }
    }
}
