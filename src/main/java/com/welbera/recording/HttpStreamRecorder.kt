/*
 * Fetches the recording's URL with OkHttp on the IO dispatcher and copies the body into the
 * recording's file until a deadline passes or the body ends. record() and stop() share two maps
 * keyed by recording id. calls holds the in-flight request so that stop() can cancel it. stopped
 * holds the result that stop() chose, and record() reports that result in place of its own.
 */
package com.welbera.recording

import com.welbera.recording.db.Recording
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

/**
 * The recorder that R.string.recording_class names: copies what the stream's URL serves into the
 * recording's file until the recording's duration has passed or the stream ends, then reports
 * the result. Stopping it ends the copy at once.
 */
class HttpStreamRecorder : StreamRecorder() {
    private val client = OkHttpClient()
    private val calls = ConcurrentHashMap<Long, Call>()
    /** The result that stop() gave each recording it ended. */
    private val stopped = ConcurrentHashMap<Long, Boolean>()

    override val allRecordings: List<Long> get() = calls.keys.toList()

    override suspend fun record(recording: Recording): Long? = withContext(Dispatchers.IO) {
        val id = recording.id.toLong()
        val call = client.newCall(Request.Builder().url(recording.url).build())
        calls[id] = call
        isRecording = true
        // duration is in seconds, so a 60-second recording stops copying 60,000 ms after this
        // line.
        val end = System.currentTimeMillis() + recording.duration * 1000
        val success = try {
            // A non-successful response short-circuits the &&, so no file is opened and the result
            // is false.
            call.execute().use { response ->
                response.isSuccessful && FileOutputStream(recording.path).use { out ->
                    val input = response.body!!.byteStream()
                    val buffer = ByteArray(8192)
                    var read = input.read(buffer)
                    while (read >= 0 && System.currentTimeMillis() < end) {
                        out.write(buffer, 0, read)
                        read = input.read(buffer)
                    }
                    true
                }
            }
        } catch (e: IOException) {
            false
        }
        calls.remove(id)
        isRecording = calls.isNotEmpty()
        onFinishListener?.invoke(id, stopped.remove(id) ?: success)
        id
    }

    override fun stop(id: Long, success: Boolean) {
        stopped[id] = success
        // When this id has no running call, the given result is reported at once and the entry
        // just stored is dropped.
        calls[id]?.cancel() ?: run {
            stopped.remove(id)
            onFinishListener?.invoke(id, success)
        }
    }

    override fun stop(recording: Recording) = stop(recording.id.toLong())

    override fun stopAll() = allRecordings.forEach { stop(it, true) }
}
