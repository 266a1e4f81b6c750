/*
 * Wraps one jspeedtest socket and adapts its listeners into this app's interfaces, which carry
 * only the transfer rate in bits a second. A completed flag, guarded by the object's lock, makes
 * sure no progress report reaches a listener after the completion report. Call setListener before
 * startDownload, since the download takes no listener of its own. startUpload registers its own
 * listener.
 */
package app.speedtest

import fr.bmartel.speedtest.SpeedTestReport
import fr.bmartel.speedtest.SpeedTestSocket
import fr.bmartel.speedtest.inter.ISpeedTestListener
import fr.bmartel.speedtest.model.SpeedTestError
import fr.bmartel.speedtest.model.UploadStorageType
import java.math.BigDecimal

/** A measurement: the speed, in bits a second. */
class SpeedTestReportData(val speed: BigDecimal)

interface SpeedTestListener {
    fun onComplete(speedTestReport: SpeedTestReportData)
    fun onError(speedTestError: SpeedTestError?, errorMessage: String?)
    fun onProgress(percent: Float, speedTestReport: SpeedTestReportData)
}

interface SpeedTestUploadListener {
    fun onComplete(report: SpeedTestReportData)
    fun onProgress(report: SpeedTestReportData)
}

/** Measures the download and upload speed against an HTTP server, with jspeedtest. */
class SpeedTestClient {
    private val socket = SpeedTestSocket()

    /**
     * Set when the transfer completes. jspeedtest's report thread can still send a progress report
     * after the completion, which would stand in for the result; it is dropped.
     */
    private var completed = false

    /**
     * Sets the flag and reports under the same lock, so a progress report waiting on the lock runs
     * afterwards and is dropped.
     */
    private fun complete(report: () -> Unit) = synchronized(this) { completed = true; report() }

    /**
     * Reports only while the flag is unset; the check and the report hold the lock together, so
     * completion cannot slip in between them.
     */
    private fun progress(report: () -> Unit) = synchronized(this) { if (!completed) report() }

    /** Where the upload's data is kept while it is sent. */
    var storageType: UploadStorageType
        get() = socket.uploadStorageType
        set(value) { socket.uploadStorageType = value }

    /**
     * Adds to the socket's listeners; errors pass straight through, without the lock.
     */
    fun setListener(listener: SpeedTestListener) {
        socket.addSpeedTestListener(object : ISpeedTestListener {
            override fun onCompletion(report: SpeedTestReport) = complete { listener.onComplete(SpeedTestReportData(report.transferRateBit)) }
            override fun onProgress(percent: Float, report: SpeedTestReport) =
                progress { listener.onProgress(percent, SpeedTestReportData(report.transferRateBit)) }
            override fun onError(error: SpeedTestError, message: String?) = listener.onError(error, message)
        })
    }

    /** Downloads from the URL for at most [maxDuration] milliseconds, reporting every [reportInterval]. */
    fun startDownload(url: String, maxDuration: Int, reportInterval: Int) = socket.startFixedDownload(url, maxDuration, reportInterval)

    /** Uploads [size] bytes to the URL for at most [maxDuration] milliseconds, reporting every [reportInterval]. */
    fun startUpload(url: String, maxDuration: Int, reportInterval: Int, size: Int, listener: SpeedTestUploadListener) {
        socket.addSpeedTestListener(object : ISpeedTestListener {
            override fun onCompletion(report: SpeedTestReport) = complete { listener.onComplete(SpeedTestReportData(report.transferRateBit)) }
            // The upload listener gets no percentage, only the rate.
            override fun onProgress(percent: Float, report: SpeedTestReport) = progress { listener.onProgress(SpeedTestReportData(report.transferRateBit)) }
            override fun onError(error: SpeedTestError, message: String?) {}
        })
        // The size goes before the duration, the order startFixedUpload takes its arguments.
        socket.startFixedUpload(url, size, maxDuration, reportInterval)
    }
}
