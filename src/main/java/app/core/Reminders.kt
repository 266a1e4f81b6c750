/*
 * Schedules an exact wake-up alarm at a programme's start and, when it fires, posts a
 * high-importance notification. The alarm's broadcast carries the title and channel name as
 * extras, and the receiver reads them back. After notifying, the receiver clears expired reminders
 * on the IO dispatcher before it lets the broadcast finish.
 */
package app.core

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.AlarmManagerCompat
import androidx.core.app.NotificationCompat
import com.boxmasterqd.qd.R
import com.welbera.androidiptv.app.IPTVApplication
import com.welbera.dataprovider.models.Channel
import com.welbera.dataprovider.models.Program
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/** Sets the alarm that shows the reminder when the programme starts. */
fun scheduleReminder(program: Program, context: Context, channel: Channel) {
    val intent = Intent(context, ReminderReceiver::class.java)
        .putExtra("title", program.title)
        .putExtra("channel", channel.name)
    // The programme id is the request code, so each programme has its own PendingIntent.
    // Scheduling the same programme again updates its extras and replaces its earlier alarm.
    val operation = PendingIntent.getBroadcast(context, program.id, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    AlarmManagerCompat.setExactAndAllowWhileIdle(
        context.getSystemService(AlarmManager::class.java), AlarmManager.RTC_WAKEUP, program.start, operation
    )
}

/** Shows a reminder whose programme starts, and removes the reminders of programmes that have ended. */
class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val manager = context.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(NotificationChannel(CHANNEL, "Reminders", NotificationManager.IMPORTANCE_HIGH))
        val title = intent.getStringExtra("title")
        // The notification id is the title's hash, so two reminders with the same title replace
        // each other rather than stack.
        manager.notify(title.hashCode(), NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_fullscreen)
            .setContentTitle(title)
            .setContentText("Starts now on ${intent.getStringExtra("channel")}")
            .setAutoCancel(true)
            .build())
        // goAsync keeps the broadcast alive until finish runs in the coroutine, so the cleanup
        // isn't cut off when onReceive returns.
        val result = goAsync()
        GlobalScope.launch(Dispatchers.IO) {
            (context.applicationContext as IPTVApplication).appComponent.reminderRepository().deleteExpired()
            result.finish()
        }
    }

    companion object {
        const val CHANNEL = "reminders"
    }
}
