/*
 * Passes WorkManager's worker creation to the factory registered under the worker's class name. An
 * unregistered name returns null, so WorkManager falls back to its default creation.
 */
package worker

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters

/** WorkManager's factory: hands each worker class to its own factory. */
class AppWorkerFactory(private val factories: Map<String, WorkerFactory>) : androidx.work.WorkerFactory() {
    override fun createWorker(
        appContext: Context,
        workerClassName: String,
        workerParameters: WorkerParameters
    ): ListenableWorker? = factories[workerClassName]?.createWorker(appContext, workerParameters)
}
