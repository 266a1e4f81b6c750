/*
 * Runs scheduled stream recordings as a foreground service driven by intent actions.
 * onStartCommand dispatches schedule, record, stop and stop-all. Scheduling stores a row and sets
 * an exact wake-up alarm whose PendingIntent re-enters the service with ACTION_RECORD. Recording
 * hands the stored row to a StreamRecorder that is loaded by class name. The recorder reports each
 * finish through the listener, which updates or removes the row and stops the service once nothing
 * is recording. All database work runs on serviceScope, which is cancelled in onDestroy.
 */
package com.welbera.recording

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.util.Log

import androidx.core.app.AlarmManagerCompat
import androidx.core.app.NotificationCompat

import com.welbera.recording.db.RecDatabase
import com.welbera.recording.db.Recording
import com.welbera.recording.db.RecordingDao

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import java.io.File

class RecordingService: Service() {

    override fun onBind(intent: Intent?): IBinder = RecordingBinder()

    private val recorder by lazy {
        // The concrete recorder class name comes from R.string.recording_class and is built
        // through its no-arg constructor; the cast fails on first use if that class does not
        // extend StreamRecorder.
        Class.forName(this.getString(R.string.recording_class)).newInstance() as StreamRecorder
    }

    private val recordingDao by lazy {
        RecDatabase.getDatabase(this).recordingDao()
    }

    private val serviceScope = CoroutineScope(Dispatchers.IO)
    private var isForeground = false

    inner class RecordingBinder: Binder() {
        /**
         * Gives a bound client direct access to this instance, for example to call schedule.
         */
        val service: RecordingService = this@RecordingService
    }

    /**
     * The recorder calls this when a recording ends; it reports the id as a Long while the DAO is
     * keyed by Int, hence toInt.
     */
    private val listener: (Long, Boolean) -> Unit = { id: Long, success: Boolean ->
        serviceScope.launch(Dispatchers.IO) {
            val rec = recordingDao.get(id.toInt())
            if(success) {
                recordingDao.updateStatus(rec.id, "completed")
            } else {
                // On failure both the partial file and its row are removed, so nothing stale
                // remains.
                File(rec.path).delete()
                recordingDao.delete(rec)
            }
        }.invokeOnCompletion {
            it?.printStackTrace()
            if(recorder.allRecordings.isEmpty()) {
                stopForeground(true)
                stopSelf()
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Set in onCreate so that finishes from the recorder reach the listener before any command
        // is handled.
        recorder.onFinishListener = listener
    }

    override fun onDestroy() {
        serviceScope.cancel()
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d("Recording", "onStartCommand: ${intent?.extras}")
        intent?.let {
            when(it.action) {
                ACTION_SCHEDULE -> {
                    val id = it.getIntExtra("id", -1)
                    val title = it.getStringExtra("title")
                    val url = it.getStringExtra("url")
                    val path = it.getStringExtra("path")
                    val duration = it.getLongExtra("duration", 0L)
                    val startTime = it.getLongExtra("start", 0L)
                    // All extras must be usable: for example, an id of 0, a blank title or a
                    // duration of 0 rejects the intent. A url that is present must parse as HTTP
                    // or HTTPS.
                    if(
                        id > 0
                        && title.isNullOrBlank().not()
                        && url?.isValidUrl != false
                        && path.isNullOrBlank().not()
                        && duration > 0L
                        && startTime > 0L
                    ) {
                        schedule(Recording(id, title.orEmpty(), url!!, path.orEmpty(), duration, startTime))
                    } else {
                        throw IllegalArgumentException("Illegal Arguments Provided")
                    }
                }
                ACTION_RECORD -> {
                    startRecording(it.getIntExtra("id", -1))
                }
                ACTION_STOP -> {
                    stopRecording(it.getIntExtra("id", -1), it.getBooleanExtra("delete", false))
                }
                ACTION_STOP_ALL -> {
                    recorder.stopAll()
                    serviceScope.launch(Dispatchers.IO) {
                        // The status update reads allRecordings on the IO scope after stopAll has
                        // returned.
                        recordingDao.updateStatus(recorder.allRecordings.toLongArray(),"canceled")
                    }
                    stopForeground(true)
                    stopSelf()
                }
            }
        }
        // The first start command promotes the service to the foreground, including one with a
        // null intent after a sticky restart; the flag keeps later commands from posting again.
        if(!isForeground) {
            isForeground = true
            startForegroundService()
        }
        // Asks the system to recreate the service after it is killed, which then calls
        // onStartCommand with a null intent.
        return START_STICKY
    }

    private fun startForegroundService() {
        val notification = createNotification()
        startForeground(NOTIFICATION_ID, notification)
    }

    /**
     * With show set, the notification is also posted under NOTIFICATION_ID, replacing the
     * foreground one so its title shows the current stream count.
     */
    private fun createNotification(show: Boolean = false): Notification {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val chan = NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_LOW).apply {
                enableLights(false)
                enableVibration(false)
            }
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(chan)
        }
        val pendingIntent = PendingIntent.getService(
            this,
            NOTIFICATION_ID,
            Intent(this, RecordingService::class.java).apply {
                // The STOP ALL button re-enters onStartCommand through this action.
                action = ACTION_STOP_ALL
            },
            PendingIntent.FLAG_IMMUTABLE
        )
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Recording ${recorder.allRecordings.size} Stream(s)")
            .setSmallIcon(R.drawable.ic_record)
            .addAction(
                NotificationCompat.Action.Builder(R.drawable.ic_cancel, "STOP ALL", pendingIntent).build()
            )
            .setAutoCancel(true)
        val notification = builder.build()
        if(show) {
            with(getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager) {
                notify(NOTIFICATION_ID, notification)
            }
        }

        return notification
    }

