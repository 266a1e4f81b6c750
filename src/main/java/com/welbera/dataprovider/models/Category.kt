/*
 * A Room entity for the Category table, keyed by id, which can also appear as a Menu entry.
 */
package com.welbera.dataprovider.models

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "Category")
data class Category(
    @PrimaryKey override val id: Int,
    override val name: String,
    val type: String = "",
    var locked: Boolean = false
) : Menu
