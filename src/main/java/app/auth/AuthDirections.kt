/*
 * Builds the navigation action that moves from the auth screen to the login screen.
 */
package app.auth

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.boxmasterqd.qd.R

class AuthDirections {
    companion object {
        fun toLoginFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_authFragment_to_loginFragment)
    }
}
