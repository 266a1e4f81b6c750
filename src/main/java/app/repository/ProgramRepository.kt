/*
 * Looks up the current program for a stream by asking ProgramDao on the IO dispatcher; the
 * nullable result allows for no program being found.
 */
package app.repository

import com.welbera.dataprovider.models.Program
import app.theme.SessionStore
import kotlinx.coroutines.Dispatchers
import dao.ProgramDao
import kotlinx.coroutines.withContext
import app.network.AuthInterceptor

class ProgramRepository(
    settings: SessionStore,
    authInterceptor: AuthInterceptor,
    private val programDao: ProgramDao
) : BaseRepository(settings, authInterceptor) {

    suspend fun currentProgramFor(streamId: String): Program? = withContext(Dispatchers.IO) {
        programDao.getCurrentProgram(streamId)
    }
}
