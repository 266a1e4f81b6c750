/*
 * Shows the catchup episodes of one channel in a one-column grid, and plays the one the user
 * picks. The channel id comes from the fragment arguments, and the list comes from the shared
 * `mainViewModel.catchups` data. Focusing an episode fills the details view. Clicking an episode
 * opens the in-app player route, or passes a URL built from the user and server to the external
 * player named by `livePlayer`. `onViewCreated` sets both listeners on the adapter before the grid
 * is given the adapter.
 */
package app.catchup

import android.os.Bundle
import android.view.View
import androidx.fragment.app.viewModels
import androidx.leanback.widget.BaseGridView
import androidx.navigation.fragment.findNavController
import app.content.BaseFragment
import app.base.BaseViewModel
import app.core.openInExternalPlayer
import viewmodel.ViewModelFactory
import app.navigation.PlayerRoute
import app.theme.DateUtils
import com.boxmasterqd.qd.R
import com.welbera.dataprovider.models.Catchup

class CatchupFragment(
    viewModelFactory: ViewModelFactory,
    private val adapter: CatchupAdapter,
) : BaseFragment(viewModelFactory) {

    override val viewModel: CatchupViewModel by viewModels { viewModelFactory }

    /**
     * Read lazily, so the arguments are only touched on first use. `requireArguments` throws if
     * there is no bundle, and a missing "channel" key gives 0.
     */
    private val channelId: Int by lazy { requireArguments().getInt("channel") }

    // Without an external player the catchup opens in the app's own player screen.
    private var onEpisodeClick: (Catchup) -> Unit = { catchup ->
        if (mainViewModel.livePlayer.value == "") {
            findNavController().navigate(
                PlayerRoute.create(catchup, channelId)
            )
        } else {
            // With an external player set, user and server must already be loaded, because `!!`
            // throws if either is null.
            val user   = mainViewModel.user!!
            val server = mainViewModel.server!!
            val uri    = DateUtils.catchupUrl(catchup, user, server, channelId)
            // If no URL can be built for this catchup, the click does nothing.
            if (uri != null) {
                requireActivity().openInExternalPlayer(
                    uri,
                    mainViewModel.livePlayer.value
                )
            }
        }
    }

    /**
     * Focus handler: the start value is scaled by 1000 before formatting, so a start of 60 is
     * passed as 60000. The second line reads "Started At : <time> | <duration>".
     */
    private var onEpisodeSelected: (Catchup) -> Unit = { catchup ->
        val view = detailsView
        view.setLine1(catchup.title)
        view.setLine2(
            "Started At : ${
                DateUtils.formatTime(
                    catchup.start * 1000,
                    mainViewModel.timeFormat
                )
            } | ${DateUtils.duration(catchup)}"
        )
        view.setLine3(catchup.description)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Set before the grid receives the adapter, so every bound item already reports clicks and
        // focus.
        adapter.clickListener = onEpisodeClick
        adapter.focusListener = onEpisodeSelected

        // Only a list made up entirely of catchups is shown; anything else shows an empty list.
        mainViewModel.catchups.observe(viewLifecycleOwner) { result ->
            @Suppress("UNCHECKED_CAST")
            val catchUps = (result as? List<*>)
                ?.takeIf { list -> list.all { it is Catchup } } as List<Catchup>?
            adapter.submitList(catchUps ?: emptyList())
        }

        binding.apply {
            grid.apply {
                setNumColumns(1)
                // With no edge alignment and a 10 percent offset, the focused row stays at the key
                // line instead of snapping to the grid's edges, including near the end of the
                // list.
                windowAlignment = BaseGridView.WINDOW_ALIGN_NO_EDGE
                windowAlignmentOffsetPercent = 10F
                setItemSpacing(resources.getDimensionPixelOffset(R.dimen._5sdp))
                setWindowAlignmentPreferKeyLineOverLowEdge(true)
                adapter = this@CatchupFragment.adapter
            }
        }
    }

    /**
     * Hands this fragment's own view model to the base class.
     */
    override val presenter: BaseViewModel
        get() = viewModel
}
