/*
 * Sports events screen. The selected menu entry, when it is an Int, is a category id that loads
 * that category's event days, and each day becomes a row with its own event list. Row ids are day
 * indexes, so RowAdapter's cached inner adapters are reused by position across categories.
 * Focusing an event fills the details panel, and clicking one selects its channel on the shared
 * main view model.
 */
package sports.events

import android.os.Bundle
import android.view.View
import androidx.fragment.app.viewModels
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.base.BaseViewModel
import app.content.BaseFragment
import app.repository.FavoriteRepository
import app.repository.RemoteRepository
import app.theme.formatDate
import app.theme.formatTime
import items.SportsRow
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.launch
import viewmodel.ViewModelFactory

/**
 * The events of the category chosen in the sports menu, a row a day: focus shows an event, a click
 * plays its channel.
 */
class SportsEventsFragment(factory: ViewModelFactory) : BaseFragment(factory) {
    override val viewModel: SportsEventsViewModel by viewModels { factory }
    private val rows = SportsRowAdapter()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The second line joins the time span and the channel name with two spaces and drops
        // whichever is null. With an HH:mm pattern, a start of 20:00 and an end of 21:30 give
        // "20:00 - 21:30  Channel". A missing end repeats the start, and a missing start leaves
        // only the channel.
        rows.onFocusListener = { _, event ->
            detailsView.setLine1(event.title)
            detailsView.setLine2(listOfNotNull(
                event.startTime?.let { formatTime(it.time, mainViewModel.timeFormat) + " - " + formatTime(event.endTime?.time ?: it.time, mainViewModel.timeFormat) },
                event.channel?.name
            ).joinToString("  "))
            detailsView.setLine3(event.description)
        }
        // A click on an event without a channel does nothing.
        rows.onClickListener = { _, event -> event.channel?.let { mainViewModel.selectChannel(it) } }
        binding.grid.adapter = rows
        // Only Int selections load; other values leave the rows as they are.
        mainViewModel.selectedMenu.observe(viewLifecycleOwner) { if (it is Int) viewModel.load(it) }
        viewModel.days.observe(viewLifecycleOwner) { days ->
            rows.setItems(days)
            // The rows are set before their inner lists, so getRowAdapter finds or creates each
            // day's adapter by its index id. The cast needs SportsRowAdapter to create
            // SportsEventAdapter instances, or it throws.
            days.forEach { (rows.getRowAdapter(it.id) as SportsEventAdapter).submitList(it.events) }
        }
    }
}

/**
 * Loads a category's days and each day's events, and publishes them together in days.
 */
class SportsEventsViewModel(
    private val repository: RemoteRepository,
    favoriteRepository: FavoriteRepository,
    handler: CoroutineExceptionHandler
) : BaseViewModel(repository, favoriteRepository, handler) {
    val days = MutableLiveData<List<SportsRow>>()

    /** The category's days with events, and each day's events. */
    fun load(categoryId: Int) {
        viewModelScope.launch(handler) {
            // The dates are fetched first, then each day's events one after another in the
            // coroutine. days is set only once all have loaded; a failure goes to the handler and
            // leaves days unchanged. The index becomes the row id, and the title shows the
            // weekday, the short month and the day.
            days.value = repository.eventDates(categoryId).mapIndexed { index, date ->
                SportsRow(index, formatDate(date.time, "EEE, MMM d"), repository.eventsOnDate(date, categoryId))
            }
        }
    }
}