    /**
     * The request code equals the recording id, so each recording gets its own PendingIntent, and
     * stopRecording can rebuild a matching one to cancel its alarm.
     */
    private fun getPendingIntent(id: Int): PendingIntent {
        val intent = Intent(this, RecordingService::class.java).apply {
            action = ACTION_RECORD
            putExtra("id", id)
        }
        return if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PendingIntent.getForegroundService(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        } else {
            PendingIntent.getService(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }
    }

    fun schedule(recording: Recording) {
        serviceScope.launch(Dispatchers.IO) {
            // The alarm and the status use the id returned by insert, not recording.id.
            val id = recordingDao.insert(recording).toInt()
            val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val pendingIntent = getPendingIntent(id)
            // Sets an exact RTC wake-up at recording.startTime, which is wall-clock epoch
            // milliseconds; it may fire during Doze idle.
            AlarmManagerCompat.setExactAndAllowWhileIdle(
                alarmManager,
                AlarmManager.RTC_WAKEUP,
                recording.startTime,
                pendingIntent
            )
            recordingDao.updateStatus(id, "scheduled")
        }
    }

    private fun startRecording(id: Int) {
        serviceScope.launch(Dispatchers.IO) {
            // The row is marked running before it is read and handed to the recorder.
            recordingDao.updateStatus(id, "running")
            val rec = recordingDao.get(id)
            recorder.startRecording(rec)
        }
    }

    private fun stopRecording(id: Int, delete: Boolean = false) {
        // Cancelling the alarm covers recordings that have not started yet.
        getSystemService(Context.ALARM_SERVICE).let {
            (it as AlarmManager).cancel(getPendingIntent(id))
        }
        // success is the inverse of delete, so delete=true reports the stop as a failure.
        recorder.stop(id.toLong(), !delete)
        createNotification(true)
        if(recorder.allRecordings.isEmpty()) {
            stopForeground(true)
            stopSelf()
        }
    }

    /**
     * These action strings and the extras read in onStartCommand form the contract for intents
     * sent to this service.
     */
    companion object {
        const val CHANNEL_ID = "recording"
        const val NOTIFICATION_ID = 100
        const val ACTION_SCHEDULE = "com.welbera.recording.ACTION_SCHEDULE"
        const val ACTION_STOP = "com.welbera.recording.ACTION_STOP"
        const val ACTION_STOP_ALL = "com.welbera.recording.ACTION_STOP_ALL"
        const val ACTION_RECORD = "com.welbera.recording.ACTION_RECORD"
    }
}
