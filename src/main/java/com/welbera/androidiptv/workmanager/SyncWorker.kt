/*
 * Background job that runs a full SyncRepository sync and, once it completes, stores the current
 * time as the EPG update timestamp in SettingsStore; the nested factory injects the same
 * repository and settings store into every SyncWorker.
 */
package com.welbera.androidiptv.workmanager

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.bugsnag.android.Bugsnag
import app.core.SettingsStore
import app.repository.SyncRepository
import worker.WorkerFactory

class SyncWorker(
    context: Context,
    workerParameters: WorkerParameters,
    private val repository: SyncRepository,
    private val settings: SettingsStore
): CoroutineWorker(context.applicationContext, workerParameters) {

    override suspend fun doWork(): Result {
        return try {
            repository.sync()
            // This line runs only after sync returns without throwing, so the stored time marks
            // the last completed sync.
            settings.setEpgUpdate(System.currentTimeMillis())
            Result.success()
        } catch (err: Exception) {
            err.printStackTrace()
            // A failure is printed, sent to Bugsnag, and then retried instead of failing the work.
            Bugsnag.notify(err)
            Result.retry()
        }
    }

    class SyncWorkerFactory(
        private val repository: SyncRepository,
        private val settings: SettingsStore
    ): WorkerFactory {

        override fun createWorker(appContext: Context, params: WorkerParameters): ListenableWorker {
            return SyncWorker(appContext, params, repository, settings)
        }
    }
}
