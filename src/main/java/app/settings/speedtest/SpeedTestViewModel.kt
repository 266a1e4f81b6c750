/*
 * Runs the ping, download and upload measurements behind the speed test dialog and publishes their
 * progress through LiveData. Each phase is started by a public method, guarded by the started set
 * so that it runs at most once per view model, and launched in viewModelScope with the network
 * work moved to the IO dispatcher. Library listener callbacks publish results with postValue,
 * which accepts calls from background threads, and wrap the reported speed and a status in
 * TestResult. Download errors go to storageInfo, while download and upload results go to their own
 * streams, and the caller decides the order of the phases.
 */
package app.settings.speedtest

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.core.ping
import app.core.setting
import com.boxmasterqd.qd.R
import app.repository.RemoteRepository
import app.speedtest.SpeedTestClient
import app.speedtest.SpeedTestListener
import app.speedtest.SpeedTestReportData
import app.speedtest.SpeedTestUploadListener
import fr.bmartel.speedtest.model.SpeedTestError
import fr.bmartel.speedtest.model.UploadStorageType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SpeedTestViewModel(application: Application, remoteRepository: RemoteRepository) :
    AndroidViewModel(application) {

    /**
     * These mutable holders are private and only their read-only LiveData views below are exposed,
     * so only this class posts values.
     */
    private val downloadResults = MutableLiveData<TestResult>()
    private val uploadResults = MutableLiveData<TestResult>()
    private val storageInfo = MutableLiveData<SpeedTestError?>()
    private val pingTime = MutableLiveData<Double>()


    val downloadResultsLiveData: LiveData<TestResult> = downloadResults
    val uploadResultsLiveData: LiveData<TestResult> = uploadResults
    val storageInfoLiveData: LiveData<SpeedTestError?> = storageInfo
    val pingTimeLiveData: LiveData<Double> = pingTime
    /** The phases already started: a re-created dialog view asks again, and is not run twice. */
    private val started = HashSet<String>()

    fun startDownloadTest() {
        // HashSet.add returns false when the key is already present, so a second request returns
        // without starting another test.
        if (!started.add("download")) return
        viewModelScope.launch {
            val speedTestClient = SpeedTestClient()
            speedTestClient.setListener(object : SpeedTestListener {
                override fun onComplete(speedTestReport: SpeedTestReportData) {
                    downloadResults.postValue(
                        TestResult(
                            speedTestReport.speed.toFloat(),
                            TestStatus.COMPLETED
                        )
                    )
                }

                override fun onError(speedTestError: SpeedTestError?, errorMessage: String?) {
                    // Errors are posted to storageInfo rather than downloadResults, so the
                    // download stream keeps its last progress value.
                    storageInfo.postValue(speedTestError);
                }

                override fun onProgress(percent: Float, speedTestReport: SpeedTestReportData) {
                    downloadResults.postValue(
                        TestResult(
                            speedTestReport.speed.toFloat(),
                            TestStatus.IN_PROGRESS
                        )
                    )
                }
            })
            // The download runs on the IO dispatcher, which keeps the main thread free while the
            // coroutine waits.
            withContext(Dispatchers.IO) {
                speedTestClient.startDownload(
                    getApplication<Application>().setting("speedtest_download_url", R.string.speedtest_download_url),
                    15_000,
                    150
                )
            }
        }
    }

    fun startPing() {
        if (!started.add("ping")) return
        viewModelScope.launch {
            val ping = ping(getApplication<Application>().setting("ping_host", R.string.ping_host))
            // A result of -1.0 is not posted, so the dialog's ping observer, which starts the
            // download, does not fire for it.
            if (ping != -1.0)
            pingTime.postValue(ping)
        }
    }

    fun startUploadTest() {
        if (!started.add("upload")) return
        viewModelScope.launch {
            val speedTestClient = SpeedTestClient()
            speedTestClient.storageType = UploadStorageType.FILE_STORAGE
            withContext(Dispatchers.IO) {
                speedTestClient.startUpload(
                    getApplication<Application>().setting("speedtest_upload_url", R.string.speedtest_upload_url),
                    15_000,
                    150,
                    100_000,
                    object : SpeedTestUploadListener {

                        override fun onComplete(report: SpeedTestReportData) {
                            uploadResults.postValue(
                                TestResult(
                                    report.speed.toFloat(),
                                    TestStatus.COMPLETED
                                )
                            )
                        }

                        override fun onProgress(report: SpeedTestReportData) {
                            uploadResults.postValue(
                                TestResult(
                                    report.speed.toFloat(),
                                    TestStatus.IN_PROGRESS
                                )
                            )
                        }
                    })
            }
        }
    }

    data class TestResult(val speedInBits: Float, val status: TestStatus)

    /**
     * This class posts only IN_PROGRESS and COMPLETED, and the dialog treats every status other
     * than COMPLETED as in progress.
     */
    enum class TestStatus {
        START,
        IN_PROGRESS,
        COMPLETED,
        ERROR
    }
}
