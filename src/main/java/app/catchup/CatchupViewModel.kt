/*
 * A view model for the catchup screen that adds nothing of its own and passes the repositories,
 * settings and exception handler to `BaseViewModel`.
 */
package app.catchup

import app.base.BaseViewModel
import app.core.SettingsStore
import app.repository.FavoriteRepository
import app.repository.RemoteRepository
import kotlinx.coroutines.CoroutineExceptionHandler

class CatchupViewModel(
    remoteRepository: RemoteRepository,
    favoriteRepository: FavoriteRepository,
    settings: SettingsStore,
    handler: CoroutineExceptionHandler
) : BaseViewModel(remoteRepository, favoriteRepository, handler, settings = settings)
