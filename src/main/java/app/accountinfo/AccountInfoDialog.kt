/*
 * Shows a user's name, expiry and status in a dialog with retry and close buttons. The nested
 * Builder creates one dialog, stores the fragment manager, retry callback and user on it, and
 * shows it. Later, onViewCreated reads the stored user into the inflated binding, so these values
 * must be set before the view is created. Calling show without a fragment manager fails.
 */
package app.accountinfo

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import app.core.autoCleared
import app.theme.formatDate
import com.welbera.androidiptv.databinding.DialogAccountInfoBinding
import com.welbera.dataprovider.models.User
import dialogs.BaseDialogFragment

class AccountInfoDialog : BaseDialogFragment() {
    private lateinit var fragmentManager: FragmentManager
    private var retryAction: (() -> Unit)? = null
    private var user: User? = null
    private var binding: DialogAccountInfoBinding by autoCleared()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = DialogAccountInfoBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.usernameText.text = user?.username
        // An expiry date of 0 means the account never expires; otherwise it is in seconds
        if (user != null && user!!.expDate == 0L) {
            binding.expiryText.text = "Unlimited"
        } else {
            // The stored seconds are multiplied by 1000 to get milliseconds, so 1700000000 becomes
            // 1700000000000 before formatting. A null user leaves the text null.
            binding.expiryText.text =
                user?.let { formatDate(it.expDate.times(1000), "MMM dd,yyyy")}
        }
        binding.statusText.text = user?.status
        binding.retryButton.setOnClickListener {
            // A null retry action makes the button do nothing. The dialog stays open either way.
            retryAction?.invoke()
        }
        binding.closeButton.setOnClickListener {
            dismiss()
        }
    }

    fun show() {
        // This throws IllegalStateException unless the dialog was made through Builder, which is
        // the only code here that sets the manager.
        check(this::fragmentManager.isInitialized) { "No FragmentManager Provided" }
        show(fragmentManager, null)
    }

    class Builder(fragmentManager: FragmentManager) {
        /**
         * Each Builder holds a single dialog instance, so repeated calls configure and show that
         * same instance.
         */
        private val dialog = AccountInfoDialog().apply {
            this.fragmentManager = fragmentManager
        }

        fun withRetryAction(action: (() -> Unit)?): Builder {
            dialog.retryAction = action
            return this
        }

        fun withUser(user: User?): Builder {
            dialog.user = user
            return this
        }

        fun show() = dialog.show()
    }
}
