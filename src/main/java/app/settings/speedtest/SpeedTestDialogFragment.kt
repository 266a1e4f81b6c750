/*
 * Shows a dialog that runs a network speed test and displays the results on a gauge and in three
 * text fields. On view creation it subscribes to the view model's ping, download and upload
 * LiveData, then asks for a ping. The ping observer requests the download, and the download
 * observer requests the upload once its result is COMPLETED, so the three phases run in that
 * order. All UI updates happen inside observers bound to the view lifecycle, after the binding is
 * set in onCreateView.
 */
package app.settings.speedtest

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import app.core.autoCleared
import app.core.roundTo
import viewmodel.ViewModelFactory
import com.welbera.androidiptv.databinding.SpeedtestDialogBinding
import dialogs.BaseDialogFragment

class SpeedTestDialogFragment(
    factory: ViewModelFactory
) : BaseDialogFragment() {
    private val viewModel: SpeedTestViewModel by viewModels { factory }
    private var binding by autoCleared<SpeedtestDialogBinding>()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.storageInfoLiveData.observe(viewLifecycleOwner) {
        }
        viewModel.downloadResultsLiveData.observe(viewLifecycleOwner) { result ->
            val textResult = (result.speedInBits.div(1024 * 1024)).roundTo(2)
            if (result.status == SpeedTestViewModel.TestStatus.COMPLETED) {
                binding.downloadText.text = "Download Speed\n$textResult Mb/s"
                binding.speedView.apply {
                    setWithTremble(false)
                    setSpeedAt(0f)
                    stop()
                }
                viewModel.startUploadTest()
            } else
                binding.downloadText.text = "Download Speed\nIn Progress"
            // This line runs in both branches, so on completion the gauge is reset to zero and
            // stopped, then set again to the final value.
            binding.speedView.setSpeedAt(textResult)
        }

        viewModel.uploadResultsLiveData.observe(viewLifecycleOwner) { result ->
            val textResult = (result.speedInBits.div(1024 * 1024)).roundTo(2)
            if (result.status == SpeedTestViewModel.TestStatus.COMPLETED) {
                binding.uploadText.text = "Upload Speed\n$textResult Mb/s"
                binding.speedView.apply {
                    setWithTremble(false)
                    setSpeedAt(0f)
                    stop()
                }
            } else
                binding.uploadText.text = "Upload Speed\nIn Progress"
            binding.speedView.setSpeedAt(textResult)
        }
        // A ping value starts the download. LiveData redelivers the stored value to a new view
        // lifecycle observer, and the view model starts each phase only once.
        viewModel.pingTimeLiveData.observe(viewLifecycleOwner){ result ->
            binding.pingText.text = "Ping Time\n${result.toFloat().roundTo(1)} ms"
            viewModel.startDownloadTest()
        }
        viewModel.startPing()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = SpeedtestDialogBinding.inflate(inflater, container, false)
        return binding.root
    }
}
