package com.welbera.recording

import android.util.Log

import com.welbera.recording.db.Recording

import java.io.File

/**
 * An Abstraction for handling all Stream Recordings from the RecordingService.
 */
abstract class StreamRecorder {

    /**
     * RecordingService sets this in onCreate. It receives the recording id and whether the
     * recording completed.
     */
    var onFinishListener: ((id: Long, success: Boolean) -> Unit)? = null

    /**
     * Whether a stream is recording, or not.
     */
    var isRecording = false

    /**
     * A list of all the streams that are currently recording.
     */
    abstract val allRecordings: List<Long>

    protected abstract suspend fun record(recording: Recording): Long?

    /**
     * Stops recording a stream.
     */
    abstract fun stop(id: Long, success: Boolean = false)

    /**
     * Stops recording a stream.
     */
    abstract fun stop(recording: Recording)

    /**
     * Stops All the streams that are recording.
     */
    abstract fun stopAll()

    /**
     * Starts a Recording
     */
    suspend fun startRecording(recording: Recording): Long? {
        // An existing file at the path is replaced by an empty one. If it cannot be created the
        // result is -1, and record is never called.
        val file = File(recording.path)
        if(file.exists()) {
            file.delete()
        }
        val result = file.createNewFile()
        if(result) {
            Log.d("StreamRecorder", "startRecording: Starting Recording")
            return record(recording)
        }
        return -1
    }
}
