/*
 * Trims the query and wraps it in % wildcards before passing it to SearchDao, so " tv " becomes
 * "%tv%".
 */
package app.repository

import dao.SearchDao
import app.network.AuthInterceptor
import app.theme.SessionStore

class SearchRepository(
    settings: SessionStore,
    authInterceptor: AuthInterceptor,
    private val searchDao: SearchDao
) : BaseRepository(settings, authInterceptor) {

    fun search(query: String) = searchDao.search("%${query.trim()}%")
}
