/*
 * A login screen that shows branding and a QR code from the view model's user config and signs the
 * user in with the entered credentials. Dependencies are injected in onAttach, which supplies the
 * factory the view model needs. The button handler checks both fields, then calls login. login
 * observes the returned auth state: an active state navigates to the main screen, and each failure
 * kind shows its own toast.
 */
package com.welbera.androidiptv.login

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import app.base.BaseFragment
import app.core.appComponent
import app.core.autoCleared
import app.core.generateQrCode
import app.login.LoginViewModel
import app.theme.AuthState
import app.theme.log
import coil.load
import com.boxmasterqd.qd.R
import com.welbera.androidiptv.databinding.FragmentLoginBinding
import com.welbera.dataprovider.models.UserConfig

class LoginFragment : BaseFragment() {

    /**
     * Assigned in onCreateView, so it must not be read before the view exists.
     */
    private var binding: FragmentLoginBinding by autoCleared()

    /**
     * The delegate is lazy, so the factory only has to be set by the time this is first read; the
     * injection in onAttach does that.
     */
    val viewModel: LoginViewModel by viewModels { factory }

    private fun login(username: String, password: String) {
        // Each call adds a new observer, tied to the view lifecycle, on whatever LiveData login
        // returns for these credentials.
        viewModel.login(username, password).observe(viewLifecycleOwner) {
            when (it) {
                // If user is logged in
                is AuthState.Active -> findNavController().navigate(R.id.action_loginFragment_to_mainFragment)
                is AuthState.Failure -> {
                    log("Invalid Login Details")
                    Toast.makeText(requireContext(),"Invalid Login Details",Toast.LENGTH_LONG).show()
                }
                is AuthState.Expired -> {
                    Toast.makeText(requireContext(),"Account is Expired",Toast.LENGTH_LONG).show()
                }
                AuthState.Error -> {
                    Toast.makeText(requireContext(),"Internal Server Error",Toast.LENGTH_LONG).show()
                }
                else -> {

                }
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Injection must happen here, before onViewCreated reads viewModel through the factory.
        appComponent(this).loginComponent()
            .create()
            .inject(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A null config loads null into both images and blanks the info text, so stale branding is
        // cleared.
        viewModel.userConfig.observe(viewLifecycleOwner) { cfg: UserConfig? ->
            binding.imgLogo.load(cfg?.logo) {
                size(width = 300, height = 200)
            }
            // A QR bitmap of 512 by 512 is generated only when the config has a qrCode string.
            binding.imgQRCode.load(cfg?.qrCode?.let { generateQrCode(it, 512, 512) })
            binding.txtUserInfo.text = cfg?.info ?: ""
        }

        binding.apply {
            // Both fields are emptied each time the view is created.
            etUsername.setText("")
            etPassword.setText("")

            btnLogin.setOnClickListener {
                val uname = etUsername.text.toString()
                val pwd = etPassword.text.toString()

                // The username is checked first, so at most one error shows per click. With both
                // fields blank, only the username error appears.
                if (uname.isBlank()) {
                    etUsername.error = "Enter username"
                } else if (pwd.isBlank()) {
                    etPassword.error = "Enter Password"
                } else {
                    login(uname, pwd)
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflated without a parent container.
        binding = FragmentLoginBinding.inflate(inflater)
        return binding.root
    }
}
