/*
 * Lists recordings and lets the user play, delete, cancel or stop them. The adapter reports
 * clicks, long clicks and selection. A click plays only completed recordings, and a long click
 * opens a menu whose options depend on the recording's status. Selection is forwarded to
 * RecordingViewModel and shows the capitalized status. The view model's nowPlaying pair fills the
 * channel and program detail panel, and its paged recordings feed the adapter. Playback either
 * navigates to the in-app player with the file path or hands a content URI to an external player,
 * depending on the parent's livePlayer value.
 */
package app.recordings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import androidx.paging.PagedList
import androidx.recyclerview.widget.LinearLayoutManager
import app.core.autoCleared
import app.core.openInExternalPlayer
import viewmodel.ViewModelFactory
import app.menu.MenuItem
import app.recordinglist.RecordingsAdapter
import app.theme.formatRange
import app.theme.formatTime
import coil.load
import com.welbera.androidiptv.databinding.FragmentRecordingsBinding
import com.welbera.dataprovider.models.Channel
import com.welbera.dataprovider.models.Program
import com.welbera.recording.db.Recording
import dialogs.MenuDialog
import java.io.File
import java.util.Locale
import main.MainViewModel
import main.PlayerDirections

class RecordingsFragment(
    private val factory: ViewModelFactory,
    private val adapter: RecordingsAdapter
) : Fragment() {

    /**
     * Assigned in onCreateView, so it is only read from onViewCreated onward.
     */
    private var binding by autoCleared<FragmentRecordingsBinding>()
    val recordingViewModel by viewModels<RecordingViewModel> { factory }
    /**
     * Scoped to the parent fragment, so it shares the parent's time format and livePlayer setting
     * instead of creating its own instance.
     */
    private val playerViewModel by viewModels<MainViewModel>(ownerProducer = { requireParentFragment() }) { factory }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        adapter.setOnRecordingClick { rec ->
            if (rec.status == "completed") {
                startPlayback(rec)
            } else {
                Toast.makeText(
                    requireContext(),
                    "Recording can't be played right now",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
        adapter.setOnRecordingLongClick { rec ->
            val dialog = MenuDialog()
            dialog.setTitle(rec.title)
            // Menu ids map to actions. 1 plays and 2 deletes with a toast. 3, labelled Cancel or
            // Stop And Delete, calls stopRecording with true, and 4, Stop And Save, with false.
            // The dialog is dismissed after any choice.
            dialog.setOnMenuSelected {
                when (it.id) {
                    1 -> startPlayback(rec)
                    2 -> {
                        recordingViewModel.deleteRecording(rec)
                        Toast.makeText(
                            requireContext(),
                            "Recording Deleted",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    3 -> recordingViewModel.stopRecording(rec, true)
                    4 -> recordingViewModel.stopRecording(rec, false)
                }
                dialog.dismiss()
            }
            val options = ArrayList<MenuItem>()
            // A status not listed here leaves the options empty, but the dialog is still shown.
            when (rec.status) {
                "completed" -> {
                    options.add(MenuItem(1, "Watch"))
                    options.add(MenuItem(2, "Delete"))
                }
                "scheduled" -> {
                    options.add(MenuItem(3, "Cancel"))
                }
                "canceled" -> {
                    options.add(MenuItem(2, "Delete"))
                }
                "running" -> {
                    options.add(
                        MenuItem(
                            3,
                            "Stop And Delete"
                        )
                    )
                    options.add(MenuItem(4, "Stop And Save"))
                }
            }
            dialog.setMenuItems(options)
            dialog.show(childFragmentManager, null)
        }
        adapter.setOnRecordingSelected { rec ->
            recordingViewModel.selectRecording(rec)
            binding.statusText.apply {
                visibility = View.VISIBLE
                // The first letter is uppercased, for example "running" is shown as "Running".
                text = rec.status.capitalize(Locale.getDefault())
            }
        }
        recordingViewModel.nowPlaying.observe(
            viewLifecycleOwner,
            ::onNowPlayingChanged
        )
        binding.apply {
            recyclerView.layoutManager = LinearLayoutManager(
                requireContext()
            )
            recyclerView.adapter = adapter
        }
        recordingViewModel.recordings.observe(
            viewLifecycleOwner,
            ::onRecordingsChanged
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentRecordingsBinding.inflate(
            inflater,
            container,
            false
        )
        return binding.root
    }

    /**
     * The parameter named binding is the channel and program pair, so the qualified this@
     * reference is needed to reach the view binding property. A null channel or program blanks
     * each field. Only startsAt keeps its "Starts at : " prefix with an empty time.
     */
    private fun onNowPlayingChanged(binding: Pair<Channel?, Program?>) {
        val (channel, program) = binding
        this@RecordingsFragment.binding.apply {
            channelName.text = channel?.name ?: ""
            startsAt.text =
                "Starts at : ${program?.let {
                    formatTime(it.start,
                        playerViewModel.timeFormat
                    )
                } ?: ""}"
            timeRange.text = program?.let { p -> formatRange(p) } ?: ""
            programTitle.text = program?.title ?: ""
            programDescription.text = program?.description ?: ""
            imgChannelLogo.load(channel?.logo) {
                size(200, 140)
            }
        }
    }

    private fun onRecordingsChanged(recordings: PagedList<Recording>) {
        adapter.submitList(recordings)
        // getOrNull gives null for an empty list and also when item 0 is a placeholder that has
        // not loaded yet. In either case nothing is selected.
        val first = recordings.getOrNull(0)
        if (first != null)
            recordingViewModel.selectRecording(first)
    }

    private fun startPlayback(recording: Recording) {
        val path = recording.path
        // An empty livePlayer value means the in-app player, reached by navigating with the raw
        // file path. Any other value, including null, takes the external-player branch.
        if (playerViewModel.livePlayer.value == "") {
            findNavController().navigate(
                PlayerDirections.actionToPlayer(
                    path
                )
            )
        } else {
            // The file is exposed through the FileProvider whose authority is the package name
            // plus ".provider". getUriForFile throws if the path lies outside that provider's
            // configured roots.
            val uri = FileProvider.getUriForFile(
                requireContext(),
                requireContext().packageName + ".provider",
                File(path)
            )
            requireContext().openInExternalPlayer(
                uri.toString(), playerViewModel.livePlayer.value
            )
        }
    }
}
