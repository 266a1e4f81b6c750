/*
 * Gives subclasses one call that copies the session store's current token into the auth
 * interceptor.
 */
package app.repository

import app.network.AuthInterceptor
import app.theme.SessionStore

abstract class BaseRepository(
    private val settings: SessionStore,
    private val authInterceptor: AuthInterceptor
) {
    protected fun applyStoredToken() {
        authInterceptor.setToken(settings.token)
    }
}
