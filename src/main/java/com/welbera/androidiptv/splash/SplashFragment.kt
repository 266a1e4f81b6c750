/*
 * Plays a splash video taken from the user config, then moves to the auth screen. Injection runs
 * in onAttach, the binding is inflated in onCreateView, and the config observer starts in
 * onViewCreated. Null configs are ignored. A config with no video URL goes straight to auth.
 * Otherwise the end of the video or a playback error leads to auth.
 */
package com.welbera.androidiptv.splash

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import app.base.BaseFragment
import app.core.autoCleared
import app.core.fragmentComponent
import app.theme.showMessage
import viewmodel.SplashViewModel
import com.boxmasterqd.qd.R
import com.welbera.androidiptv.databinding.FragmentSplashBinding
import com.welbera.dataprovider.models.UserConfig

class SplashFragment : BaseFragment() {

    /**
     * The delegate reads factory only on first access, in onViewCreated, which comes after the
     * injection in onAttach.
     */
    val viewModel by viewModels<SplashViewModel> { factory }
    private var binding by autoCleared<FragmentSplashBinding>()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        fragmentComponent(this).splashComponentFactory().create().inject(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentSplashBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The observer also delivers a config that is already stored, once the view starts.
        viewModel.config.observe(viewLifecycleOwner, this::onConfigChanged)
    }

    private fun onConfigChanged(config: UserConfig?) {
        // A null config is skipped; the observer simply waits for a later non-null value.
        config ?: return
        playSplashVideo(config)
    }

    private fun playSplashVideo(config: UserConfig) {

        if (config.splashVideoUrl  == null) {
            navigateToAuth()
            return
        }
        with(binding.videoView) {
            setVideoURI(Uri.parse(config.splashVideoUrl))
            start()
            // Both completion and error lead to auth, so the splash screen does not stay on a
            // finished or broken video.
            setOnCompletionListener {
                navigateToAuth()
            }
            setOnErrorListener { _, _, _ ->
                showMessage("Error Playing Video")
                navigateToAuth()
                // Returning true marks the error as handled, so VideoView does not also call the
                // completion listener and navigate a second time.
                true
            }
        }
    }

    private fun navigateToAuth() {
        findNavController().navigate(R.id.action_splashFragment_to_authFragment)
    }
}
