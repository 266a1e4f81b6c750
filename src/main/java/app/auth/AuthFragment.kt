/*
 * Shows a centred spinner and asks the view model for the session state as soon as the view
 * exists. An active account navigates to the main screen. A blocked or expired account opens an
 * account dialog whose retry button dismisses the dialog and asks again. Any other state navigates
 * to login.
 */
package app.auth

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import app.accountinfo.AccountInfoDialog
import app.base.BaseFragment
import app.core.appComponent
import app.theme.AuthState
import com.boxmasterqd.qd.R
import com.welbera.dataprovider.models.User

/**
 * Restores the session: an active account goes on to the main screen, a blocked or expired one
 * stays here with its account shown, anything else goes to login.
 */
class AuthFragment : BaseFragment() {

    /**
     * Created lazily from the factory that onAttach injects, so it must not be read before
     * onAttach.
     */
    private val viewModel: AuthViewModel by viewModels { factory }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Must come before the first read of viewModel, which needs the injected factory.
        appComponent(this).inject(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context).apply {
            // -2 is WrapContent in both directions, so the spinner keeps its own size in the
            // middle.
            addView(ProgressBar(inflater.context), FrameLayout.LayoutParams(-2, -2, Gravity.CENTER))
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        authorize()
    }

    private fun authorize() {
        // Each call observes a new LiveData with the view's lifecycle, so the observer stops when
        // the view is destroyed.
        viewModel.authorize().observe(viewLifecycleOwner) { state ->
            when (state) {
                is AuthState.Active -> findNavController().navigate(R.id.action_authFragment_to_mainFragment)
                is AuthState.Blocked -> showAccount(state.user)
                is AuthState.Expired -> showAccount(state.user)
                else -> findNavController().navigate(AuthDirections.toLoginFragment())
            }
        }
    }

    private fun showAccount(user: User) {
        AccountInfoDialog.Builder(childFragmentManager)
            .withUser(user)
            .withRetryAction {
                // Closes every account dialog still open before asking again, so retries do not
                // pile up dialogs.
                childFragmentManager.fragments.filterIsInstance<AccountInfoDialog>().forEach { it.dismiss() }
                authorize()
            }
            .show()
    }
}
