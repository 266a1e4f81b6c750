/*
 * Stores each value as a JSON string under its own SharedPreferences key. An Entry binds one key
 * and reads, writes or removes it. Writes use apply, so they are saved asynchronously.
 */
package app.storage

import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlin.reflect.KClass

/** The same store under the name the settings use. */
typealias KeyValueStore = Shelf

/**
 * Values kept in SharedPreferences as Gson JSON, one key each.
 */
open class Shelf(private val prefs: SharedPreferences, private val gson: Gson = Gson()) {

    /**
     * entry and item both give a new Entry for the key; an Entry holds only the key, never a
     * value.
     */
    fun entry(key: String) = Entry(key)

    fun item(key: String) = Entry(key)

    fun clear() {
        prefs.edit().clear().apply()
    }

    inner class Entry(private val key: String) {

        fun <T : Any> read(type: KClass<T>): T? =
            prefs.getString(key, null)?.let { gson.fromJson(it, type.java) }

        /**
         * Passes the parameterized List type so Gson builds elements of the given class rather
         * than generic maps, which an erased List<T> would give.
         */
        fun <T : Any> readList(type: KClass<T>): List<T>? =
            prefs.getString(key, null)?.let {
                gson.fromJson<List<T>>(it, TypeToken.getParameterized(List::class.java, type.java).type)
            }

        fun <T : Any> get(type: KClass<T>): T? = read(type)

        /** Stores the value as JSON; null removes the entry. */
        fun store(value: Any?) {
            if (value == null) remove() else prefs.edit().putString(key, gson.toJson(value)).apply()
        }

        fun remove() {
            prefs.edit().remove(key).apply()
        }
    }
}
