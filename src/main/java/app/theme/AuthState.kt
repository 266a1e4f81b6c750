/*
 * Singletons stand for the outcomes that have no user; data classes stand for the three outcomes
 * that carry the user.
 */
package app.theme

import com.welbera.dataprovider.models.User

/** Where a login or a restored session leaves the user. */
sealed class AuthState {
    object NoToken : AuthState()
    object Unknown : AuthState()
    object Failure : AuthState()
    object Error : AuthState()
    data class Active(val user: User) : AuthState()
    data class Blocked(val user: User) : AuthState()
    data class Expired(val user: User) : AuthState()
}
