/*
 * Abstract TV menu screen that shows Menu items in a VerticalGridView and reports selection to
 * subclasses. Menus flow from presenter.menus into the adapter, after which the stored
 * presenter.position is reselected. Selection changes update presenter.position and pass through a
 * conflated, debounced actor before onPositionChanged; clicks go to onMenuSelected. The position
 * is written to the fragment arguments on pause and read back on resume. A MainViewModel shared
 * through the parent fragment receives the option icons, and its option selections are handled by
 * handleMenuEvent.
 */
package app.navigation

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.leanback.widget.VerticalGridView
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.boxmasterqd.qd.R
import com.welbera.androidiptv.databinding.FragmentNavigationBinding
import com.welbera.androidiptv.main.MainFragment
import com.welbera.androidiptv.main.ViewMode
import com.welbera.dataprovider.models.Menu
import app.core.autoCleared
import chat.ChatFragment
import logging.Logger
import menu.MenuAdapter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.actor
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.receiveAsFlow
import main.MainViewModel
import options.Option
import viewmodel.ViewModelFactory

abstract class NavigationFragment(
    val factory: ViewModelFactory,
    val adapter: MenuAdapter
) : Fragment() {

    private var binding: FragmentNavigationBinding by autoCleared()
    /**
     * Scoped to the parent fragment, so fragments under the same parent get one shared
     * MainViewModel built by the constructor's factory.
     */
    protected val sharedViewModel: MainViewModel by viewModels(
        ownerProducer = { requireParentFragment() },
        factoryProducer = { factory }
    )

    /**
     * Subclasses supply it; its position uses -1 for no selection.
     */
    abstract val presenter: BaseViewModel

    // Debounces menu position changes before notifying the subclass
    private val childActor = lifecycleScope.actor<Int>(Dispatchers.Main, Channel.CONFLATED) {
        // CONFLATED keeps only the newest position, and debounce(250) waits for the selection to
        // settle, so quickly stepping through rows 3, 4 and 5 yields a single
        // onPositionChanged(5); collectLatest cancels a running handler when a newer value
        // arrives.
        receiveAsFlow().debounce(250).collectLatest {
            onPositionChanged(it)
        }
    }

    /**
     * Returning true consumes up and down, so the grid's own focus search never runs; selection
     * moves one row and stops at the ends. For example, UP at row 0 does nothing but is still
     * consumed.
     */
    private val onKeyIntercept = fun(binding: FragmentNavigationBinding, menuList: VerticalGridView, event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> {
                    if (binding.menuList.selectedPosition - 1 >= 0)
                        binding.menuList.setSelectedPositionSmooth(binding.menuList.selectedPosition - 1)
                    return true
                }

                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    // With no adapter the count is 0, so DOWN never moves.
                    if (binding.menuList.selectedPosition + 1 < (menuList.adapter?.itemCount ?: 0))
                        binding.menuList.setSelectedPositionSmooth(binding.menuList.selectedPosition + 1)
                    return true
                }

                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    // LEFT falls through to return false, so the key still propagates after the
                    // sidebar expands.
                    sharedViewModel.sidebarExpanded.value = true
                }
            }
        }

        return false
    }

    /**
     * Only real changes are forwarded, so syncSelection reselecting the stored row does not reach
     * the actor again.
     */
    private val onChildSelected = { _: ViewGroup?, _: View?, position: Int, _: Long ->
        if (presenter.position != position) {
            presenter.position = position
            // trySend never suspends; on a conflated channel it replaces any pending value.
            childActor.trySend(position)
        }
    }

    private fun onMenuListChanged(list: List<Menu>) {
        // Selection is restored in the submit callback rather than immediately.
        adapter.submit(list) { syncSelection() }
    }

    private fun syncSelection() {
        // -1 means nothing stored, so the grid keeps its current selection.
        if (presenter.position != -1) {
            binding.menuList.setSelectedPosition(presenter.position)
        }
    }

    private fun requestListFocus() {
        // The delayed request can come after the view is gone (the screen left within 300 ms).
        if (view != null) binding.menuList.requestFocus()
    }

    override fun onPause() {
        // Replaces any existing arguments bundle with one holding only the position.
        arguments = bundleOf("position" to presenter.position)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Missing arguments or a missing key both give -1.
        presenter.position = arguments?.getInt("position", -1) ?: -1
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Logger.tag("Chat").d(sharedViewModel)
        //Assign Fragment Factory
        childFragmentManager.fragmentFactory =
            (requireParentFragment() as MainFragment).fragmentFactory

        // These ids match the branches of handleMenuEvent, listed in the order 1, 5, 2, 3, 4.
        sharedViewModel.setOptions(
            listOf(
                Option(1, R.drawable.ic_update),
                Option(5, R.drawable.ic_message),
                Option(2, R.drawable.ic_exit),
                Option(3, R.drawable.ic_multiscreen),
                Option(4, R.drawable.ic_fullscreen),
            )
        )

        sharedViewModel.optionSelection.observe(viewLifecycleOwner, ::handleMenuEvent)

        //Initialize Menu
        binding.menuList.apply {
            adapter = this@NavigationFragment.adapter
            windowAlignment = VerticalGridView.WINDOW_ALIGN_LOW_EDGE
            overScrollMode = View.OVER_SCROLL_NEVER
            windowAlignmentOffsetPercent = 18f
            // The grid itself is passed as menuList.
            setOnKeyInterceptListener { event -> onKeyIntercept(binding, this, event) }
            setOnChildSelectedListener(onChildSelected)
        }

        //Setup Menu Data Observer
        presenter.menus.observe(viewLifecycleOwner, ::onMenuListChanged)

        // The adapter's second callback argument is ignored.
        adapter.setMenuSelectionListener { position, _ -> onMenuSelected(position) }
        // Focus is requested after 300 ms instead of immediately; requestListFocus checks that the
        // view still exists.
        binding.run { menuList.postDelayed({ requestListFocus() }, 300) }
    }

    abstract fun onMenuSelected(position: Int)

    /**
     * Runs on the main dispatcher, once each time the selection settles for 250 ms.
     */
    abstract fun onPositionChanged(position: Int)

    open fun handleMenuEvent(option: Option?) {
        // A null option is ignored, and ids outside 1 to 5 match no branch.
        if (option == null) return

        when (option.id) {
            1 -> {
                sharedViewModel.refreshPlaylist()
                sharedViewModel.forcePushGuide()
                Toast.makeText(requireContext(), "Update Started", Toast.LENGTH_SHORT)
                    .show()
            }

            2 -> {
                // The dismiss signal is cleared before the back press is dispatched.
                sharedViewModel.dismissSignal.clearValue()
                requireActivity().onBackPressedDispatcher.onBackPressed()
            }

            3 -> {
                findNavController().navigate(R.id.action_mainFragment_to_multiscreenFragment)
            }

            4 -> {
                sharedViewModel.setScreenState(ViewMode.FULLSCREEN)
            }

            5 -> {
                // Adds ChatFragment to the parent's manager with no container, arguments or tag,
                // and without a back-stack entry.
                parentFragmentManager.beginTransaction()
                    .add(ChatFragment::class.java, null, null)
                    .commit()
            }
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The binding is not attached here; the root is returned for the fragment to attach.
        binding = FragmentNavigationBinding.inflate(inflater, container, false)
        return binding.root
    }
}
