/*
 * Persists and maintains program reminders through ReminderDao, always on the IO dispatcher.
 * createReminder copies a program's id, title, description and start and end times plus the
 * channel's stream id and URL into a Reminder, then hands it to setReminder, which returns the DAO
 * insert's result.
 */
package app.repository

import com.welbera.dataprovider.models.Channel
import com.welbera.dataprovider.models.Program
import com.welbera.dataprovider.models.Reminder
import kotlinx.coroutines.Dispatchers
import dao.ReminderDao
import kotlinx.coroutines.withContext

class ReminderRepository(private val dao: ReminderDao) {
    suspend fun deleteExpired() {
        withContext(Dispatchers.IO) {
            dao.deleteExpired()
        }
    }

    suspend fun getSchedulables() = withContext(Dispatchers.IO) {
        dao.getSchedulables()
    }

    suspend fun createReminder(channel: Channel, program: Program): Long {
        // A channel without a stream URL is stored with an empty videoUrl instead of null.
        val reminder = Reminder(
            programId = program.id,
            title = program.title,
            description = program.description,
            channelId = channel.streamId,
            videoUrl = channel.streamUrl ?: "",
            startTimestamp = program.start,
            endTimestamp = program.end)
        return setReminder(reminder)
    }

    suspend fun setReminder(reminder: Reminder): Long {
        return withContext(Dispatchers.IO) {
            dao.insert(reminder)
        }
    }
}
