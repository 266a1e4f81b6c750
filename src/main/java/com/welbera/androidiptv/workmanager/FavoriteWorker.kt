/*
 * Background job that runs RemoteRepository.syncFavorites on the IO dispatcher and maps its
 * boolean outcome to a WorkManager result; the nested factory hands the same repository to each
 * FavoriteWorker it creates.
 */
package com.welbera.androidiptv.workmanager

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.repository.RemoteRepository
import worker.WorkerFactory

class FavoriteWorker(
    context: Context,
    workerParameters: WorkerParameters,
    private val remoteRepository: RemoteRepository
) : CoroutineWorker(context, workerParameters) {

    override suspend fun doWork(): Result {
        // Switching to Dispatchers.IO keeps the favorites sync off CoroutineWorker's default
        // dispatcher.
        return withContext(Dispatchers.IO) {
            // True marks the work done; false asks WorkManager to schedule another attempt.
            if (remoteRepository.syncFavorites()) return@withContext Result.success()
            else return@withContext Result.retry()
        }
    }

    class FavoriteWorkerFactory(
        private val remoteRepository: RemoteRepository
    ) : WorkerFactory {

        override fun createWorker(
            appContext: Context,
            params: WorkerParameters
        ): ListenableWorker {
            return FavoriteWorker(appContext, params, remoteRepository)
        }

    }
}
