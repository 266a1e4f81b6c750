/*
 * Implemented by Category, Season and EventCategory, so a single menu can list any of them.
 */
package com.welbera.dataprovider.models

/**
 * An entry of a navigation menu: categories, seasons, event categories and catch-up dates.
 */
interface Menu {
    val id: Int
    val name: String
}
