/*
 * Declares the Room database: nine entity tables, and one accessor per DAO, which Room's generated
 * subclass implements. There are eleven DAOs for nine tables, so DAOs and tables don't pair one to
 * one. Room checks the schema's identity hash when it opens the database. Changing an entity
 * without raising the version therefore fails at runtime unless the database builder supplies a
 * migration or a destructive fallback.
 */
package com.welbera.dataprovider.local

import androidx.room.Database
import androidx.room.RoomDatabase
import com.welbera.dataprovider.models.Category
import com.welbera.dataprovider.models.Channel
import com.welbera.dataprovider.models.Favorite
import com.welbera.dataprovider.models.Movie
import com.welbera.dataprovider.models.MovieStatus
import com.welbera.dataprovider.models.Program
import com.welbera.dataprovider.models.Reminder
import com.welbera.dataprovider.models.Series
import com.welbera.dataprovider.models.SeriesStatus
import dao.CategoryDao
import dao.ChannelDao
import dao.FavoriteDao
import dao.FavoriteListDao
import dao.MovieDao
import dao.MovieStatusDao
import dao.ProgramDao
import dao.ReminderDao
import dao.SearchDao
import dao.SeriesDao
import dao.SeriesStatusDao

/**
 * With exportSchema false, no schema JSON is written at build time, so there is no saved schema to
 * test migrations against.
 */
@Database(
    entities = [Category::class, Channel::class, Program::class, Movie::class, MovieStatus::class,
        Series::class, SeriesStatus::class, Favorite::class, Reminder::class],
    version = 1,
    exportSchema = false
)
abstract class DPDatabase : RoomDatabase() {
    abstract fun categoryDao(): CategoryDao
    abstract fun channelDao(): ChannelDao
    abstract fun programDao(): ProgramDao
    abstract fun movieDao(): MovieDao
    abstract fun seriesDao(): SeriesDao
    abstract fun movieStatusDao(): MovieStatusDao
    abstract fun seriesStatusDao(): SeriesStatusDao
    abstract fun favoriteDao(): FavoriteDao
    abstract fun favoriteListDao(): FavoriteListDao
    abstract fun searchDao(): SearchDao
    abstract fun reminderDao(): ReminderDao
}
