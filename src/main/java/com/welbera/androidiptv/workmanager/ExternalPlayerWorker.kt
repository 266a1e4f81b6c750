/*
 * Background job that runs AppRepository.syncPlayers on the IO dispatcher and maps its boolean
 * outcome to a WorkManager result; the nested factory hands the same repository to each
 * ExternalPlayerWorker it creates.
 */
package com.welbera.androidiptv.workmanager

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.repository.AppRepository
import worker.WorkerFactory

class ExternalPlayerWorker(
    context: Context,
    workerParameters: WorkerParameters,
    private val appRepository: AppRepository
) : CoroutineWorker(context, workerParameters) {

    override suspend fun doWork(): Result {
        // Switching to Dispatchers.IO keeps the repository sync off CoroutineWorker's default
        // dispatcher.
        return withContext(Dispatchers.IO) {
            // True marks the work done; false asks WorkManager to schedule another attempt.
            if (appRepository.syncPlayers()) return@withContext Result.success()
            else return@withContext Result.retry()
        }
    }

    class ExternalPlayerWorkerFactory(
        private val remoteRepository: AppRepository
    ) : WorkerFactory {

        override fun createWorker(
            appContext: Context,
            params: WorkerParameters
        ): ListenableWorker {
            return ExternalPlayerWorker(appContext, params, remoteRepository)
        }

    }
}
