/*
 * Decides a session's auth state by checking the stored token against the profile endpoint and,
 * when that call reports failure, falling back to a fresh login with the saved credentials. Both
 * paths set the interceptor's token before calling the API, write the server and any Active user
 * back to the session store, and map the user's status string to an AuthState. Any thrown
 * exception becomes AuthState.Error, and all API work runs on the IO dispatcher.
 */
package app.repository

import app.api.ApiService
import app.network.AuthInterceptor
import app.theme.AuthState
import app.theme.SessionStore
import app.theme.StringCipher
import com.welbera.dataprovider.models.AccessToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.joda.time.format.DateTimeFormat

class AuthRepository(
        private val settings: SessionStore,
        private val authInterceptor: AuthInterceptor,
        private val aes: StringCipher,
        private val appId: String,
        private val api: ApiService
) {

    suspend fun authorize(): AuthState {
        return withContext(Dispatchers.IO) {
            runCatching {
                // With no stored token there is nothing to verify, so no request is made; the
                // labeled return leaves withContext directly and skips getOrElse.
                val token = settings.token ?: return@withContext AuthState.NoToken
                authInterceptor.setToken(token)
                val authResponse = api.getProfile()
                if (authResponse.success) {
                    val profile = authResponse.data ?: return@withContext AuthState.Unknown
                    // The server is saved for every status, but the user only when Active, so a
                    // Blocked or Expired result leaves the earlier stored user in place.
                    settings.server = profile.server
                    return@withContext when (profile.user.status) {
                        "Active" -> {
                            settings.user = profile.user
                            AuthState.Active(profile.user)
                        }
                        "Blocked" -> AuthState.Blocked(profile.user)
                        "Expired" -> AuthState.Expired(profile.user)
                        else -> AuthState.Unknown
                    }
                } else {
                    // Profile request failed: log in again with the stored credentials
                    val user = settings.user ?: return@withContext AuthState.Unknown
                    // login catches its own exceptions, so its Failure or Error comes back
                    // unchanged.
                    return@withContext login(user.username, user.password)
                }
            }.getOrElse {
                it.printStackTrace()
                AuthState.Error
            }
        }
    }

    suspend fun login(username: String, password: String): AuthState {
        return withContext(Dispatchers.IO) {
            runCatching {
                // Clearing the token keeps the old one off the login request.
                authInterceptor.setToken(null)
                val response = api.login(
                    aes.encrypt(appId),
                    aes.encrypt(username),
                    aes.encrypt(password)
                )
                if (response.success) {
                    response.data!!.let { loginResponse ->
                        AccessToken().also {
                            it.accessToken = loginResponse.token
                            // The expiry text must match this pattern exactly; anything else
                            // throws and yields Error. Joda parses it in the default time zone.
                            it.expires =
                                DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").parseMillis(loginResponse.expires)
                            // If the response gives no type, "Bearer" is stored.
                            it.type = loginResponse.type ?: "Bearer"
                            // The token is stored before the status is checked, so it is kept even
                            // when the result is Blocked, Expired or Unknown.
                            settings.token = it
                        }
                        loginResponse.server?.also {
                            settings.server = it
                        }
                        loginResponse.user?.let {
                            when (it.status) {
                                "Active" -> {
                                    settings.user = it
                                    AuthState.Active(it)
                                }
                                "Blocked" -> AuthState.Blocked(it)
                                "Expired" -> AuthState.Expired(it)
                                else -> AuthState.Unknown
                            }
                        } ?: AuthState.Unknown
                    }
                } else {
                    // A non-success reply yields Failure, kept apart from Error, which marks a
                    // thrown exception.
                    AuthState.Failure
                }
            }.getOrElse {
                it.printStackTrace()
                AuthState.Error
            }

        }
    }
}
