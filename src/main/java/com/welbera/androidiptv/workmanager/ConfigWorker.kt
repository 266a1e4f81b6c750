/*
 * Background job that asks AppRepository to refresh the configuration and turns the outcome into a
 * WorkManager result; the nested factory holds one repository and passes it into every
 * ConfigWorker it builds.
 */
package com.welbera.androidiptv.workmanager

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import app.repository.AppRepository
import worker.WorkerFactory

class ConfigWorker(
    context: Context,
    workerParameters: WorkerParameters,
    private val repository: AppRepository
): CoroutineWorker(context.applicationContext, workerParameters) {

    override suspend fun doWork(): Result {
        return try {
            // A null result counts as a failed update, so both a null and a thrown exception lead
            // to a retry rather than a failure.
            if (repository.updateConfig() != null) {
                Result.success()
            } else {
                Result.retry()
            }
        } catch (err: Exception) {
            err.printStackTrace()
            Result.retry()
        }
    }

    class ConfigWorkerFactory(private val repository: AppRepository): WorkerFactory {

        override fun createWorker(appContext: Context, params: WorkerParameters): ListenableWorker {
            return ConfigWorker(appContext, params, repository)
        }
    }
}
