/*
 * Builds one worker type from its context and parameters. AppWorkerFactory looks this factory up
 * by worker class name, and it must always return a worker.
 */
package worker

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters

/** Builds one kind of worker with what it needs. */
interface WorkerFactory {
    fun createWorker(appContext: Context, params: WorkerParameters): ListenableWorker
}
