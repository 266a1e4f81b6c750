/*
 * Lists one channel's catchup dates: the view requests the channel named in its arguments, and
 * each position change pushes that date's catchups to the shared view model.
 */
package catchup.navigation

import menu.MenuAdapter
import android.os.Bundle
import android.view.View
import androidx.fragment.app.viewModels
import app.navigation.NavigationFragment
import viewmodel.ViewModelFactory

class CatchupDateFragment(
    factory: ViewModelFactory,
    adapter: MenuAdapter
) : NavigationFragment(factory, adapter) {

    override val presenter: CatchupDateNavigationViewModel by viewModels { factory }
    /**
     * Defaults to -1 when the "channel" argument is absent, which skips loading.
     */
    private val channelId: Int by lazy { requireArguments().getInt("channel", -1) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (channelId != -1) presenter.requestChannel(channelId)
    }

    override fun onPositionChanged(index: Int) {
        // A null list or an out-of-range index returns early, and a date missing from the map
        // publishes null.
        val date = presenter.menus.value?.getOrNull(index) ?: return
        val catchup = presenter.catchupMap[date.id.toString()]
        sharedViewModel.catchups.setValue(catchup)
    }

    override fun onMenuSelected(index: Int) {

    }
}
