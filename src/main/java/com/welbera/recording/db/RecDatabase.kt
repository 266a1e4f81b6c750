/*
 * Keeps the recordings table in its own Room database file, which is opened once per process.
 */
package com.welbera.recording.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [Recording::class], version = 1, exportSchema = false)
abstract class RecDatabase : RoomDatabase() {
    abstract fun recordingDao(): RecordingDao

    companion object {
        @Volatile
        private var instance: RecDatabase? = null

        /**
         * Double-checked locking: the volatile read skips the lock once the database is built, and
         * the second check inside synchronized stops two threads from building it.
         */
        fun getDatabase(context: Context): RecDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(context.applicationContext, RecDatabase::class.java, "recordings.db")
                .build().also { instance = it }
        }
    }
}
